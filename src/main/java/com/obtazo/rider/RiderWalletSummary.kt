/*
 * Bundles wallet totals, a currency and an optional bank account with per-store wallets, entries
 * and COD items as immutable data.
 */
package com.obtazo.rider

data class RiderWalletSummary(
  val walletEnabled: Boolean,
  val pausedStoreCount: Int,
  val currency: String,
  val totalAvailableMinor: Long,
  val totalAssignedCodMinor: Long,
  val totalCollectedCodPendingMinor: Long,
  val totalCodVarianceMinor: Long,
  val bankAccount: RiderBankAccountView?,
  val storeWallets: List<RiderStoreWallet>,
  val entries: List<RiderLedgerEntryView>,
  val codItems: List<RiderCodReconciliationView>,
)
