/*
 * A Commons Collections predicate that accepts a phone string with at least one character.
 */
package ru.brilalin.audit.fragments.user

import org.apache.commons.collections4.Predicate

internal object NonEmptyPhonePredicate : Predicate<String> {
    override fun evaluate(phone: String) = phone.isNotEmpty()
}
