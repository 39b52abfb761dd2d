package com.obtazo.rider

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RiderHomeActivity : ComponentActivity() {
    private var hasResumedOnce = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    // Offer keys ("orgCode:orderId") already known to the feed.
    private val knownAvailableIds: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    companion object {
        private val SILENT_DEVICE_REGISTRATION_REASONS = setOf(
            "security_verification",
            "reverify_required",
            "invalid_device_token",
        )
    }

    // Clears the message, notice and error shown to the rider.
    private fun resetUiStateFor(activity: RiderHomeActivity) {
        activity.setUiState(
            activity.getUiState().copy(
                message = null,
                notice = null,
                error = null,
            ),
        )
    }
    private fun applyScopeFor(activity: RiderHomeActivity, scope: String, org: String?) { activity.setUiState(activity.getUiState().copy(salesScope = scope, selectedOrg = org, feedLoading = true, error = null)); activity.refreshFeed(false) }
    private fun selectTabFor(activity: RiderHomeActivity, tab: Int) { activity.setUiState(activity.getUiState().copy(tab = tab)); if (tab == 2) activity.refreshHistory(); if (tab == 3) activity.refreshWallet(); if (tab == 4) activity.loadDeviceSessions() }



    override fun onResume() {
        super.onResume()
        setUiState(getUiState().copy(
            networkConnected = RiderPlatform.isNetworkConnected(this),
            trackingActive = RiderLocationService.isSharingActive(this),
            overlayActive = RiderLocationService.isOverlayActive(this) && Settings.canDrawOverlays(this),
        ))
        refreshTelemetryState(); flushQueuedStatusUpdates()
        if (hasResumedOnce && getUiState().sessionToken != null) refreshFeed(silent = true)
        hasResumedOnce = true
        RiderPushRegistration.sync(this)
    }

    override fun onStart() {
        super.onStart()
        // A pushed delivery offer switches to its org on the first tab and reloads the feed.
        RiderPushEvents.setOnDeliveryOffer { orgCode, orderId ->
            knownAvailableIds.add("$orgCode:$orderId")
            setUiState(getUiState().copy(selectedOrg = orgCode, tab = 0))
            refreshFeed(silent = false)
        }
    }

    override fun onStop() { RiderPushEvents.setOnDeliveryOffer(null); super.onStop() }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); applyOfferIntent(intent, refresh = true) }
    override fun onDestroy() { RiderPlatform.unregisterNetworkCallback(this, networkCallback); io.shutdownNow(); super.onDestroy() }

    private fun refreshTelemetryState() {
        val prefs = getSharedPreferences("rider_state", Context.MODE_PRIVATE)
        setUiState(getUiState().copy(
            trackingActive = prefs.getBoolean("location_running", false), overlayActive = prefs.getBoolean("overlay_enabled", false) && Settings.canDrawOverlays(this),
            lastLat = prefs.getString("last_lat", null), lastLng = prefs.getString("last_lng", null), lastAccuracy = prefs.getString("", null), lastSpeed = prefs.getString("last_speed", null),
        ))
    }

    private fun apiFor(baseUrl: String = getUiState().baseUrl) = SharedRiderApi(baseUrl)

    fun requestOtp(baseUrl: String, mobile: String, orgCode: String) {
        val cleanBase = baseUrl.trim().trimEnd(*charArrayOf()).ifBlank { "https://rider-backend.example" }
        getVault().saveBaseUrl(cleanBase); setUiState(getUiState().copy(baseUrl = cleanBase, busy = true, message = null, error = null))
        io.execute { runCatching { apiFor(cleanBase).requestOtp(mobile, orgCode) }.onSuccess { res -> runOnUiThread { setUiState(getUiState().copy(busy = false, message = res.message, error = null)) } }.onFailure { err -> runOnUiThread { setUiState(getUiState().copy(busy = false, error = err.message ?: "Could not send WhatsApp OTP.")) } } }
    }

    fun verifyOtp(baseUrl: String, mobile: String, code: String, orgCode: String) {
        val cleanBase = baseUrl.trim().trimEnd(*charArrayOf()).ifBlank { "https://rider-backend.example" }
        getVault().saveBaseUrl(cleanBase); setUiState(getUiState().copy(baseUrl = cleanBase, busy = true, error = null))
        io.execute { runCatching { apiFor(cleanBase).verifyOtp(mobile, code, orgCode) }.onSuccess { result -> onSignedIn(result, cleanBase) }.onFailure { err -> runOnUiThread { setUiState(getUiState().copy(busy = false, error = err.message ?: "OTP verification failed.")) } } }
    }

    fun signInPin(baseUrl: String, mobile: String, pin: String, orgCode: String) {
        val cleanBase = baseUrl.trim().trimEnd(*charArrayOf()).ifBlank { "https://rider-backend.example" }
        getVault().saveBaseUrl(cleanBase); setUiState(getUiState().copy(baseUrl = cleanBase, busy = true, error = null))
        io.execute { runCatching { apiFor(cleanBase).signInWithPin(mobile, pin, orgCode) }.onSuccess { result -> onSignedIn(result, cleanBase) }.onFailure { err -> runOnUiThread { setUiState(getUiState().copy(busy = false, error = err.message ?: "PIN sign-in failed.")) } } }
    }

    fun signUpRider(
        baseUrl: String, name: String, mobile: String, pin: String,
        vehicleType: String, vehicleNumber: String, orgCode: String, sharedPoolOptIn: Boolean,
    ) {
        val cleanBase = baseUrl.trim().trimEnd(*charArrayOf()).ifBlank { "https://rider-backend.example" }
        getVault().saveBaseUrl(cleanBase)
        setUiState(getUiState().copy(baseUrl = cleanBase, busy = true, notice = null, error = null))
        io.execute {
            runCatching { apiFor(cleanBase).signUpRider(name, mobile, pin, vehicleType, vehicleNumber, orgCode, sharedPoolOptIn) }
                .onSuccess { result ->
                    onSignedIn(result, cleanBase)
                    runOnUiThread { setUiState(getUiState().copy(notice = "Welcome ${result.rider.name}! Your Rider account is active and On Duty.")) }
                }
                .onFailure { err -> runOnUiThread { setUiState(getUiState().copy(busy = false, error = err.message ?: "Could not create Rider account.")) } }
        }
    }

    private fun onSignedIn(auth: RiderAuthResult, cleanBase: String) {
        getVault().saveSession(auth.token, cleanBase); getVault().saveRiderId(auth.rider.id)
        runOnUiThread { setUiState(getUiState().copy(sessionToken = auth.token, availableDeliveries = emptyList(), deliveryBusy = false, walletBusy = false, activeDelivery = null, salesScope = if (auth.scopedOrgCode != null || !auth.rider.sharedPoolEnabled) "store" else "all", selectedOrg = auth.scopedOrgCode, feedLoading = true, busy = false, message = null)); refreshAll(); RiderPushRegistration.sync(this) }
    }

    fun refreshAll() { flushQueuedStatusUpdates(); refreshFeed(silent = false); refreshWallet(); refreshHistory() }

    private fun refreshFeed(silent: Boolean) {
        val token = getUiState().sessionToken ?: return
        if (!silent) setUiState(getUiState().copy(feedLoading = true, error = null))
        io.execute { refreshFeedTask(this, token, silent) }
    }


}
