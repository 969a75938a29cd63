package ru.brilalin.audit.datamanager.networking

/**
 * Class which represents specific network error.
 */
open class NetworkException(val detailMessage : String, val statusCode: Int) : Exception(detailMessage)
