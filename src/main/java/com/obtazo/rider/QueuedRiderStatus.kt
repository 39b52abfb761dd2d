/*
 * Record of one status entry for an order; chainKey joins its four routing fields with '|'.
 */
package com.obtazo.rider

internal data class QueuedRiderStatus(
    val id: String,
    val ownerId: String,
    val baseUrl: String,
    val orgCode: String,
    val orderId: String,
    val status: String,
    val createdAtMs: Long,
    val failedMessage: String? = null,
) {
    val chainKey: String
        get() = "$ownerId|$baseUrl|$orgCode|$orderId"
}
