/*
 * Event payload for transaction filters, where statuses and both date bounds may each be null.
 */
package ru.brilalin.audit.models.rx

data class TransactionFilterChanged(val statuses: List<Int>?, val startDate: Long?, val endDate: Long?)
