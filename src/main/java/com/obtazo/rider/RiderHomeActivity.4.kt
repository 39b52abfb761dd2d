package com.obtazo.rider

import androidx.activity.ComponentActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// This file shows part 4 of 8 of the RiderHomeActivity class. This part holds the
// background loading of the rider feed, order detail, wallet and history, the duty
// toggle and order claim, and the UI state updates that follow each of them.
//
// Members declared in other parts that this part uses:
//   private val vault: SharedRiderVault
//   private val offlineQueue: RiderOfflineQueue
//   private var uiState: SharedRiderUiState
//   private fun apiFor(s: String? = null): SharedRiderApi
//   private fun refreshFeed(silent: Boolean)
//   private fun claimOrderInBackground(token: String, order: RiderPoolOrder)
//   private fun flushQueuedStatusUpdates()
//   private fun refreshOfflineQueueUi(b: Boolean? = null)
class RiderHomeActivity : ComponentActivity() {
    companion object

    private val io = Executors.newSingleThreadExecutor()
    private val knownAvailableIds = ConcurrentHashMap.newKeySet<String>()

    private fun fetchFeed(token: String, silent: Boolean) {
        runCatching {
            apiFor().feed(token, uiState.scope, uiState.selectedOrgCode)
        }.onSuccess { snapshot ->
            vault.saveRiderId(snapshot.rider.id)
            val queued = runCatching { offlineQueue.readAll() }.getOrDefault(emptyList())
            // A chain with any failed update contributes none of its queued statuses.
            val failedChainKeys = queued.filter { it.failedMessage != null }.map { it.chainKey }.toSet()
            val queuedForRider = queued
                .filter {
                    it.ownerId == snapshot.rider.id &&
                        it.baseUrl == uiState.baseUrl.trimEnd(*charArrayOf()) &&
                        it.failedMessage == null &&
                        it.chainKey !in failedChainKeys
                }
            val withQueuedStatuses = snapshot.copy(
                activeOrders = snapshot.activeOrders.map { order ->
                    val queuedStatus = queuedForRider.lastOrNull {
                        it.orgCode == order.orgCode && it.orderId == order.orderId
                    } ?: return@map order
                    order.copy(statusCode = queuedStatus.status)
                }
            )
            val availableKeys = snapshot.availableOrders.map { "${it.orgCode}:${it.orderId}" }.toSet()
            if (knownAvailableIds.isNotEmpty() && snapshot.rider.onDuty) {
                val newOnes = snapshot.availableOrders.filter { "${it.orgCode}:${it.orderId}" !in knownAvailableIds }
                if (newOnes.isNotEmpty()) {
                    RiderPlatform.postAlert(
                        this,
                        title = "${newOnes.size} New Delivery Order${if (newOnes.size > 1) "s" else ""}",
                        body = "${newOnes.first().storeName} #${newOnes.first().orderNo}${newOnes.first().dropArea.orEmpty()}"
                    )
                }
            }
            knownAvailableIds.retainAll(availableKeys)
            knownAvailableIds.addAll(availableKeys)
            val firstActive = withQueuedStatuses.activeOrders.firstOrNull()
            runOnUiThread {
                val targetKey = uiState.selectedOrderKey
                    ?.takeIf { target -> withQueuedStatuses.activeOrders.any { "${it.orgCode}:${it.orderId}" == target } }
                    ?: firstActive?.let { "${it.orgCode}:${it.orderId}" }
                uiState = uiState.copy(
                    feed = withQueuedStatuses,
                    isLoading = false,
                    isBusy = false,
                    selectedOrderKey = targetKey,
                    errorMessage = null
                )
                refreshOfflineQueueUi()
                flushQueuedStatusUpdates()
                targetKey?.split(":", limit = 2)?.let { parts ->
                    if (parts.size == 2) loadOrderDetail(parts[0], parts[1])
                }
            }
        }.onFailure { error ->
            runOnUiThread {
                if (error is RiderApiException && error.statusCode == 401) {
                    vault.clear()
                    uiState = SharedRiderUiState(baseUrl = uiState.baseUrl, errorMessage = error.message)
                } else if (!silent) {
                    uiState = uiState.copy(
                        isLoading = false,
                        isBusy = false,
                        errorMessage = error.message ?: "Could not load orders."
                    )
                }
            }
        }
    }

    private fun loadOrderDetail(orgCode: String, orderId: String) {
        val token = uiState.sessionToken ?: return
        val ownerId = uiState.feed?.rider?.id
        val baseUrl = uiState.baseUrl.trimEnd(*charArrayOf())
        io.execute {
            val result = runCatching { apiFor().getOrderDetail(token, orgCode, orderId) }
            result.onSuccess { detail ->
                val queuedStatus = if (ownerId.isNullOrBlank()) null else runCatching {
                    val queued = offlineQueue.readAll()
                    val failedChainKeys = queued.filter { it.failedMessage != null }.map { it.chainKey }.toSet()
                    queued.lastOrNull {
                        it.ownerId == ownerId &&
                            it.baseUrl == baseUrl &&
                            it.orgCode == orgCode &&
                            it.orderId == orderId &&
                            it.failedMessage == null &&
                            it.chainKey !in failedChainKeys
                    }
                }.getOrNull()
                val resolvedDetail = queuedStatus?.let {
                    detail.copy(
                        statusCode = it.status
                    )
                } ?: detail
                runOnUiThread { uiState = uiState.copy(orderDetail = resolvedDetail) }
            }
        }
    }

    fun selectActiveOrder(orgCode: String, orderId: String) {
        val key = "$orgCode:$orderId"
        uiState = uiState.copy(selectedOrderKey = key)
        loadOrderDetail(orgCode, orderId)
    }

    private fun refreshWallet() {
        val token = uiState.sessionToken ?: return
        io.execute {
            runCatching { apiFor().getWallet(token) }.onSuccess {
                runOnUiThread { uiState = uiState.copy(wallet = it) }
            }
        }
    }

    private fun refreshHistory() {
        val token = uiState.sessionToken ?: return
        io.execute {
            runCatching { apiFor().getHistory(token) }.onSuccess {
                runOnUiThread { uiState = uiState.copy(history = it) }
            }
        }
    }

    fun toggleDuty(onDuty: Boolean) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(isBusy = true, infoMessage = null, errorMessage = null)
        io.execute {
            runCatching { apiFor().setDuty(token, onDuty) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            isBusy = false,
                            infoMessage = if (onDuty) "You are now On Duty." else "You are now Off Duty."
                        )
                        refreshFeed(silent = false)
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            isBusy = false,
                            errorMessage = error.message ?: "Could not update duty status."
                        )
                    }
                }
        }
    }

    fun claimOrder(order: RiderPoolOrder) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(isBusy = true, infoMessage = null, errorMessage = null)
        io.execute { claimOrderInBackground(token, order) }
    }

}
