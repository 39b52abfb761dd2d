/*
 * API error carrying the HTTP status, a message and an optional error code.
 */
package com.obtazo.rider

class RiderApiException(
    val statusCode: Int,
    override val message: String,
    val code: String?,
) : Exception(message)
