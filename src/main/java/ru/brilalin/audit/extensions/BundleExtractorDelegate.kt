/*
 * A read-write property delegate that computes its value lazily from initializer on first read and
 * caches it, while any assignment overrides the cached value.
 */
package ru.brilalin.audit.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BundleExtractorDelegate<in R, T>(private val initializer: (R, KProperty<*>) -> T) : ReadWriteProperty<R, T> {
    /**
     * A private sentinel marks "not computed yet", so a cached null is kept and not recomputed.
     */
    private object EMPTY
    private var value: Any? = EMPTY

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")

        return value as T
    }
}
