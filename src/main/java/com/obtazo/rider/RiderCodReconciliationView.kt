/*
 * Immutable reconciliation record for one order, with every amount held as Long minor units.
 */
package com.obtazo.rider

/**
 * Only collectedMinor and reportedAt may be null; all other amounts are always present.
 */
data class RiderCodReconciliationView(
    val id: String,
    val orgCode: String,
    val storeName: String,
    val orderId: String,
    val orderNo: String,
    val expectedMinor: Long,
    val collectedMinor: Long?,
    val remittedMinor: Long,
    val varianceMinor: Long,
    val remainingMinor: Long,
    val status: String,
    val currency: String,
    val reportedAt: String?,
)
