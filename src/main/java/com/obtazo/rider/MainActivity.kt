/*
 * Hosts the rider's delivery screen as a Compose activity, with one delivery token choosing which
 * order is shown and acted on. The token comes from a launching link or from RiderTokenVault.
 * Calls that reach the server run on a three-thread pool and post their results back with
 * runOnUiThread, so uiState is only written on the UI thread. Results that would replace the order
 * are applied only if the token they were made for is still current, so a sign-out or order switch
 * makes late replies harmless. Between onStart and onStop a single RiderEventStream keeps the
 * order live. Location sharing and the floating overlay are driven through RiderLocationService,
 * and their on/off flags are re-read from the "rider_state" preferences rather than trusted from
 * memory.
 */
package com.obtazo.rider

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    /**
     * Built on first use, with a fallback address handed to readBaseUrl.
     */
    private val api by lazy { RiderApi(SharedRiderVault(this).readBaseUrl("https://delivery-service.example")) }
    private val vault by lazy { RiderTokenVault(this) }
    /**
     * All background calls share this pool. onDestroy calls shutdownNow, which drops queued tasks
     * and interrupts running ones, so results may never arrive after that.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * At most one stream is held; startEventStream stops the previous one before creating another.
     */
    private var eventStream: RiderEventStream? = null
    /**
     * True only between onStart and onStop. It decides whether connect and the network callback
     * may open a stream, so nothing streams while the activity is stopped.
     */
    private var started = false
    /**
     * Set when the rider is sent to the overlay permission screen; onResume uses it to finish
     * showing the overlay once permission is granted.
     */
    private var pendingOverlayEnable = false
    /**
     * Compose state, so each assignment recomposes RiderScreen.
     */
    private var uiState by mutableStateOf(RiderUiState())
    /**
     * Kept only so onDestroy can unregister the same callback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Dark system bar icons, to suit the light colour scheme set below.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // A token in the launching link wins over the saved one. loading stays true until setOrder
        // or the stream's onError clears it.
        val initialToken = tokenFromIntent(intent) ?: vault.read()
        uiState = uiState.copy(token = initialToken, loading = initialToken != null)
        // When the network returns, the stream is reopened only if there is a token, it is not
        // already reported connected and the activity is started. The work hops to the UI thread
        // before reading uiState.
        networkCallback = RiderPlatform.registerNetworkCallback(this) {
            runOnUiThread {
                val token = uiState.token ?: return@runOnUiThread
                if (!uiState.connected && started) {
                    startEventStream(token)
                }
            }
        }
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Leaf,
                    onPrimary = Color.White,
                    secondary = Color(0xFFCE7B42),
                    background = Canvas,
                    onBackground = Ink,
                    surface = Color.White,
                    onSurface = Ink,
                    error = Color(0xFFB42318)
                )
            ) {
                RiderScreen(
                    state = uiState,
                    onConnect = ::connect,
                    onRefresh = ::refresh,
                    onSignOut = ::signOut,
                    onOpenRoute = ::openRoute,
                    onCallCustomer = ::callCustomer,
                    onShareLocation = ::requestLocationSharing,
                    onStopLocation = ::stopLocationSharing,
                    onToggleOverlay = ::toggleOverlay,
                    onUpdateStatus = ::updateStatus,
                    onVerifyOtp = ::verifyOtp,
                    onRecordCod = ::recordCodCollection,
                    onRespondOffer = ::respondToOffer,
                    onSwitchOrder = ::switchOrder
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        // The service may have changed the sharing or overlay flags while the activity was in the
        // background.
        syncDeviceFeatures()
        uiState.token?.let(::startEventStream)
    }

    override fun onResume() {
        super.onResume()
        syncDeviceFeatures()
        // If overlay permission is still missing, the flag stays set and the check repeats on the
        // next resume. The second sync makes overlayEnabled reflect the overlay just shown.
        if (pendingOverlayEnable && Settings.canDrawOverlays(this)) {
            pendingOverlayEnable = false
            uiState.token?.let { token ->
                uiState.order?.let { RiderLocationService.showOverlay(this, token, it) }
            }
            syncDeviceFeatures()
        }
    }

    override fun onStop() {
        // Cleared before the stream stops, so the network callback cannot reopen it while the
        // activity is stopped.
        started = false
        stopEventStream()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads see the new link. Links without a valid token
        // are ignored.
        setIntent(intent)
        tokenFromIntent(intent)?.let(::connect)
    }

    override fun onDestroy() {
        RiderPlatform.unregisterNetworkCallback(this, networkCallback)
        stopEventStream()
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Bad input only shows an error and keeps the current token. Good input is saved and the state
     * is rebuilt from scratch, dropping the old order, error and notice. Location sharing is
     * carried over by restarting it under the new token. If the activity is stopped, onStart opens
     * the stream later.
     */
    private fun connect(value: String) {
        val token = normalizeToken(value) ?: run {
            uiState = uiState.copy(
                error = "Paste a valid rider link or delivery token.",
                notice = null
            )
            return
        }
        vault.save(token)
        val wasSharing = isLocationSharing()
        uiState = RiderUiState(token = token, loading = true, locationSharing = wasSharing)
        if (wasSharing) {
            RiderLocationService.startSharing(this, token)
        }
        if (started) {
            startEventStream(token)
        }
    }

    /**
     * Unlike connect, bad input is silently ignored, and picking the current token does nothing,
     * so its state is not reset.
     */
    private fun switchOrder(value: String) {
        val token = normalizeToken(value) ?: return
        if (token == uiState.token) return
        connect(token)
    }

    /**
     * After the reset the token is null, so any reply still in flight fails its token check and is
     * dropped.
     */
    private fun signOut() {
        vault.clear()
        stopLocationSharing()
        stopEventStream()
        uiState = RiderUiState()
    }

    private fun refresh() {
        val token = uiState.token ?: return
        uiState = uiState.copy(refreshing = true, error = null, notice = null)
        io.execute {
            runCatching { api.snapshot(token) }
            .onSuccess { view ->
                runOnUiThread { if (uiState.token == token) setOrder(view, "Delivery details refreshed.") }
            }
            .onFailure { error ->
                runOnUiThread {
                    // The failure belongs to a token that is no longer shown.
                    if (uiState.token != token) return@runOnUiThread
                    uiState = uiState.copy(
                        refreshing = false,
                        error = error.message ?: "Could not refresh delivery."
                    )
                }
            }
        }
    }

    private fun updateStatus(status: String) {
        val token = uiState.token ?: return
        uiState = uiState.copy(actionBusy = true, error = null, notice = null)
        io.execute {
            runCatching {
                api.updateStatus(token, status)
                // Only out_for_delivery fetches a full snapshot, so the otpRequired used in the
                // notice below comes from the server. Other statuses just patch the local copy.
                if (status == "out_for_delivery") api.snapshot(token) else null
            }
                .onSuccess { refreshedOrder ->
                    runOnUiThread {
                        // A reply for a token that was signed out or switched away from is dropped.
                        if (uiState.token != token) return@runOnUiThread
                        val nextOrder = refreshedOrder ?: uiState.order?.copy(deliveryStatus = status)
                        if (nextOrder != null) {
                            setOrder(
                                nextOrder,
                                if (status == "out_for_delivery" && nextOrder.otpRequired) {
                                    "Delivery code requested. Ask the customer for the code when handing over."
                                } else {
                                    "Status updated."
                                }
                            )
                        } else {
                            // No order is loaded yet, so there is nothing to patch; only the busy
                            // flag and notice change.
                            uiState = uiState.copy(
                                actionBusy = false,
                                notice = "Status updated."
                            )
                        }
                        // Finishing a delivery also ends location sharing and the overlay.
                        if (status == "delivered") stopLocationSharing()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            actionBusy = false,
                            error = error.message ?: "Could not update delivery."
                        )
                    }
                }
        }
    }

    private fun verifyOtp(value: String) {
        val token = uiState.token ?: return
        // Non-digits are stripped and at most six digits kept: "12-34 56" gives "123456",
        // "1234567" is cut to "123456", and "12345" is rejected.
        val otp = value.filter(Char::isDigit).take(6)
        if (otp.length != 6) {
            uiState = uiState.copy(
                error = "Enter the six-digit code shared by the customer.",
                notice = null
            )
            return
        }
        uiState = uiState.copy(actionBusy = true, error = null, notice = null)
        io.execute {
            runCatching { api.verifyOtp(token, otp) }
                .onSuccess { response ->
                    runOnUiThread {
                        if (uiState.token != token) return@runOnUiThread
                        // Missing fields read as false. With no order loaded, order stays null and
                        // only the notice changes.
                        val order = uiState.order?.copy(
                            otpRequired = response.optBoolean("required"),
                            otpVerified = response.optBoolean("verified")
                        )
                        uiState = uiState.copy(
                            order = order,
                            actionBusy = false,
                            notice = if (response.optBoolean("verified"))
                                "Delivery code verified. You can complete the delivery."
                            else "Delivery code could not be verified."
                        )
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            actionBusy = false,
                            error = error.message ?: "Could not verify the code."
                        )
                    }
                }
        }
    }

    private fun recordCodCollection(collectedMinor: Long) {
        val token = uiState.token ?: return
        val order = uiState.order ?: return
        // Zero is accepted and only negative amounts are refused. The order id is taken now,
        // before the background call.
        if (collectedMinor < 0L) {
            uiState = uiState.copy(error = "Enter a valid amount collected.", notice = null)
            return
        }
        uiState = uiState.copy(actionBusy = true, error = null, notice = null)
        io.execute {
            runCatching {
                api.recordCodCollection(token, order.orderId, collectedMinor)
                // A fresh snapshot follows the recording so the order shows the server's updated
                // figures.
                api.snapshot(token)
            }.onSuccess { refreshed ->
                runOnUiThread {
                    if (uiState.token == token) setOrder(refreshed, "Cash collection recorded in your delivery wallet.")
                }
            }.onFailure { error ->
                runOnUiThread {
                    uiState = uiState.copy(
                        actionBusy = false,
                        error = error.message ?: "Could not record COD collection."
                    )
                }
            }
        }
    }

    private fun respondToOffer(offer: RiderOffer, action: String) {
        val token = uiState.token ?: return
        uiState = uiState.copy(actionBusy = true, error = null, notice = null)
        io.execute {
            runCatching { api.respondToOffer(token, offer, action) }
                .onSuccess { response ->
                    runOnUiThread {
                        // The server's status is preferred over the action sent, and its first
                        // letter is capitalised, so "accepted" becomes "Accepted offer.".
                        val status = response.optString("status", action)
                            .replaceFirstChar { it.uppercase(Locale.ROOT) }
                        uiState = uiState.copy(
                            actionBusy = false,
                            notice = "$status offer."
                        )
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            actionBusy = false,
                            error = error.message ?: "Could not respond to offer."
                        )
                    }
                }
        }
    }

    private fun requestLocationSharing() {
        val token = uiState.token ?: return
        // Either coarse or fine permission is enough. No permission request is made here; the
        // rider only sees an error.
        if (!hasLocationPermission()) {
            uiState = uiState.copy(
                error = "Allow location access to share delivery progress.",
                notice = null
            )
            return
        }
        RiderLocationService.startSharing(this, token)
        uiState = uiState.copy(
            locationSharing = true,
            error = null,
            notice = "Live location sharing started. Updates send only after movement or the refresh interval."
        )
    }

    private fun stopLocationSharing() {
        RiderLocationService.stopSharing(this)
        // The overlay is marked off together with sharing.
        uiState = uiState.copy(locationSharing = false, overlayEnabled = false)
    }

    private fun toggleOverlay() {
        val token = uiState.token ?: return
        val order = uiState.order ?: return
        // Without permission the rider is sent to the system settings for this package, and
        // onResume shows the overlay if it is granted there.
        if (!Settings.canDrawOverlays(this)) {
            pendingOverlayEnable = true
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        if (uiState.overlayEnabled) {
            RiderLocationService.hideOverlay(this)
        } else {
            RiderLocationService.showOverlay(this, token, order)
        }
        // Re-reads the stored flag instead of flipping overlayEnabled locally.
        syncDeviceFeatures()
    }

    private fun openRoute(latitude: Double?, longitude: Double?, address: String) {
        // With coordinates 12.5 and 77.6 the destination becomes "12.5,77.6". Without both, the
        // encoded address is used in a web search.
        val destination = if (latitude != null && longitude != null) {
            "$latitude,$longitude"
        } else {
            Uri.encode(address)
        }
        val geoUri = if (latitude != null && longitude != null) {
            // The navigation URI is tried first and exists only when both coordinates are present.
            Uri.parse("google.navigation:q=$latitude,$longitude&mode=d")
        } else {
            null
        }
        val webUri = if (latitude != null && longitude != null) {
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$latitude,$longitude&travelmode=driving")
        } else {
            Uri.parse("https://www.google.com/maps/search/?api=1&query=$destination")
        }
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    geoUri ?: webUri
                )
            )
        } catch (_: Exception) {
            // When geoUri was null, this retries the same web URI, so the error below shows only
            // if no app can open it.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, webUri))
            } catch (_: Exception) {
                uiState = uiState.copy(
                    error = "No maps app or browser is available on this device.",
                    notice = null
                )
            }
        }
    }

    // Falls back to the outlet's number when the customer has none.
    private fun callCustomer() {
        // A blank number counts as missing. With neither number present, nothing happens.
        val phone = uiState.order?.customerPhone?.takeIf { it.isNotBlank() }
            ?: uiState.order?.outletPhone?.takeIf { it.isNotBlank() }
            ?: return
        // The number is encoded so spaces or symbols survive inside the tel: URI.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")))
    }

    private fun startEventStream(token: String) {
        // Each stream is bound to one token, and every callback checks it, so events from an old
        // stream cannot touch a newer order.
        stopEventStream()
        eventStream = RiderEventStream(
            api = api,
            token = token,
            onSnapshot = { order ->
                runOnUiThread {
                    if (uiState.token == token) setOrder(order)
                }
            },
            onDeliveryEvent = { event ->
                runOnUiThread {
                    if (uiState.token == token) {
                        // Events arriving before the first snapshot are dropped, because there is
                        // no order to apply them to.
                        uiState.order?.let { setOrder(it.applyEvent(event)) }
                    }
                }
            },
            onConnected = { connected ->
                runOnUiThread {
                    if (uiState.token == token) {
                        uiState = uiState.copy(connected = connected)
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    if (uiState.token == token) {
                        uiState = uiState.copy(loading = false, error = message)
                    }
                }
            }
        )
        eventStream?.start()
    }

    private fun stopEventStream() {
        eventStream?.stop()
        eventStream = null
    }

    /**
     * Clears every busy flag and any error. The previous notice is kept when none is passed.
     */
    private fun setOrder(order: RiderDeliveryView, notice: String? = null) {
        uiState = uiState.copy(
            order = order,
            loading = false,
            refreshing = false,
            actionBusy = false,
            error = null,
            notice = notice ?: uiState.notice,
            overlayEnabled = isOverlayEnabled()
        )
        val token = uiState.token
        // Pushes the new order to a visible overlay so it does not show stale details.
        if (isOverlayEnabled() && token != null) {
            RiderLocationService.showOverlay(this, token, order)
        }
    }

    private fun syncDeviceFeatures() {
        uiState = uiState.copy(
            locationSharing = isLocationSharing(),
            overlayEnabled = isOverlayEnabled()
        )
    }

    /**
     * Read from preferences each time.
     */
    private fun isLocationSharing(): Boolean =
        getSharedPreferences("rider_state", MODE_PRIVATE).getBoolean("location_running", false)

    /**
     * Needs both the system permission and the stored preference, so a revoked permission reads as
     * off.
     */
    private fun isOverlayEnabled(): Boolean =
        Settings.canDrawOverlays(this) &&
            getSharedPreferences("rider_state", MODE_PRIVATE).getBoolean("overlay_enabled", false)

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Only the last path segment of the intent's data is considered.
     */
    private fun tokenFromIntent(value: Intent?): String? =
        value?.data?.lastPathSegment?.let(::normalizeToken)

    // Accepts either a full rider link or a bare token.
    private fun normalizeToken(value: String): String? {
        val raw = value.trim()
        // For full links, Uri.parse leaves the query out of the last segment.
        val token = if (raw.startsWith("http://") || raw.startsWith("https://")) {
            Uri.parse(raw).lastPathSegment.orEmpty()
        } else {
            // For bare input, "host/r/TOKEN?x=1" is reduced to "TOKEN".
            raw.substringAfterLast('/').substringBefore('?')
        }
        // Accepts 20 to 105 letters, digits, dots, underscores or hyphens; anything else gives
        // null.
        return token.takeIf { it.matches(Regex("[A-Za-z0-9._-]{20,105}")) }
    }
}
