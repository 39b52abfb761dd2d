package com.obtazo.rider

/**
 * Bank account plus optional masked UPI VPA.
 */
data class RiderBankAccountView(
    val holder: String,
    val last4: String,
    val ifsc: String,
    val status: String,
    val hasUpi: Boolean,
    val upiMasked: String?,
)
