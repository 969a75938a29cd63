/*
 * A Commons Collections predicate that accepts a phone string only when it is empty.
 */
package ru.brilalin.audit.fragments.user

import org.apache.commons.collections4.Predicate

internal object EmptyPhonePredicate : Predicate<String> {
    override fun evaluate(phone: String) = phone.isEmpty()
}
