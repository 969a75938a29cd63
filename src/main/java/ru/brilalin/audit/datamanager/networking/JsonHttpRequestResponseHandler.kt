/*
 * Converts network failures into exceptions carrying a localized user message and passes them to
 * the owning request. Both onFailure variants run the throwable through
 * getExceptionWithDescription and then call apiRequest.handleError with the result.
 */
package ru.brilalin.audit.datamanager.networking

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Request
import okhttp3.Response

import org.apache.http.client.HttpResponseException
import org.apache.http.conn.HttpHostConnectException

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication

abstract class JsonHttpRequestResponseHandler(protected var apiRequest: ApiRequest) : JSONObjectOkHttpCallbacks() {

    fun onFailure(request : Request?, e: IOException?) {
        val ex = getExceptionWithDescription(e)
        apiRequest.handleError(ex)
    }

    override fun onFailure(response : Response?, e: Exception?) {
        val ex = getExceptionWithDescription(e)
        apiRequest.handleError(ex)
    }

    companion object {

        /**
         * The specific IOException subclasses must stay above the IOException branch, because when
         * takes the first match and they would otherwise all get the generic message. A null
         * throwable falls to else and yields the error_unknown string.
         */
        fun getExceptionWithDescription(e: Throwable?): Exception? {
            e?.printStackTrace()
            // сообщение для пользователя подбирается по типу ошибки
            var description: String = when (e) {
                is HttpHostConnectException ->
                    AuditApplication.instance.getResources().getString(R.string.error_message_network_unavailable_try_again_later)
                is UnknownHostException ->
                    AuditApplication.instance.getResources().getString(R.string.error_message_network_unavailable_check_internet_connection)
                is HttpResponseException ->
                    AuditApplication.instance.getResources().getString(R.string.error_message_internal_error_occurred_try_again_later)
                is SocketTimeoutException ->
                    AuditApplication.instance.getResources().getString(R.string.error_message_network_unavailable_check_internet_connection)
                is IOException ->
                    AuditApplication.instance.getResources().getString(R.string.error_message_network_unavailable_check_internet_connection)
                else ->
                    e?.localizedMessage?: e?.message?: AuditApplication.instance.getResources().getString(R.string.error_unknown)
            }

            // The original throwable is kept as the cause, so its stack trace survives; with null
            // input the cause is null.
            return Exception(description, e)
        }
    }
}
