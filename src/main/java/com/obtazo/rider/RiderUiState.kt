/*
 * Immutable state snapshot for the rider UI.
 */
package com.obtazo.rider

/**
 * Every field defaults to null or false, so RiderUiState() is empty and idle.
 */
data class RiderUiState(
  val token: String? = null,
  val order: RiderDeliveryView? = null,
  val loading: Boolean = false,
  val refreshing: Boolean = false,
  val actionBusy: Boolean = false,
  val connected: Boolean = false,
  val error: String? = null,
  val notice: String? = null,
  val locationSharing: Boolean = false,
  val overlayEnabled: Boolean = false,
)
