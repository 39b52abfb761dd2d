/*
 * Carries one order assigned to a rider, with its delivery status and link.
 */
package com.obtazo.rider

/**
 * Customer, area and batch stop fields are nullable, so they may be absent.
 */
data class RiderAssignedOrder(
    val orderId: String,
    val orderNo: String,
    val deliveryStatus: String,
    val customerName: String?,
    val area: String?,
    val riderUrl: String,
    val batchId: String?,
    val stopSequence: Int?,
    val stopEtaAt: String?,
    val batchStatus: String?,
)
