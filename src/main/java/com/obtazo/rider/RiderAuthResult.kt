/*
 * Bundles a token, rider profile, optional org code and linked stores.
 */
package com.obtazo.rider

data class RiderAuthResult(
    val token: String,
    val rider: SharedRiderProfile,
    val scopedOrgCode: String?,
    val stores: List<RiderLinkedStore>,
)
