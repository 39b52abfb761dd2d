package com.obtazo.rider

import androidx.activity.ComponentActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Order claim, delivery status advance, offline queueing and their UI result handling.
// Members used here but declared elsewhere in the class:
//   private val offlineQueue: RiderOfflineQueue
//   private var uiState: SharedRiderUiState
//   private fun apiFor(baseUrl: String = ...): SharedRiderApi
//   internal fun refreshAll()
//   private fun loadOrderDetail(orgCode: String, orderId: String)
//   private fun refreshOfflineQueueUi(online: Boolean? = null)
//   private fun isRetryableNetworkFailure(error: Throwable): Boolean
class RiderHomeActivity : ComponentActivity() {
    companion object

    /**
     * One worker thread, so claims, status updates and queue writes run one at a time in the order
     * they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    fun claimOrder(order: RiderPoolOrder) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(isBusy = true, error = null, info = null)
        io.execute {
            runCatching { apiFor().claimOrder(token, order.orgCode, order.orderId) }
                .onSuccess { result ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            selectedTab = 1,
                            selectedOrderKey = "${result.orgCode}:${result.orderId}",
                            info = "Picked order #${result.orderNo} from ${result.storeName}.",
                            isBusy = false,
                        )
                        refreshAll()
                        loadOrderDetail(result.orgCode, result.orderId)
                    }
                }
                .onFailure { err ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            error = err.message ?: "Could not pick order.",
                            isBusy = false,
                        )
                    }
                }
        }
    }

    fun advanceOrderStatus(orgCode: String, orderId: String, nextStatus: String) {
        val token = uiState.sessionToken ?: return
        val ownerId = uiState.feed?.rider?.id?.takeIf { it.isNotBlank() } ?: run {
            uiState = uiState.copy(error = "Rider account could not be confirmed. Refresh before changing delivery status.")
            return
        }
        // Trailing slashes are stripped so the same server always gives the same queue key, e.g.
        // "a/" and "a" both become "a".
        val baseUrl = uiState.baseUrl.trimEnd('/')
        // Snapshots are taken here on the UI thread, before the state goes busy, so the worker
        // checks the order as the rider saw it.
        val selectedSnapshot = uiState.selectedOrderDetail?.takeIf { it.orderId == orderId }
        val activeSnapshot = uiState.feed?.activeOrders?.firstOrNull { it.orgCode == orgCode && it.orderId == orderId }
        uiState = uiState.copy(isBusy = true, error = null, info = null)
        io.execute {
            // With no connection, the change is either refused with a message or saved to the
            // queue. It is never sent.
            if (!RiderPlatform.isNetworkConnected(this)) {
                offlineCompletionBlock(
                    ownerId = ownerId,
                    baseUrl = baseUrl,
                    orgCode = orgCode,
                    orderId = orderId,
                    nextStatus = nextStatus,
                    snapshot = selectedSnapshot,
                    activeOrder = activeSnapshot,
                )?.let { message ->
                    runOnUiThread {
                        uiState = uiState.copy(error = message, isBusy = false, isOnline = false)
                    }
                    return@execute
                }
                saveStatusForOfflineSync(ownerId, token, baseUrl, orgCode, orderId, nextStatus)
                return@execute
            }
            // The last saved position goes with the update; a missing or unparsable value is sent
            // as null.
            val locationPrefs = getSharedPreferences("rider_state", MODE_PRIVATE)
            val riderLat = locationPrefs.getString("last_lat", null)?.toDoubleOrNull()
            val riderLng = locationPrefs.getString("last_lng", null)?.toDoubleOrNull()
            runCatching {
                apiFor(baseUrl).updateOrderStatus(
                    sessionToken = token,
                    orgCode = orgCode,
                    orderId = orderId,
                    deliveryStatus = nextStatus,
                    riderLat = riderLat,
                    riderLng = riderLng,
                )
            }.onSuccess {
                onStatusUpdatedOnline(token, orgCode, orderId, nextStatus)
            }.onFailure { err ->
                if (isRetryableNetworkFailure(err)) {
                    offlineCompletionBlock(
                        ownerId = ownerId,
                        baseUrl = baseUrl,
                        orgCode = orgCode,
                        orderId = orderId,
                        nextStatus = nextStatus,
                        snapshot = selectedSnapshot,
                        activeOrder = activeSnapshot,
                    )?.let { message ->
                        runOnUiThread { uiState = uiState.copy(error = message, isBusy = false) }
                        return@onFailure
                    }
                    saveStatusForOfflineSync(ownerId, token, baseUrl, orgCode, orderId, nextStatus)
                } else {
                    runOnUiThread {
                        uiState = uiState.copy(
                            error = err.message ?: "Could not update delivery status.",
                            isBusy = false,
                        )
                    }
                }
            }
        }
    }

    private fun onStatusUpdatedOnline(token: String, orgCode: String, orderId: String, status: String) {
        runOnUiThread {
            uiState = uiState.copy(info = "Updated status to ${statusLabel(status)}.", isBusy = false)
            // A delivered order ends location sharing and its detail isn't reloaded.
            if (status == "delivered") RiderLocationService.stopSharing(this)
            refreshAll()
            if (status != "delivered") loadOrderDetail(orgCode, orderId)
            if (uiState.overlayEnabled) {
                // The feed may still hold the old status until refreshAll lands, so the overlay
                // copy is given the new one.
                val overlayOrder = uiState.feed?.activeOrders?.firstOrNull { it.orgCode == orgCode && it.orderId == orderId }
                    ?.copy(deliveryStatus = status)
                RiderLocationService.showOverlayForSession(this, token, uiState.baseUrl, overlayOrder)
            }
        }
    }

    // Returns the reason a status change can't be queued offline, or null when it may be saved.
    private fun offlineCompletionBlock(
        ownerId: String,
        baseUrl: String,
        orgCode: String,
        orderId: String,
        nextStatus: String,
        snapshot: RiderDeliveryView?,
        activeOrder: RiderPoolOrder?,
    ): String? {
        // Only completing a delivery is gated; any other status may always be queued.
        if (nextStatus != "delivered") return null
        if (snapshot == null) return "Refresh this order before completing delivery while offline."
        // If the queue can't be read, completion is refused rather than treating the queue as
        // empty.
        val query = runCatching {
            offlineQueue.readAll().filter {
                it.ownerId == ownerId && it.baseUrl == baseUrl && it.orgCode == orgCode && it.orderId == orderId
            }
        }
        query.exceptionOrNull()?.let { failure ->
            return failure.message ?: "Saved delivery updates could not be read safely."
        }
        val pending = query.getOrThrow()
        // A rejected saved update for this order blocks completion until it is resolved.
        if (pending.any { it.failedMessage != null }) {
            return "Resolve the rejected saved trip updates before completing delivery offline."
        }
        // An unsynced Out for Delivery means any required OTP can't have been verified online yet.
        if (pending.any { it.status == "out_for_delivery" }) {
            return "Wait for the Out for Delivery update to sync before completing delivery. A required customer OTP must be verified online."
        }
        if (snapshot.deliveryStatus != "out_for_delivery") {
            return "Sync the Out for Delivery status before completing delivery while offline."
        }
        if (snapshot.otpRequired && !snapshot.otpVerified) {
            return "Verify the customer delivery OTP online before completing delivery."
        }
        // The feed's payment choice wins over the detail snapshot when both exist.
        val paymentChoice = activeOrder?.paymentChoice ?: snapshot.paymentChoice
        if (paymentChoice == "cod" && !snapshot.codReported) {
            return "Record COD collection online before completing delivery."
        }
        return null
    }

    private fun saveStatusForOfflineSync(ownerId: String, token: String, baseUrl: String, orgCode: String, orderId: String, status: String) {
        runCatching { offlineQueue.enqueue(ownerId, baseUrl, orgCode, orderId, status) }
            .onSuccess {
                runOnUiThread {
                    // The session changed while saving, so the local status isn't applied to the
                    // new session's state.
                    if (uiState.sessionToken != token) {
                        refreshOfflineQueueUi()
                        return@runOnUiThread
                    }
                    // The queued status is shown at once in the feed and detail, ahead of sync.
                    val locallyUpdatedFeed = uiState.feed?.copy(
                        activeOrders = uiState.feed?.activeOrders?.map { order ->
                            if (order.orgCode == orgCode && order.orderId == orderId) {
                                order.copy(deliveryStatus = status)
                            } else order
                        }.orEmpty(),
                    )
                    uiState = uiState.copy(
                        feed = locallyUpdatedFeed,
                        selectedOrderDetail = uiState.selectedOrderDetail
                            ?.takeIf { it.orderId == orderId }
                            ?.copy(deliveryStatus = status),
                        isBusy = false,
                        isOnline = RiderPlatform.isNetworkConnected(this),
                        info = "${statusLabel(status)} saved securely on this device; it will sync when connected.",
                        error = null,
                    )
                    if (status == "delivered") RiderLocationService.stopSharing(this)
                    if (uiState.overlayEnabled) {
                        val overlayOrder = locallyUpdatedFeed?.activeOrders?.firstOrNull { it.orgCode == orgCode && it.orderId == orderId }
                        // This feed already holds the new status, and baseUrl is the trimmed value
                        // used for the queue.
                        RiderLocationService.showOverlayForSession(this, token, baseUrl, overlayOrder)
                    }
                    refreshOfflineQueueUi()
                }
            }
            .onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(
                        isBusy = false,
                        error = err.message ?: "Could not save the delivery update securely.",
                    )
                    refreshOfflineQueueUi()
                }
            }
    }

}
