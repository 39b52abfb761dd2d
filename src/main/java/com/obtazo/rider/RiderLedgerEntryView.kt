/*
 * Immutable ledger entry view; a null orderId means no order is attached.
 */
package com.obtazo.rider

data class RiderLedgerEntryView(
    val id: String,
    val orgCode: String,
    val storeName: String,
    val orderId: String?,
    val entryType: String,
    val amountMinor: Long,
    val currency: String,
    val reason: String?,
    val createdAt: String
)
