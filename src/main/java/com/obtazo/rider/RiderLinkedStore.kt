/*
 * Immutable store record with three Boolean flags, none checked against another here.
 */
package com.obtazo.rider

data class RiderLinkedStore(
    val tenantId: String,
    val orgCode: String,
    val storeName: String,
    val partnerId: String,
    val sharedByOwner: Boolean,
    val acceptSharedRiders: Boolean,
    val onDuty: Boolean
)
