/*
 * Helpers that set a view's visibility, shorter names for the two layout-size constants, and the
 * platform line separator. The boolean variants choose between hiding that keeps the view's space
 * (INVISIBLE) and hiding that removes it (GONE).
 */
package ru.brilalin.audit.extensions

import android.view.View
import android.view.ViewGroup

fun View.makeVisible() {
    this.visibility = View.VISIBLE
}

fun View.makeInvisible() {
    this.visibility = View.INVISIBLE
}

fun View.makeGone() {
    this.visibility = View.GONE
}

fun View.makeVisibleOrGone(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.makeVisibleOrInvisible(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

val match_parent = ViewGroup.LayoutParams.MATCH_PARENT
val wrap_content = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Read from system properties on first use, then cached.
 */
val lineSeparator: String by lazy { System.getProperty("line.separator") }
