package ru.brilalin.audit.datamanager.networking

/**
 * Class which represents specific 'user is blocked exception'.
 */
class BlockException(val userPhone : String, detailMessage: String, statusCode: Int) : NetworkException(detailMessage, statusCode)
