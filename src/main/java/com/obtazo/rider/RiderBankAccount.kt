package com.obtazo.rider

/**
 * Bank account on file for the rider.
 */
data class RiderBankAccount(
    val holder: String,
    val last4: String,
    val ifsc: String,
    val status: String,
)
