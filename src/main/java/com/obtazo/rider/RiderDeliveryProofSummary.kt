/*
 * Immutable proof summary where recipientName may be null but capturedAt is required.
 */
package com.obtazo.rider

data class RiderDeliveryProofSummary(
    val recipientName: String?,
    val capturedAt: String,
)
