/*
 * Immutable pin: required lat/lng plus nullable label, contact and motion fields.
 */
package com.obtazo.rider

data class RiderPin(
  val lat: Double,
  val lng: Double,
  val name: String?,
  val phone: String?,
  val headingDeg: Double?,
  val speedKmh: Double?,
  val accuracyM: Double?,
  val updatedAt: String?
)
