package com.obtazo.rider

/** One rider offered a claim, with the offer wave, optional distance and the
 *  ring token. */
data class RiderOffer(
    val riderId: String?,
    val riderName: String,
    val wave: Int,
    val distanceKm: Double?,
    val ringToken: String,
)
