/*
 * Callback contract that receives the clicked item's data; contravariant in D.
 */
package ru.brilalin.audit.adapters.events

interface IItemClickListener<in D> {
    fun onItemClick(data: D)
}
