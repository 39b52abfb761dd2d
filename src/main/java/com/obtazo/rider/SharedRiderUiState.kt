/*
 * Holds, in one immutable value, what the rider UI shows: session, feed, wallet, history, device
 * sessions, the selected order, status-queue counts, location readings and user messages.
 */
package com.obtazo.rider

/**
 * Every property has a default, so the no-argument constructor gives a starting state with no
 * session token, empty lists, zero counts, tab 0, scope "all" and isOnline true; as a data class,
 * one field is changed with copy, which keeps the others and compares by value.
 */
data class SharedRiderUiState(
    val sessionToken: String? = null,
    val baseUrl: String = "https://rider-service.example",
    val feed: RiderFeedSnapshot? = null,
    val wallet: RiderWalletSummary? = null,
    val history: List<RiderHistoryItem> = emptyList(),
    val deviceSessions: List<RiderDeviceSession> = emptyList(),
    val deviceSessionsLoaded: Boolean = false,
    val deviceSessionsLoading: Boolean = false,
    val revokingDeviceSession: String? = null,
    val selectedOrderKey: String? = null,
    val selectedOrderDetail: RiderDeliveryView? = null,
    val scope: String = "all",
    val selectedOrgCode: String? = null,
    val activeTab: Int = 0,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val isOnline: Boolean = true,
    val pendingStatusCount: Int = 0,
    val failedStatusCount: Int = 0,
    val otherSavedStatusCount: Int = 0,
    val syncingStatusQueue: Boolean = false,
    val offlineQueueError: String? = null,
    val failedStatusMessage: String? = null,
    val locationEnabled: Boolean = false,
    val overlayEnabled: Boolean = false,
    val lastLat: String? = null,
    val lastLng: String? = null,
    val lastAcc: String? = null,
    val lastSpeed: String? = null,
    val otpSentMessage: String? = null,
    val notice: String? = null,
    val error: String? = null,
    val availableUpdate: RiderAppUpdateInfo? = null,
)
