/*
 * Immutable session record holding timestamps as strings, with only deviceName allowed to be null.
 */
package com.obtazo.rider

data class RiderDeviceSession(
    val sessionId: String,
    val deviceName: String?,
    val current: Boolean,
    val createdAt: String,
    val lastSeenAt: String,
    val expiresAt: String,
)
