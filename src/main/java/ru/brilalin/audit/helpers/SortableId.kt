/*
 * Supplies the string key that AlphanumComparator sorts by; the key may be null.
 */
package ru.brilalin.audit.helpers

interface SortableId {
    val sortableId: String?
}
