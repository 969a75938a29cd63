/*
 * Error whose message text processError passes to onElse, keeping its cause.
 */
package ru.brilalin.audit.extensions

class ServerException(
        val errorMessage: String,
        val throwable: Throwable
) : Throwable(errorMessage, throwable)
