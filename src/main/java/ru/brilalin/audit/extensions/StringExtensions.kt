/*
 * Lets callers write String.EMPTY through String's companion object.
 */
package ru.brilalin.audit.extensions

val String.Companion.EMPTY: String
    get() = ""
