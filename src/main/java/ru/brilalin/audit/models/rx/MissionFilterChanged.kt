/*
 * Event payload carrying mission filter and sorting settings, where cheapFirst may be null.
 */
package ru.brilalin.audit.models.rx

data class MissionFilterChanged(val cheapFirst: Boolean?,
                                val minPrice: Int,
                                val maxDistance: Int,
                                val nearestToMeSortingEnabled: Boolean)
