/*
 * One linked store's wallet for the rider: money fields in the currency's minor units, and bank
 * details that may be absent.
 */
package com.obtazo.rider

data class RiderStoreWallet(
    val orgCode: String,
    val storeName: String,
    val partnerId: String,
    val currency: String,
    val earningPerDeliveryMinor: Long,
    val availableMinor: Long,
    val assignedCodMinor: Long,
    val collectedCodPendingMinor: Long,
    val codVarianceMinor: Long,
    val bankAccount: RiderBankAccountView?,
)
