/*
 * A rider's profile as the shared API returns it; vehicle fields and live coordinates may be null.
 */
package com.obtazo.rider

data class SharedRiderProfile(
    val id: String,
    val name: String,
    val phone: String,
    val vehicleType: String?,
    val vehicleNumber: String?,
    val onDuty: Boolean,
    val sharedPoolEnabled: Boolean,
    val liveLat: Double?,
    val liveLng: Double?,
)
