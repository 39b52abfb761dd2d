/*
 * One wallet entry; only orderId and reason may be null.
 */
package com.obtazo.rider

data class RiderWalletEntry(
  val orderId: String?,
  val entryType: String,
  val amountMinor: Long,
  val currency: String,
  val reason: String?,
)
