/*
 * Holds one rider history row as an immutable value, with generated equality and copy.
 */
package com.obtazo.rider

/**
 * Money fields stay whole Long numbers beside a currency string, and completedAt is left an
 * unparsed string.
 */
data class RiderHistoryItem(
    val orgCode: String,
    val storeName: String,
    val orderId: String,
    val orderNo: String,
    val outletName: String?,
    val customerName: String?,
    val dropArea: String?,
    val dropAddress: String?,
    val paymentChoice: String?,
    val totalMinor: Long,
    val currency: String,
    val earningMinor: Long,
    val codStatus: String?,
    val deliveryStatus: String,
    val completedAt: String
)
