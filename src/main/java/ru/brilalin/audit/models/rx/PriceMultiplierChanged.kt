/*
 * Event payload carrying a new price multiplier as a Double.
 */
package ru.brilalin.audit.models.rx

data class PriceMultiplierChanged(val priceMultiplier: Double)
