/*
 * Subscribes Single, Observable or Completable streams with one success callback and a set of
 * optional error handlers, and sends every error through processError. processError logs the error
 * and calls onAnyError first. It then puts the error in one of three classes: network failure,
 * ServerException, or any other error. If a handler was given for that class, it takes the error.
 * Without one, a text is built and passed to onElse. If neither is given, the error is only
 * logged.
 */
package ru.brilalin.audit.extensions

import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import timber.log.Timber

fun <T> Single<T>.splitErrorSubscribe(
        onSuccess: (T) -> Unit,
        onServerBusinessError: ((ServerException) -> Unit)? = null,
        onNetworkConnectionError: ((Throwable) -> Unit)? = null,
        onAppBusinessError: ((Throwable) -> Unit)? = null,
        onAnyError: ((Throwable) -> Unit)? = null,
        onElse: ((Throwable, String) -> Unit)? = null
): Subscription {
    return subscribe(
            { onSuccess(it) },
            {
                processError(it, onServerBusinessError, onNetworkConnectionError, onAppBusinessError, onAnyError, onElse)
            }
    )
}

fun <T> Observable<T>.splitErrorSubscribe(
        onSuccess: (T) -> Unit,
        onServerBusinessError: ((ServerException) -> Unit)? = null,
        onNetworkConnectionError: ((Throwable) -> Unit)? = null,
        onAppBusinessError: ((Throwable) -> Unit)? = null,
        onAnyError: ((Throwable) -> Unit)? = null,
        onElse: ((Throwable, String) -> Unit)? = null
): Subscription {
    return subscribe(
            { onSuccess(it) },
            {
                processError(it, onServerBusinessError, onNetworkConnectionError, onAppBusinessError, onAnyError, onElse)
            }
    )
}

fun Completable.splitErrorSubscribe(
        onSuccess: () -> Unit,
        onServerBusinessError: ((ServerException) -> Unit)? = null,
        onNetworkConnectionError: ((Throwable) -> Unit)? = null,
        onAppBusinessError: ((Throwable) -> Unit)? = null,
        onAnyError: ((Throwable) -> Unit)? = null,
        onElse: ((Throwable, String) -> Unit)? = null
): Subscription {
    return subscribe(
            { onSuccess() },
            {
                processError(it, onServerBusinessError, onNetworkConnectionError, onAppBusinessError, onAnyError, onElse)
            }
    )
}

private fun processError(
        throwable: Throwable,
        onServerBusinessError: ((ServerException) -> Unit)? = null,
        onNetworkConnectionError: ((Throwable) -> Unit)? = null,
        onAppBusinessError: ((Throwable) -> Unit)? = null,
        onAnyError: ((Throwable) -> Unit)? = null,
        onElse: ((Throwable, String) -> Unit)? = null
) {
    Timber.tag("SplitErrorSubscribe").e(throwable)

    // Runs before the class-specific handler and in addition to it, so a caller that passes both
    // gets two calls for one error.
    onAnyError?.invoke(throwable)

    // Used here only to read the string resources for the fallback texts.
    val instance = AuditApplication.instance
    // A text is produced only when no specific handler took the error
    val errorText: String? = if (throwable.isNetworkException()) {
        if (onNetworkConnectionError != null) {
            onNetworkConnectionError(throwable)
            null
        } else instance.getString(R.string.error_message_network_unavailable_check_internet_connection)
    } else if (throwable is ServerException) {
        if (onServerBusinessError != null) {
            onServerBusinessError(throwable)
            null
        } else throwable.errorMessage
    } else {
        // Without onAppBusinessError, the text is the exception's own message, or the
        // unknown-error string when that message is null.
        if (onAppBusinessError != null) {
            onAppBusinessError(throwable)
            null
        } else throwable.message ?: instance.getString(R.string.error_unknown)
    }

    errorText?.let {
        onElse?.invoke(throwable, it)
    }
}

/**
 * A null receiver returns false, since no is-check matches null.
 */
fun Throwable?.isNetworkException() = this is ConnectException
        || this is SocketException
        || this is SocketTimeoutException
        || this is UnknownHostException
        || this is ProtocolException
