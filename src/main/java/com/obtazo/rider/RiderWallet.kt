/*
 * Groups wallet balances, an optional bank account and ledger entries in one value.
 */
package com.obtazo.rider

data class RiderWallet(
  val availableMinor: Long,
  val assignedCodMinor: Long,
  val collectedCodPendingMinor: Long,
  val codVarianceMinor: Long,
  val currency: String,
  val bankAccount: RiderBankAccount?,
  val entries: List<RiderWalletEntry>,
)
