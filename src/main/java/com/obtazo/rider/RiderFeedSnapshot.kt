/*
 * Immutable bundle of one rider feed: profile, optional org scope, linked stores, and available
 * and active orders.
 */
package com.obtazo.rider

data class RiderFeedSnapshot(
    val rider: SharedRiderProfile,
    val scopedOrgCode: String?,
    val stores: List<RiderLinkedStore>,
    val canPickAllRestaurants: Boolean,
    val availableOrders: List<RiderPoolOrder>,
    val activeOrders: List<RiderPoolOrder>,
    val participatingStores: List<RiderParticipatingStore>,
)
