/*
 * Reads fragment arguments through delegated properties, keyed by the given key or else by the
 * property name. Each value is type-checked by extractFromBundle, and withArgs writes the
 * arguments that these delegates read.
 */
package ru.brilalin.audit.extensions

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import kotlin.properties.ReadWriteProperty

private inline fun <reified T> FragmentActivity.extras(key: String? = null, defaultValue: T? = null): ReadWriteProperty<Activity, T> =
        BundleExtractorDelegate<Activity, T>({ thisRef, property ->
            extractFromBundle(thisRef.intent?.extras, key ?: property.name, defaultValue) as T
        })

inline fun <reified T> Fragment.args(key: String? = null, defaultValue: T? = null): ReadWriteProperty<Fragment, T> =
        BundleExtractorDelegate<Fragment, T>({ thisRef, property ->
            extractFromBundle(thisRef.arguments, key ?: property.name, defaultValue) as T
        })

/**
 * Sets a new Bundle built by block as the fragment's arguments: the writing side of args.
 */
fun <T : Fragment> T.withArgs(block: Bundle.() -> Unit): T {
    arguments = Bundle().apply(block)
    return this
}

/**
 * PublishedApi lets the public inline args call this internal function.
 */
@PublishedApi
internal inline fun <reified T> extractFromBundle(bundle: Bundle?, key: String? = null, defaultValue: T? = null): T? {
    // A null bundle, a missing key or a key mapped to null all yield defaultValue.
    val extract = bundle?.get(key) ?: defaultValue
    // The reified check rejects a value of another class: for example, a String stored under "id"
    // and read as Int throws ClassCastException.
    if (extract !is T?) {
        throw ClassCastException("Property for $key has different class type")
    }
    return extract
}
