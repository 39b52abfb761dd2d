/*
 * Carries one pool order's store, pickup outlet, drop-off, payment, earning, status and assignment
 * data as an immutable value; coordinates and contact fields may be null.
 */
package com.obtazo.rider

/**
 * Data class equality compares every field, so two orders match only when all values agree; copy()
 * yields changed snapshots.
 */
data class RiderPoolOrder(
    val orgCode: String,
    val storeName: String,
    val orderId: String,
    val orderNo: String,
    val outletName: String?,
    val outletPhone: String?,
    val outletAddress: String?,
    val outletLat: Double?,
    val outletLng: Double?,
    val customerName: String?,
    val customerPhone: String?,
    val dropArea: String?,
    val dropAddress: String?,
    val dropLat: Double?,
    val dropLng: Double?,
    val paymentChoice: String?,
    val totalMinor: Long,
    val codDueMinor: Long,
    val currency: String,
    val estimatedEarningMinor: Long,
    val deliveryStatus: String,
    val riderShareToken: String?,
    val distanceKm: Double?,
    val isSharedPoolOrder: Boolean,
    val assignedToMe: Boolean,
    val createdAt: String,
)
