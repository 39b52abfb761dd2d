package com.obtazo.rider

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class RiderHomeActivity : ComponentActivity() {
    companion object

    private val io = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val queueSyncRunning = AtomicBoolean(false)

    private fun flushQueuedStatusUpdates() {
        val token = uiState.sessionToken ?: return
        val ownerId = uiState.feed?.rider?.id?.takeIf(String::isNotBlank) ?: return
        val baseUrl = uiState.baseUrl.trimEnd(*charArrayOf())
        if (!RiderPlatform.isNetworkConnected(this)) {
            uiState = uiState.copy(networkAvailable = false)
            refreshOfflineQueueUi()
            return
        }
        if (!queueSyncRunning.compareAndSet(false, true)) return
        uiState = uiState.copy(syncingStatusQueue = true, queueStorageError = null)
        io.execute {
            var syncedDeliveryUpdate = false
            var synced = 0
            var retryNeeded = false
            var readError: String? = null
            var syncError: String? = null
            try {
                try {
                    val commands = offlineQueue.readAll()
                    // A rejected update blocks the rest of its chain.
                    val blockedChainKeys = commands.filter { it.failedMessage != null }.map(QueuedRiderStatus::chainKey).toMutableSet()
                    for (command in commands) {
                        if (uiState.sessionToken != token || uiState.feed?.rider?.id != ownerId) break
                        if (command.ownerId != ownerId || command.baseUrl != baseUrl || command.failedMessage != null || command.chainKey in blockedChainKeys) continue
                        if (!RiderPlatform.isNetworkConnected(this)) {
                            retryNeeded = true
                            break
                        }
                        try {
                            apiFor(baseUrl).updateOrderStatus(token, command.orgCode, command.orderId, command.status)
                            offlineQueue.remove(command.id)
                            synced += 1
                            if (command.status == "delivered") syncedDeliveryUpdate = true
                        } catch (error: Exception) {
                            if (error.isRetryableNetworkFailure()) {
                                retryNeeded = true
                                break
                            }
                            if (error is RiderApiException && error.statusCode == 401) {
                                syncError = "Sign in again with the same rider account to sync saved delivery updates. They remain on this device."
                                retryNeeded = true
                                break
                            }
                            offlineQueue.markFailed(
                                command.id,
                                "${statusLabel(command.status)} was rejected by the server. Refresh the order before continuing."
                            )
                            blockedChainKeys += command.chainKey
                        }
                    }
                } catch (error: Exception) {
                    readError = error.message ?: "Saved delivery updates could not be read safely."
                }
            } finally {
                queueSyncRunning.set(false)
                val currentlyOnline = RiderPlatform.isNetworkConnected(this)
                runOnUiThread {
                    uiState = uiState.copy(
                        syncingStatusQueue = false,
                        queueStorageError = readError,
                        error = syncError ?: uiState.error,
                        networkAvailable = currentlyOnline
                    )
                    if (syncedDeliveryUpdate) RiderLocationService.stopSharing(this)
                    if (synced > 0) {
                        uiState = uiState.copy(notice = "$synced saved delivery update${if (synced == 1) "" else "s"} synced.")
                        refreshFeed(silent = true)
                    } else if (!currentlyOnline || retryNeeded) {
                        uiState = uiState.copy(networkAvailable = currentlyOnline)
                    }
                    refreshOfflineQueueUi()
                }
            }
        }
        refreshOfflineQueueUi(syncing = true)
    }

    fun discardFailedStatusUpdates() {
        val ownerId = uiState.feed?.rider?.id ?: return
        val localApiBaseUrl = uiState.baseUrl
        io.execute {
            runCatching { offlineQueue.discardFailedChains(ownerId, localApiBaseUrl) }.onSuccess { discarded ->
                runOnUiThread {
                    uiState = uiState.copy(notice = "$discarded rejected update${if (discarded == 1) "" else "s"} removed. Refreshing delivery status.")
                    refreshOfflineQueueUi()
                    refreshAll()
                }
            }.onFailure {
                runOnUiThread { uiState = uiState.copy(queueStorageError = it.message ?: "Could not update the saved queue.") }
            }
        }
    }

    private fun refreshOfflineQueueUi(syncing: Boolean? = null) {
        val commands = runCatching { offlineQueue.readAll() }
        mainHandler.post {
            commands.onSuccess { all ->
                // Only the current rider's updates for the current server are counted; the stored
                // rider id is used while the feed has not loaded.
                val ownerId = uiState.feed?.rider?.id ?: vault.readRiderId()
                val currentBaseUrl = uiState.baseUrl.trimEnd(*charArrayOf())
                val currentRiderQueue = if (ownerId.isNullOrBlank()) emptyList() else all.filter {
                    it.ownerId == ownerId && it.baseUrl == currentBaseUrl
                }
                val blocked = currentRiderQueue.filter { it.failedMessage != null }.map(QueuedRiderStatus::chainKey).toSet()
                uiState = uiState.copy(
                    queuedStatusCount = currentRiderQueue.count { it.failedMessage == null && it.chainKey !in blocked },
                    blockedQueuedStatusCount = currentRiderQueue.count { it.failedMessage != null },
                    foreignQueuedStatusCount = all.size - currentRiderQueue.size,
                    syncingStatusQueue = syncing ?: uiState.syncingStatusQueue,
                    queueStorageError = null,
                    queueSyncError = currentRiderQueue.firstOrNull { it.failedMessage != null }?.failedMessage
                )
            }
            commands.onFailure {
                uiState = uiState.copy(
                    syncingStatusQueue = false,
                    queueStorageError = it.message ?: "Saved delivery updates could not be read safely."
                )
            }
        }
    }

    private fun Throwable.isRetryableNetworkFailure(): Boolean = generateSequence(this) { it.cause }.any { error ->
        when (error) {
            is IOException -> true
            is RiderApiException -> error.statusCode in 500..599 || error.statusCode in setOf(408, 425, 429)
            else -> false
        }
    }

    fun verifyCustomerOtp(orgCode: String, orderId: String, otp: String) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(verifyingOtp = true, notice = null, error = null)
        io.execute {
            runCatching {
                apiFor().verifyOrderOtp(token, orgCode, orderId, otp)
            }.onSuccess {
                runOnUiThread {
                    uiState = uiState.copy(
                        verifyingOtp = false,
                        notice = "Customer delivery OTP verified."
                    )
                    loadOrderDetail(orgCode, orderId)
                }
            }.onFailure { error ->
                runOnUiThread {
                    uiState = uiState.copy(
                        verifyingOtp = false,
                        error = error.message ?: "OTP verification failed."
                    )
                }
            }
        }
    }

}
