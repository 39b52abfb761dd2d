/*
 * Holds a claimed order's ids, store and org code, plus a rider share token.
 */
package com.obtazo.rider

data class RiderClaimResult(
    val orgCode: String,
    val storeName: String,
    val orderId: String,
    val orderNo: String,
    val riderShareToken: String,
)
