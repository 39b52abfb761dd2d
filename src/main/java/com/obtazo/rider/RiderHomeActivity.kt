/*
 * Runs the signed-in rider's home screen. It restores the saved session and server from
 * SharedRiderVault, shows Compose screens driven by one observable uiState, and runs every server
 * call on a single worker thread whose results are posted back to the main thread as new uiState
 * copies. Delivery status changes that cannot reach the server are stored in RiderOfflineQueue.
 * Queued statuses are laid over fetched feed and order data, and flushQueuedStatusUpdates replays
 * them on reconnect, resume and refresh. A rejected entry blocks the rest of its chain. Pushed
 * offers and offer intents seed knownAvailableIds, which the feed fetch uses to decide when to
 * post a new-order alert.
 */
package com.obtazo.rider

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.IOException
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handlers never mutate uiState in place. They assign a modified copy, so each assignment is one
 * complete snapshot for Compose to redraw.
 */
class RiderHomeActivity : ComponentActivity() {

    /**
     * Kept so onDestroy can unregister the callback. It stays null when onCreate forwards a
     * /rider/ link and returns before registering.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The first onResume follows onCreate, which already loads the feed. Only later resumes
     * trigger the extra silent feed refresh.
     */
    private var hasResumedOnce = false

    companion object {
        private val SILENT_DEVICE_REGISTRATION_REASONS = setOf(
            "security_verification",
            "reverify_required",
            "invalid_device_token",
        )
        /**
         * applyOfferIntent reads these two extras and removes them once they have been applied.
         */
        const val EXTRA_OFFER_ORDER_ID = "com.obtazo.rider.extra.OFFER_ORDER_ID"
        const val EXTRA_OFFER_ORG_CODE = "com.obtazo.rider.extra.OFFER_ORG_CODE"
    }

    /**
     * Lazy, so the vault is built on first use inside onCreate rather than while the activity
     * object is still being constructed.
     */
    private val vault by lazy { SharedRiderVault(this) }
    private val offlineQueue by lazy { RiderOfflineQueue(this) }
    /**
     * One worker thread, so claims, status updates and queue writes run one at a time in the order
     * they were submitted. Results that land after onDestroy has shut it down hand it no more work.
     */
    private val io: ExecutorService =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    /**
     * Set by compareAndSet when a flush starts and cleared in that flush's finally block. At most
     * one queue flush is in flight at a time.
     */
    private val queueSyncRunning = AtomicBoolean(false)
    /**
     * Posts to the main thread from any caller. refreshOfflineQueueUi uses it whichever thread it
     * runs on, and toggleLocationSharing uses it for a delayed telemetry read.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Compose state read by homeContent. Every assignment triggers recomposition of the screens.
     */
    private var uiState by mutableStateOf(SharedRiderUiState())
    /**
     * Maps "baseUrl|orgCode|orderId" to the idempotency key sent with a signature. An entry is
     * removed only after a successful save, so every retry for that order sends the same key.
     */
    private val pendingProofKeys = ConcurrentHashMap<String, String>()
    /**
     * Holds "orgCode:orderId" keys of available orders already seen. While it is empty, the feed
     * fetch posts no alert. Keys added from pushes and intents keep the fetch from alerting about
     * an order the rider was already told about.
     */
    private val knownAvailableIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate. The two light-appearance flags request
        // dark status and navigation icons over the light background.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Make sure the alert notification channel exists.
        RiderPlatform.ensureAlertChannel(this)
        // Deep links under /rider/ are handled by MainActivity.
        if (intent?.data?.path?.startsWith("/rider/") == true) {
            // The original URI is passed through unchanged. finish and return skip the session
            // restore, network callback and setContent for this instance.
            startActivity(Intent(this, MainActivity::class.java).apply { data = intent.data })
            finish()
            return
        }
        // Default server used when none has been saved.
        val savedBaseUrl = vault.readBaseUrl("https://pos.example")
        // A stored token means the rider is signed in. loading starts true so the first screen
        // waits for the feed fetched by refreshAll.
        val savedToken = vault.readToken()
        uiState = uiState.copy(
            baseUrl = savedBaseUrl,
            sessionToken = savedToken,
            loading = savedToken != null,
            isOnline = RiderPlatform.isNetworkConnected(this),
            locationEnabled = RiderLocationService.isSharingActive(this),
            overlayEnabled = RiderLocationService.isOverlayActive(this)
        )
        // With no feed loaded yet, the queue counts fall back to the rider id stored in the vault.
        refreshOfflineQueueUi()
        // This runs after the copy above, so locationEnabled and overlayEnabled end up taken from
        // the rider_state preference flags.
        refreshTelemetryState()
        if (savedToken != null) {
            // refresh is false here because refreshAll on the next line already fetches the feed
            // with the org chosen by the offer.
            applyOfferIntent(intent, false)
            refreshAll()
        }
        // The callback body is moved to the main thread. There it marks the app online, retries
        // queued updates and, when signed in, reloads the feed, wallet and history.
        networkCallback = RiderPlatform.registerNetworkCallback(this) {
            runOnUiThread {
                uiState = uiState.copy(isOnline = true)
                flushQueuedStatusUpdates()
                if (uiState.sessionToken != null) refreshAll()
            }
        }
        // Check once in the background for an app update.
        io.execute {
            // Because the worker is single-threaded, this check runs only after any jobs that
            // refreshAll queued above. A null result leaves the state untouched.
            val info = RiderPlatform.checkForUpdate(savedBaseUrl)
            if (info != null) {
                runOnUiThread { uiState = uiState.copy(availableUpdate = info) }
            }
        }
        // The UI is set last, so the first composition already sees the restored session and
        // online flags.
        setContent {
            val colorScheme = lightColorScheme(
                primary = RiderGreen,
                onPrimary = Color.White,
                secondary = Color(0xFFCE7B42),
                background = Canvas,
                onBackground = RiderInk,
                surface = Color.White,
                onSurface = RiderInk
            )
            MaterialTheme(colorScheme = colorScheme) {
                homeContent()
            }
        }
    }

    // Clears the message, notice and error shown to the rider.
    private fun clearMessages() {
        uiState =
            uiState.copy(
                otpSentMessage = null,
                notice = null,
                error = null,
            )
    }
    /**
     * Setting loading and clearing the error before the fetch shows a spinner for the new scope.
     * fetchFeed reads scope and selectedOrgCode from uiState when its job runs.
     */
    private fun applyScope(scope: String, org: String?) { uiState = uiState.copy(scope = scope, selectedOrgCode = org, loading = true, error = null); refreshFeed(false) }
    /**
     * Tabs 2, 3 and 4 reload history, wallet and device sessions each time they are opened. Tabs 0
     * and 1 show the feed that is already loaded.
     */
    private fun selectTab(tab: Int) { uiState = uiState.copy(activeTab = tab); if (tab == 2) refreshHistory(); if (tab == 3) refreshWallet(); if (tab == 4) loadDeviceSessions() }



    override fun onResume() {
        super.onResume()
        // The overlay flag also requires the draw-over-apps permission, which the rider can
        // withdraw in system settings while the app is in the background.
        uiState = uiState.copy(
            isOnline = RiderPlatform.isNetworkConnected(this),
            locationEnabled = RiderLocationService.isSharingActive(this),
            overlayEnabled = RiderLocationService.isOverlayActive(this) && Settings.canDrawOverlays(this),
        )
        // The telemetry read again replaces the location and overlay flags just set from the
        // service checks. The flush then retries queued updates if the rider id is known.
        refreshTelemetryState(); flushQueuedStatusUpdates()
        // Silent, so a failed background reload keeps the current screen instead of showing an
        // error.
        if (hasResumedOnce && uiState.sessionToken != null) refreshFeed(silent = true)
        hasResumedOnce = true
        // Runs on every resume, including the first one and when signed out.
        RiderPushRegistration.sync(this)
    }

    /**
     * The offer handler is installed here and cleared in onStop, so it is set only while the
     * activity is started. Recording the key first keeps the following feed fetch from posting an
     * alert for the pushed order.
     */
    override fun onStart() {
        super.onStart()
        // A pushed delivery offer switches to its org on the first tab and reloads the feed.
        RiderPushEvents.onDeliveryOffer = { orgCode, orderId ->
            knownAvailableIds.add("$orgCode:$orderId")
            uiState = uiState.copy(selectedOrgCode = orgCode, activeTab = 0)
            refreshFeed(silent = false)
        }
    }

    override fun onStop() { RiderPushEvents.onDeliveryOffer = null; super.onStop() }
    /**
     * setIntent makes later getIntent calls return the new intent. refresh is true because nothing
     * else reloads the feed on this path.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); applyOfferIntent(intent, refresh = true) }
    /**
     * The callback is unregistered before the worker is stopped. shutdownNow also drops jobs that
     * were queued but not yet started.
     */
    override fun onDestroy() { RiderPlatform.unregisterNetworkCallback(this, networkCallback); io.shutdownNow(); super.onDestroy() }

    /**
     * Reads the last fix and the sharing flags from rider_state. The coordinate strings are shown
     * as stored, for example "12.34568" written by syncLastLocationNow.
     */
    private fun refreshTelemetryState() {
        val prefs = getSharedPreferences("rider_state", Context.MODE_PRIVATE)
        uiState = uiState.copy(
            locationEnabled = prefs.getBoolean("location_running", false), overlayEnabled = prefs.getBoolean("overlay_enabled", false) && Settings.canDrawOverlays(this),
            lastLat = prefs.getString("last_lat", null), lastLng = prefs.getString("last_lng", null), lastAcc = prefs.getString("last_acc", null), lastSpeed = prefs.getString("last_speed", null),
        )
    }

    /**
     * A new client is built on each call. The default base URL is read when the call is made, so
     * calls on the worker thread use whatever uiState holds at that moment.
     */
    private fun apiFor(baseUrl: String = uiState.baseUrl) = SharedRiderApi(baseUrl)

    fun requestOtp(baseUrl: String, mobile: String, orgCode: String) {
        val cleanBase = baseUrl.trim().trimEnd('/').ifBlank { "https://rider-backend.example" }
        vault.saveBaseUrl(cleanBase); uiState = uiState.copy(baseUrl = cleanBase, busy = true, otpSentMessage = null, error = null)
        // Success shows the server's message as the OTP confirmation. Failure shows the exception
        // message or a fixed fallback.
        io.execute { runCatching { apiFor(cleanBase).requestOtp(mobile, orgCode) }.onSuccess { res -> runOnUiThread { uiState = uiState.copy(busy = false, otpSentMessage = res.message, error = null) } }.onFailure { err -> runOnUiThread { uiState = uiState.copy(busy = false, error = err.message ?: "Could not send WhatsApp OTP.") } } }
    }

    fun verifyOtp(baseUrl: String, mobile: String, code: String, orgCode: String) {
        val cleanBase = baseUrl.trim().trimEnd('/').ifBlank { "https://rider-backend.example" }
        vault.saveBaseUrl(cleanBase); uiState = uiState.copy(baseUrl = cleanBase, busy = true, error = null)
        // onSignedIn is called on the worker thread, so the session is written to the vault before
        // any UI change is posted.
        io.execute { runCatching { apiFor(cleanBase).verifyOtp(mobile, code, orgCode) }.onSuccess { result -> onSignedIn(result, cleanBase) }.onFailure { err -> runOnUiThread { uiState = uiState.copy(busy = false, error = err.message ?: "OTP verification failed.") } } }
    }

    fun signInPin(baseUrl: String, mobile: String, pin: String, orgCode: String) {
        val cleanBase = baseUrl.trim().trimEnd('/').ifBlank { "https://rider-backend.example" }
        vault.saveBaseUrl(cleanBase); uiState = uiState.copy(baseUrl = cleanBase, busy = true, error = null)
        // Same flow as verifyOtp, with a PIN instead of a one-time code.
        io.execute { runCatching { apiFor(cleanBase).signInWithPin(mobile, pin, orgCode) }.onSuccess { result -> onSignedIn(result, cleanBase) }.onFailure { err -> runOnUiThread { uiState = uiState.copy(busy = false, error = err.message ?: "PIN sign-in failed.") } } }
    }

    fun signUpRider(
        baseUrl: String, name: String, mobile: String, pin: String,
        vehicleType: String, vehicleNumber: String, orgCode: String, sharedPoolOptIn: Boolean,
    ) {
        val cleanBase = baseUrl.trim().trimEnd('/').ifBlank { "https://rider-backend.example" }
        vault.saveBaseUrl(cleanBase)
        uiState = uiState.copy(baseUrl = cleanBase, busy = true, notice = null, error = null)
        io.execute {
            // onSignedIn posts its own UI update first. The welcome notice below is posted after
            // it, so it appears once the signed-in state is in place.
            runCatching { apiFor(cleanBase).signUpRider(name, mobile, pin, vehicleType, vehicleNumber, orgCode, sharedPoolOptIn) }
                .onSuccess { result ->
                    onSignedIn(result, cleanBase)
                    runOnUiThread { uiState = uiState.copy(notice = "Welcome ${result.rider.name}! Your Rider account is active and On Duty.") }
                }
                .onFailure { err -> runOnUiThread { uiState = uiState.copy(busy = false, error = err.message ?: "Could not create Rider account.") } }
        }
    }

    private fun onSignedIn(auth: RiderAuthResult, cleanBase: String) {
        // Runs on the worker thread. The token and server are persisted before the UI switches to
        // the signed-in screens.
        vault.saveSession(auth.token, cleanBase); vault.saveRiderId(auth.rider.id)
        // Scope is "store" when the login is tied to one org or the rider has no shared-pool
        // access. For example, a null scopedOrgCode with sharedPoolEnabled true gives "all". feed
        // is cleared, so refreshAll's flush waits until fetchFeed has loaded the rider id.
        runOnUiThread { uiState = uiState.copy(sessionToken = auth.token, feed = null, selectedOrderDetail = null, scope = if (auth.scopedOrgCode != null || !auth.rider.sharedPoolEnabled) "store" else "all", selectedOrgCode = auth.scopedOrgCode, loading = true, busy = false, otpSentMessage = null); refreshAll(); RiderPushRegistration.sync(this) }
    }

    /**
     * The flush goes first, but it returns early until a feed with a rider id exists. It runs
     * again from fetchFeed once the feed arrives.
     */
    fun refreshAll() { flushQueuedStatusUpdates(); refreshFeed(silent = false); refreshWallet(); refreshHistory() }

    private fun refreshFeed(silent: Boolean) {
        // Returns without doing anything when signed out. A silent refresh leaves the current
        // loading and error state as it is.
        val token = uiState.sessionToken ?: return
        if (!silent) uiState = uiState.copy(loading = true, error = null)
        io.execute { fetchFeed(token, silent) }
    }



    private fun fetchFeed(token: String, silent: Boolean) {
        // Runs on the worker thread and reads scope, selected org and base URL from uiState at the
        // time the job starts.
        runCatching {
            apiFor().feed(token, uiState.scope, uiState.selectedOrgCode)
        }.onSuccess { snapshot ->
            vault.saveRiderId(snapshot.rider.id)
            // If the queue cannot be read, it is treated as empty and the feed shows the server's
            // statuses.
            val queued = runCatching { offlineQueue.readAll() }.getOrDefault(emptyList())
            // A chain with any failed update contributes none of its queued statuses.
            val failedChainKeys = queued.filter { it.failedMessage != null }.map { it.chainKey }.toSet()
            // Only entries for this rider on this server are kept. Any entry whose chain contains
            // a rejected update is dropped.
            val queuedForRider = queued
                .filter {
                    it.ownerId == snapshot.rider.id &&
                        it.baseUrl == uiState.baseUrl.trimEnd('/') &&
                        it.failedMessage == null &&
                        it.chainKey !in failedChainKeys
                }
            val withQueuedStatuses = snapshot.copy(
                activeOrders = snapshot.activeOrders.map { order ->
                    val queuedStatus = queuedForRider.lastOrNull {
                        it.orgCode == order.orgCode && it.orderId == order.orderId
                    } ?: return@map order
                    order.copy(deliveryStatus = queuedStatus.status)
                }
            )
            val availableKeys = snapshot.availableOrders.map { "${it.orgCode}:${it.orderId}" }.toSet()
            // No alert is posted on the first feed after the set was emptied, or while the rider
            // is off duty. For example, known {s:1} and available {s:1, s:2} gives one alert
            // titled "1 New Delivery Order" about s:2.
            if (knownAvailableIds.isNotEmpty() && snapshot.rider.onDuty) {
                val newOnes = snapshot.availableOrders.filter { "${it.orgCode}:${it.orderId}" !in knownAvailableIds }
                if (newOnes.isNotEmpty()) {
                    RiderPlatform.postAlert(
                        this,
                        title = "${newOnes.size} New Delivery Order${if (newOnes.size > 1) "s" else ""}",
                        body = "${newOnes.first().storeName} #${newOnes.first().orderNo}${newOnes.first().dropArea?.let { " · $it" }.orEmpty()}"
                    )
                }
            }
            // retainAll followed by addAll leaves the set equal to the currently available keys.
            // Pushed keys that are not in this feed are dropped.
            knownAvailableIds.retainAll(availableKeys)
            knownAvailableIds.addAll(availableKeys)
            val firstActive = withQueuedStatuses.activeOrders.firstOrNull()
            runOnUiThread {
                // The current selection is kept if it is still among the active orders. Otherwise
                // the first active order is chosen, or null when there are none.
                val targetKey = uiState.selectedOrderKey
                    ?.takeIf { target -> withQueuedStatuses.activeOrders.any { "${it.orgCode}:${it.orderId}" == target } }
                    ?: firstActive?.let { "${it.orgCode}:${it.orderId}" }
                uiState = uiState.copy(
                    feed = withQueuedStatuses,
                    loading = false,
                    busy = false,
                    selectedOrderKey = targetKey,
                    error = null
                )
                refreshOfflineQueueUi()
                // Now that the feed holds the rider id, queued updates can be replayed.
                flushQueuedStatusUpdates()
                // limit = 2 splits only at the first colon, so "s1:a:b" gives org "s1" and order
                // "a:b".
                targetKey?.split(":", limit = 2)?.let { parts ->
                    if (parts.size == 2) loadOrderDetail(parts[0], parts[1])
                }
            }
        }.onFailure { error ->
            runOnUiThread {
                // A 401 clears the stored session and resets the state to signed out, keeping only
                // the server and the error. This happens even on silent refreshes.
                if (error is RiderApiException && error.statusCode == 401) {
                    vault.clear()
                    uiState = SharedRiderUiState(baseUrl = uiState.baseUrl, error = error.message)
                } else if (!silent) {
                    uiState = uiState.copy(
                        loading = false,
                        busy = false,
                        error = error.message ?: "Could not load orders."
                    )
                }
            }
        }
    }

    private fun loadOrderDetail(orgCode: String, orderId: String) {
        // Owner and base URL are captured on the main thread before the job runs. A failed detail
        // request leaves the current detail unchanged.
        val token = uiState.sessionToken ?: return
        val ownerId = uiState.feed?.rider?.id
        val baseUrl = uiState.baseUrl.trimEnd('/')
        io.execute {
            runCatching { apiFor().getOrderDetail(token, orgCode, orderId) }.onSuccess { detail ->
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
                // The server's detail is shown with the latest queued status, so it agrees with
                // the patched feed row.
                val resolvedDetail = queuedStatus?.let {
                    detail.copy(
                        deliveryStatus = it.status
                    )
                } ?: detail
                runOnUiThread { uiState = uiState.copy(selectedOrderDetail = resolvedDetail) }
            }
        }
    }

    fun selectActiveOrder(orgCode: String, orderId: String) {
        val key = "$orgCode:$orderId"
        // The key uses the same "orgCode:orderId" format that fetchFeed matches when it keeps a
        // selection.
        uiState = uiState.copy(selectedOrderKey = key)
        loadOrderDetail(orgCode, orderId)
    }

    private fun refreshWallet() {
        val token = uiState.sessionToken ?: return
        io.execute {
            // Failures are ignored, so the previous wallet stays on screen.
            runCatching { apiFor().getWallet(token) }.onSuccess {
                runOnUiThread { uiState = uiState.copy(wallet = it) }
            }
        }
    }

    private fun refreshHistory() {
        val token = uiState.sessionToken ?: return
        io.execute {
            // Failures are ignored, so the previous history stays on screen.
            runCatching { apiFor().getHistory(token) }.onSuccess {
                runOnUiThread { uiState = uiState.copy(history = it) }
            }
        }
    }

    fun toggleDuty(onDuty: Boolean) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            runCatching { apiFor().setDuty(token, onDuty) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = if (onDuty) "You are now On Duty." else "You are now Off Duty."
                        )
                        // The reload brings the new onDuty flag, which fetchFeed checks before
                        // posting new-order alerts.
                        refreshFeed(silent = false)
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            error = error.message ?: "Could not update duty status."
                        )
                    }
                }
        }
    }
    fun claimOrder(order: RiderPoolOrder) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { apiFor().claimOrder(token, order.orgCode, order.orderId) }
                .onSuccess { result ->
                    runOnUiThread {
                        // Switches to the active-orders tab with the claimed order selected. The
                        // feed fetch queued by refreshAll keeps this selection once the order is
                        // among the active orders.
                        uiState = uiState.copy(
                            activeTab = 1,
                            selectedOrderKey = "${result.orgCode}:${result.orderId}",
                            notice = "Picked order #${result.orderNo} from ${result.storeName}.",
                            busy = false,
                        )
                        refreshAll()
                        // Queued on the worker after refreshAll's jobs, so the detail loads after
                        // the feed, wallet and history requests.
                        loadOrderDetail(result.orgCode, result.orderId)
                    }
                }
                .onFailure { err ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            error = err.message ?: "Could not pick order.",
                            busy = false,
                        )
                    }
                }
        }
    }

    fun advanceOrderStatus(orgCode: String, orderId: String, nextStatus: String) {
        val token = uiState.sessionToken ?: return
        // The rider id from the feed is the queue owner for any offline save. Without it the
        // change is refused before any work is queued.
        val ownerId = uiState.feed?.rider?.id?.takeIf { it.isNotBlank() } ?: run {
            uiState = uiState.copy(error = "Rider account could not be confirmed. Refresh before changing delivery status.")
            return
        }
        val baseUrl = uiState.baseUrl.trimEnd('/')
        // Snapshots are taken on the main thread before the worker runs. The detail is matched by
        // orderId alone.
        val selectedSnapshot = uiState.selectedOrderDetail?.takeIf { it.orderId == orderId }
        val activeSnapshot = uiState.feed?.activeOrders?.firstOrNull { it.orgCode == orgCode && it.orderId == orderId }
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            // With no network, the change is checked by offlineCompletionBlock and then queued. A
            // non-null result is the reason it was refused.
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
                        uiState = uiState.copy(error = message, busy = false, isOnline = false)
                    }
                    return@execute
                }
                saveStatusForOfflineSync(ownerId, token, baseUrl, orgCode, orderId, nextStatus)
                return@execute
            }
            // The last position stored in rider_state is sent with the status. Missing or
            // unparsable values are sent as null.
            val locationPrefs = getSharedPreferences("rider_state", MODE_PRIVATE)
            val riderLat = locationPrefs.getString("last_lat", null)?.toDoubleOrNull()
            val riderLng = locationPrefs.getString("last_lng", null)?.toDoubleOrNull()
            runCatching {
                apiFor(baseUrl).updateOrderStatus(
                    token = token,
                    orgCode = orgCode,
                    orderId = orderId,
                    status = nextStatus,
                    lat = riderLat,
                    lng = riderLng,
                )
            }.onSuccess {
                onStatusUpdatedOnline(token, orgCode, orderId, nextStatus)
            }.onFailure { err ->
                if (err.isRetryableNetworkFailure()) {
                    offlineCompletionBlock(
                        ownerId = ownerId,
                        baseUrl = baseUrl,
                        orgCode = orgCode,
                        orderId = orderId,
                        nextStatus = nextStatus,
                        snapshot = selectedSnapshot,
                        activeOrder = activeSnapshot,
                    )?.let { message ->
                        runOnUiThread { uiState = uiState.copy(error = message, busy = false) }
                        // Leaves only the onFailure block. The job ends without queuing the
                        // change.
                        return@onFailure
                    }
                    saveStatusForOfflineSync(ownerId, token, baseUrl, orgCode, orderId, nextStatus)
                } else {
                    runOnUiThread {
                        uiState = uiState.copy(
                            error = err.message ?: "Could not update delivery status.",
                            busy = false,
                        )
                    }
                }
            }
        }
    }

    private fun onStatusUpdatedOnline(token: String, orgCode: String, orderId: String, status: String) {
        runOnUiThread {
            // Switched to the main thread, where the notice and follow-up refreshes are issued.
            uiState = uiState.copy(notice = "Updated status to ${statusLabel(status)}.", busy = false)
            // A delivered order ends location sharing and skips the detail reload, since the order
            // is finished.
            if (status == "delivered") RiderLocationService.stopSharing(this)
            refreshAll()
            if (status != "delivered") loadOrderDetail(orgCode, orderId)
            if (uiState.overlayEnabled) {
                // Built from the feed as it was before refreshAll's results arrive, with the new
                // status patched in. It is null if the order is not in the feed.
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
        // Only completion is gated. Every other status may be queued offline without checks.
        if (nextStatus != "delivered") return null
        // The order's detail must be loaded, because the checks below read its status, OTP and COD
        // fields.
        if (snapshot == null) return "Refresh this order before completing delivery while offline."
        // The rider's queued entries for this order on this server. A read failure refuses the
        // change rather than risk ignoring queued entries.
        val query = runCatching {
            offlineQueue.readAll().filter {
                it.ownerId == ownerId && it.baseUrl == baseUrl && it.orgCode == orgCode && it.orderId == orderId
            }
        }
        query.exceptionOrNull()?.let { failure ->
            return failure.message ?: "Saved delivery updates could not be read safely."
        }
        val pending = query.getOrThrow()
        if (pending.any { it.failedMessage != null }) {
            return "Resolve the rejected saved trip updates before completing delivery offline."
        }
        // A queued Out for Delivery entry means the server has not yet seen that step, and any
        // customer OTP it requires must be verified online.
        if (pending.any { it.status == "out_for_delivery" }) {
            return "Wait for the Out for Delivery update to sync before completing delivery. A required customer OTP must be verified online."
        }
        // The loaded detail must already show Out for Delivery, either from the server or from a
        // synced entry.
        if (snapshot.deliveryStatus != "out_for_delivery") {
            return "Sync the Out for Delivery status before completing delivery while offline."
        }
        if (snapshot.otpRequired && !snapshot.otpVerified) {
            return "Verify the customer delivery OTP online before completing delivery."
        }
        // The feed row's payment choice takes precedence over the detail's. Cash on delivery needs
        // collection recorded before offline completion.
        val paymentChoice = activeOrder?.paymentChoice ?: snapshot.paymentChoice
        if (paymentChoice == "cod" && !snapshot.codReported) {
            return "Record COD collection online before completing delivery."
        }
        return null
    }

    private fun saveStatusForOfflineSync(ownerId: String, token: String, baseUrl: String, orgCode: String, orderId: String, status: String) {
        // Runs on the worker thread. The UI is updated only after the entry is stored.
        runCatching { offlineQueue.enqueue(ownerId, baseUrl, orgCode, orderId, status) }
            .onSuccess {
                runOnUiThread {
                    // If the rider signed out or switched accounts meanwhile, only the queue
                    // counts are refreshed and the current screen is left alone.
                    if (uiState.sessionToken != token) {
                        refreshOfflineQueueUi()
                        return@runOnUiThread
                    }
                    // Patches the queued status into the current feed and detail so the screen
                    // shows it before any sync happens.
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
                        busy = false,
                        isOnline = RiderPlatform.isNetworkConnected(this),
                        notice = "${statusLabel(status)} saved securely on this device; it will sync when connected.",
                        error = null,
                    )
                    // Matches the online path. A delivered order stops location sharing even
                    // though it is only queued.
                    if (status == "delivered") RiderLocationService.stopSharing(this)
                    if (uiState.overlayEnabled) {
                        // The overlay gets the locally patched order and the base URL captured
                        // when the change was made.
                        val overlayOrder = locallyUpdatedFeed?.activeOrders?.firstOrNull { it.orgCode == orgCode && it.orderId == orderId }
                        RiderLocationService.showOverlayForSession(this, token, baseUrl, overlayOrder)
                    }
                    refreshOfflineQueueUi()
                }
            }
            .onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(
                        busy = false,
                        error = err.message ?: "Could not save the delivery update securely.",
                    )
                    // The counts are refreshed even on failure so the badges match what is
                    // actually stored.
                    refreshOfflineQueueUi()
                }
            }
    }


    private fun flushQueuedStatusUpdates() {
        // Needs a session and a loaded rider id. Without them it returns without doing anything.
        val token = uiState.sessionToken ?: return
        val ownerId = uiState.feed?.rider?.id?.takeIf(String::isNotBlank) ?: return
        val baseUrl = uiState.baseUrl.trimEnd('/')
        // When offline, the badges are refreshed and nothing is sent.
        if (!RiderPlatform.isNetworkConnected(this)) {
            uiState = uiState.copy(isOnline = false)
            refreshOfflineQueueUi()
            return
        }
        if (!queueSyncRunning.compareAndSet(false, true)) return
        // The syncing state is shown immediately. The worker's result later replaces it.
        uiState = uiState.copy(syncingStatusQueue = true, offlineQueueError = null)
        // Shown before the worker starts, so its own result can't be overwritten by this.
        refreshOfflineQueueUi(syncing = true)
        io.execute {
            var syncedDeliveryUpdate = false
            var synced = 0
            var retryNeeded = false
            var readError: String? = null
            var syncError: String? = null
            try {
                try {
                    // Entries are sent in the order readAll returns them. The worker is
                    // single-threaded, so no other queue job interleaves with this loop.
                    val commands = offlineQueue.readAll()
                    // A rejected update blocks the rest of its chain.
                    val blockedChainKeys = commands.filter { it.failedMessage != null }.map(QueuedRiderStatus::chainKey).toMutableSet()
                    for (command in commands) {
                        // Stops if the session or rider changed during the run. Remaining entries
                        // stay queued for the rider they belong to.
                        if (uiState.sessionToken != token || uiState.feed?.rider?.id != ownerId) break
                        // Skips entries of other riders or servers, rejected entries, and any
                        // entry whose chain is blocked.
                        if (command.ownerId != ownerId || command.baseUrl != baseUrl || command.failedMessage != null || command.chainKey in blockedChainKeys) continue
                        // Connectivity is checked again before each send, so a drop partway
                        // through stops the loop early.
                        if (!RiderPlatform.isNetworkConnected(this)) {
                            retryNeeded = true
                            break
                        }
                        try {
                            // Queued replays send no coordinates. The entry is removed only after
                            // the server accepts it.
                            apiFor(baseUrl).updateOrderStatus(token, command.orgCode, command.orderId, command.status)
                            offlineQueue.remove(command.id)
                            synced += 1
                            if (command.status == "delivered") syncedDeliveryUpdate = true
                        } catch (error: Exception) {
                            // Transient failures stop the loop and keep the entry and the ones
                            // after it for a later flush.
                            if (error.isRetryableNetworkFailure()) {
                                retryNeeded = true
                                break
                            }
                            // A 401 keeps the entry and tells the rider to sign in again with the
                            // same account.
                            if (error is RiderApiException && error.statusCode == 401) {
                                syncError = "Sign in again with the same rider account to sync saved delivery updates. They remain on this device."
                                retryNeeded = true
                                break
                            }
                            // Any other server error rejects the entry. Its chain is blocked for
                            // the rest of this run, and on later runs because of the failed
                            // message.
                            offlineQueue.markFailed(
                                command.id,
                                "${statusLabel(command.status)} was rejected by the server. Refresh the order before continuing."
                            )
                            blockedChainKeys += command.chainKey
                        }
                    }
                } catch (error: Exception) {
                    // A failure to read the queue at all is shown as the queue error, not as a
                    // screen error.
                    readError = error.message ?: "Saved delivery updates could not be read safely."
                }
            } finally {
                // Cleared before the UI update is posted. The silent refresh posted below leads
                // fetchFeed to call flush again, and that call must be able to start.
                queueSyncRunning.set(false)
                val currentlyOnline = RiderPlatform.isNetworkConnected(this)
                runOnUiThread {
                    uiState = uiState.copy(
                        syncingStatusQueue = false,
                        offlineQueueError = readError,
                        error = syncError ?: uiState.error,
                        isOnline = currentlyOnline
                    )
                    if (syncedDeliveryUpdate) RiderLocationService.stopSharing(this)
                    if (synced > 0) {
                        // For example, synced = 1 gives "1 saved delivery update synced." and
                        // synced = 3 gives "3 saved delivery updates synced."
                        uiState = uiState.copy(notice = "$synced saved delivery update${if (synced == 1) "" else "s"} synced.")
                        refreshFeed(silent = true)
                    } else if (!currentlyOnline || retryNeeded) {
                        uiState = uiState.copy(isOnline = currentlyOnline)
                    }
                    refreshOfflineQueueUi()
                }
            }
        }
    }

    fun discardFailedStatusUpdates() {
        // Needs the feed's rider id. The discard job runs on the worker, so it waits for any flush
        // already running there.
        val ownerId = uiState.feed?.rider?.id ?: return
        val baseUrl = uiState.baseUrl
        io.execute {
            runCatching { offlineQueue.discardFailedChains(ownerId, baseUrl) }.onSuccess { discarded ->
                runOnUiThread {
                    // discarded is the count returned by the queue. Reloading afterwards shows the
                    // server's status for the affected orders.
                    uiState = uiState.copy(notice = "$discarded rejected update${if (discarded == 1) "" else "s"} removed. Refreshing delivery status.")
                    refreshOfflineQueueUi()
                    refreshAll()
                }
            }.onFailure {
                runOnUiThread { uiState = uiState.copy(offlineQueueError = it.message ?: "Could not update the saved queue.") }
            }
        }
    }

    private fun refreshOfflineQueueUi(syncing: Boolean? = null) {
        // The read happens on the calling thread, which may be main or worker. Only the state
        // update is posted to the main thread.
        val commands = runCatching { offlineQueue.readAll() }
        mainHandler.post {
            commands.onSuccess { all ->
                // Only the current rider's updates for the current server are counted; the stored
                // rider id is used while the feed has not loaded.
                val ownerId = uiState.feed?.rider?.id ?: vault.readRiderId()
                val currentBaseUrl = uiState.baseUrl.trimEnd('/')
                // Example: this rider's queue has chain A with one rejected and one waiting entry,
                // and chain B with two waiting. That gives pending 2 and failed 1. Entries of
                // other riders or servers count as otherSaved.
                val currentRiderQueue = if (ownerId.isNullOrBlank()) emptyList() else all.filter {
                    it.ownerId == ownerId && it.baseUrl == currentBaseUrl
                }
                val blocked = currentRiderQueue.filter { it.failedMessage != null }.map(QueuedRiderStatus::chainKey).toSet()
                uiState = uiState.copy(
                    pendingStatusCount = currentRiderQueue.count { it.failedMessage == null && it.chainKey !in blocked },
                    failedStatusCount = currentRiderQueue.count { it.failedMessage != null },
                    otherSavedStatusCount = all.size - currentRiderQueue.size,
                    syncingStatusQueue = syncing ?: uiState.syncingStatusQueue,
                    offlineQueueError = null,
                    failedStatusMessage = currentRiderQueue.firstOrNull { it.failedMessage != null }?.failedMessage
                )
            }
            commands.onFailure {
                uiState = uiState.copy(
                    syncingStatusQueue = false,
                    offlineQueueError = it.message ?: "Saved delivery updates could not be read safely."
                )
            }
        }
    }

    /**
     * Walks the exception and its causes. An IOException wrapped in another exception counts.
     * Status 503, 408, 425 and 429 count. A 404 or 401 does not.
     */
    private fun Throwable.isRetryableNetworkFailure(): Boolean = generateSequence(this) { it.cause }.any { error ->
        when (error) {
            is IOException -> true
            is RiderApiException -> error.statusCode in 500..599 || error.statusCode in setOf(408, 425, 429)
            else -> false
        }
    }

    fun verifyCustomerOtp(orgCode: String, orderId: String, otp: String) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            runCatching {
                apiFor().verifyOrderOtp(token, orgCode, orderId, otp)
            }.onSuccess {
                runOnUiThread {
                    uiState = uiState.copy(
                        busy = false,
                        notice = "Customer delivery OTP verified."
                    )
                    // The reload brings the updated OTP flags, which offlineCompletionBlock checks
                    // before allowing offline completion.
                    loadOrderDetail(orgCode, orderId)
                }
            }.onFailure { error ->
                runOnUiThread {
                    uiState = uiState.copy(
                        busy = false,
                        error = error.message ?: "OTP verification failed."
                    )
                }
            }
        }
    }


    fun saveOrderProof(
        orgCode: String,
        orderId: String,
        recipientName: String?,
        signatureStrokes: List<List<RiderSignaturePoint>>,
        onSaved: () -> Unit
    ) {
        val token = uiState.sessionToken ?: return
        // Signatures are only sent online. When offline, the rider gets an error and nothing is
        // stored.
        if (!RiderPlatform.isNetworkConnected(this)) {
            uiState = uiState.copy(
                isOnline = false,
                error = "Recipient signatures need an internet connection and are never saved offline."
            )
            return
        }
        val baseUrl = uiState.baseUrl.trimEnd('/')
        val pendingKey = "$baseUrl|$orgCode|$orderId"
        // Retries for the same order reuse one idempotency key until the proof is saved.
        val idempotencyKey = pendingProofKeys.computeIfAbsent(pendingKey) { UUID.randomUUID().toString() }
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            runCatching {
                apiFor(baseUrl).saveDeliveryProof(
                    token,
                    orgCode,
                    orderId,
                    idempotencyKey,
                    recipientName,
                    signatureStrokes
                )
            }.onSuccess { result ->
                val summary = RiderDeliveryProofSummary(
                    recipientName?.trim()?.takeIf { it.isNotEmpty() },
                    result.optString("capturedAt")
                )
                runOnUiThread {
                    // The two-argument remove deletes the entry only if it still holds this key.
                    pendingProofKeys.remove(pendingKey, idempotencyKey)
                    val detail = uiState.selectedOrderDetail
                    // The proof summary is attached only when the open detail is the same order.
                    // Otherwise the detail is kept as it was.
                    uiState = uiState.copy(
                        selectedOrderDetail = detail?.takeIf { it.orderId == orderId }
                            ?.copy(deliveryProof = summary) ?: detail,
                        busy = false,
                        notice = "Recipient signature saved for order #" +
                            (detail?.takeIf { it.orderId == orderId }?.orderNo ?: orderId.take(8)) + ".",
                        error = null
                    )
                    onSaved()
                }
            }.onFailure { err ->
                runOnUiThread {
                    // The pending key stays stored, so retrying the same order sends the same
                    // idempotency key.
                    uiState = uiState.copy(
                        busy = false,
                        isOnline = RiderPlatform.isNetworkConnected(this),
                        error = err.message
                            ?: "Could not save recipient signature. Retry while this signature is still open."
                    )
                }
            }
        }
    }

    fun reportCodCollected(orgCode: String, orderId: String, majorText: String, reason: String) {
        val token = uiState.sessionToken ?: return
        // Without a loaded detail, the currency defaults to INR.
        val currency = uiState.selectedOrderDetail?.currency ?: "INR"
        // Converts the entered major-unit amount into minor units of the order currency.
        val minor = runCatching {
            val fractionDigits = Currency.getInstance(currency).defaultFractionDigits.coerceAtLeast(0)
            // With two fraction digits, "125.5" becomes 12550. "1.234" becomes 123.4, which
            // longValueExact rejects, so the rider sees the invalid-amount error. Negative
            // fraction-digit values are raised to 0.
            BigDecimal(majorText.trim()).movePointRight(fractionDigits).longValueExact()
        }.getOrElse {
            uiState = uiState.copy(error = "Enter a valid cash amount collected.")
            return
        }
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            runCatching {
                apiFor().reportOrderCod(token, orgCode, orderId, minor, reason)
            }.onSuccess {
                runOnUiThread {
                    uiState = uiState.copy(busy = false, notice = "COD cash collection recorded.")
                    refreshWallet()
                    loadOrderDetail(orgCode, orderId)
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(busy = false, error = err.message ?: "Could not record COD.")
                }
            }
        }
    }

    fun saveBankAndUpi(orgCode: String, holder: String, accountNumber: String, ifsc: String, upiVpa: String) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            runCatching {
                // Blank fields are sent as null. The returned summary replaces the wallet shown on
                // screen.
                apiFor().saveBankAndUpi(
                    token,
                    orgCode,
                    holder,
                    accountNumber.ifBlank { null },
                    ifsc.ifBlank { null },
                    upiVpa.ifBlank { null }
                )
            }.onSuccess { summary ->
                runOnUiThread {
                    uiState = uiState.copy(
                        wallet = summary,
                        busy = false,
                        notice = "Encrypted Bank & UPI details saved across linked stores."
                    )
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(
                        busy = false,
                        error = err.message ?: "Could not save bank/UPI details."
                    )
                }
            }
        }
    }

    fun updateProfile(name: String, vehicleType: String, vehicleNumber: String) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            runCatching {
                apiFor().updateProfile(token, name, vehicleType, vehicleNumber)
            }.onSuccess {
                runOnUiThread {
                    uiState = uiState.copy(busy = false, notice = "Rider profile & vehicle saved.")
                    // The feed is reloaded so it carries the updated rider profile.
                    refreshFeed(false)
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(busy = false, error = err.message ?: "Could not save profile.")
                }
            }
        }
    }

    fun toggleLocationSharing(enable: Boolean) {
        val token = uiState.sessionToken ?: return
        if (enable) {
            // Sharing is tied to the first active order when there is one. Otherwise both ids are
            // null.
            val activeOrder = uiState.feed?.activeOrders?.firstOrNull()
            RiderLocationService.startGlobalSharing(
                this,
                token,
                uiState.baseUrl,
                activeOrder?.orgCode,
                activeOrder?.orderId
            )
            uiState = uiState.copy(locationEnabled = true, notice = "Live GPS location sharing started.")
            // The service writes rider_state separately, so its flags and last fix are read again
            // after 1.5 seconds.
            mainHandler.postDelayed({ refreshTelemetryState() }, 1500L)
        } else {
            // The flag is set locally right away without waiting for the service.
            RiderLocationService.stopSharing(this)
            uiState = uiState.copy(
                locationEnabled = false,
                notice = "Live GPS sharing stopped."
            )
        }
    }

    fun syncLastLocationNow() {
        val token = uiState.sessionToken ?: return
        // Either fine or coarse permission is enough to read a last-known fix.
        val hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            uiState = uiState.copy(error = "Allow location permission first.")
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // First last-known fix from GPS, then from the network provider.
        val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstNotNullOfOrNull { provider -> runCatching { lm.getLastKnownLocation(provider) }.getOrNull() }
        if (location == null) {
            // With no cached fix, live sharing is started instead of sending a single point.
            toggleLocationSharing(true)
            return
        }
        // Calls the private overload below on the worker thread with the fix found here.
        io.execute { syncLastLocationNow(token, location) }
    }

    /**
     * Sends one fix to the server and records it in rider_state only if the server accepted it.
     */
    private fun syncLastLocationNow(
        token: String,
        loc: Location,
    ) {
        runCatching {
            apiFor().pushGlobalLocation(
                token,
                loc.latitude,
                loc.longitude,
                accuracyM = loc.accuracy.toDouble(),
            )
        }.onSuccess {
            // US locale keeps a dot as the decimal separator. For example, 12.345678 is stored as
            // "12.34568", and an accuracy of 8.7 becomes "8m".
            getSharedPreferences("rider_state", MODE_PRIVATE)
                .edit()
                .putString("last_lat", String.format(Locale.US, "%.5f", loc.latitude))
                .putString("last_lng", String.format(Locale.US, "%.5f", loc.longitude))
                .putString("last_acc", "${loc.accuracy.toInt()}m")
                .apply()
            // The telemetry is read first, so the notice shows the values just written.
            runOnUiThread {
                refreshTelemetryState()
                uiState =
                    uiState.copy(
                        notice = "Synced GPS (${uiState.lastLat}, ${uiState.lastLng}).",
                    )
            }
        }.onFailure { e ->
            runOnUiThread {
                uiState = uiState.copy(error = e.message ?: "GPS sync failed.")
            }
        }
    }

    fun toggleOverlayWidget(
        enable: Boolean,
        order: RiderPoolOrder?,
    ) {
        val token = uiState.sessionToken ?: return
        if (enable) {
            // The overlay is shown for the current session with the order passed in, which may be
            // null.
            RiderLocationService.showOverlayForSession(this, token, uiState.baseUrl, order)
            uiState =
                uiState.copy(
                    overlayEnabled = true,
                    notice = "Floating trip card enabled over other apps.",
                )
        } else {
            RiderLocationService.hideOverlay(this)
            uiState =
                uiState.copy(
                    overlayEnabled = false,
                    notice = "Floating trip card hidden.",
                )
        }
    }

    fun joinStore(
        orgCode: String,
        pin: String,
    ) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            // On success, refreshAll reloads the feed so orders from the newly linked store can
            // appear.
            runCatching { apiFor().joinStore(token, orgCode, pin) }
                .onSuccess {
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                busy = false,
                                notice = "Linked store '$orgCode' to your rider account.",
                            )
                        refreshAll()
                    }
                }.onFailure { e ->
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                busy = false,
                                error = e.message ?: "Could not join store.",
                            )
                    }
                }
        }
    }

    fun updatePin(pin: String) {
        val token = uiState.sessionToken ?: return
        // Uses the same busy flag as joinStore, so a PIN update and a store join show the same busy
        // state.
        uiState = uiState.copy(busy = true, notice = null, error = null)
        io.execute {
            // The PIN is sent on the worker thread. Nothing is reloaded afterwards, since no shown
            // data depends on it.
            runCatching { apiFor().setPin(token, pin) }
                .onSuccess {
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                busy = false,
                                notice = "Rider PIN updated.",
                            )
                    }
                }.onFailure { e ->
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                busy = false,
                                error = e.message ?: "Could not update PIN.",
                            )
                    }
                }
        }
    }

    fun loadDeviceSessions() {
        val token = uiState.sessionToken ?: return
        // Ignores repeat calls while a load is in flight.
        if (uiState.deviceSessionsLoading) return
        uiState =
            uiState.copy(
                deviceSessionsLoading = true,
                error = null,
            )
        io.execute {
            runCatching { apiFor().listDeviceSessions(token) }
                .onSuccess { list ->
                    runOnUiThread {
                        // The result is dropped if the rider signed out or changed account since
                        // the request started.
                        if (uiState.sessionToken != token) return@runOnUiThread
                        uiState =
                            uiState.copy(
                                deviceSessions = list,
                                deviceSessionsLoaded = true,
                                deviceSessionsLoading = false,
                            )
                    }
                }.onFailure { e ->
                    runOnUiThread {
                        if (uiState.sessionToken != token) return@runOnUiThread
                        uiState =
                            uiState.copy(
                                deviceSessionsLoading = false,
                                error = e.message ?: "Could not load signed-in devices.",
                            )
                    }
                }
        }
    }

    fun revokeDeviceSession(sessionId: String) {
        val token = uiState.sessionToken ?: return
        // Only one revoke can run at a time, and blank ids are ignored.
        if (sessionId.isBlank() || uiState.revokingDeviceSession != null) return
        uiState =
            uiState.copy(
                revokingDeviceSession = sessionId,
                notice = null,
                error = null,
            )
        io.execute {
            runCatching {
                // The list is fetched again only if the revoke succeeded. A revoke failure skips
                // the list request and goes to onFailure.
                apiFor().revokeDeviceSession(token, sessionId)
                apiFor().listDeviceSessions(token)
            }.onSuccess { list ->
                runOnUiThread {
                    if (uiState.sessionToken != token) return@runOnUiThread
                    uiState =
                        uiState.copy(
                            deviceSessions = list,
                            deviceSessionsLoaded = true,
                            revokingDeviceSession = null,
                            notice = "The selected rider device has been signed out.",
                        )
                }
            }.onFailure { e ->
                runOnUiThread {
                    if (uiState.sessionToken != token) return@runOnUiThread
                    uiState =
                        uiState.copy(
                            revokingDeviceSession = null,
                            error = e.message ?: "Could not revoke that device.",
                        )
                }
            }
        }
    }

    fun signOut() {
        // The token and install id are captured before the vault is cleared, because the server
        // calls below still need them.
        val token = uiState.sessionToken
        val installId = vault.installationId()
        RiderLocationService.stopSharing(this)
        vault.clear()
        // The local sign-out happens immediately, keeping only the server and the online flag.
        uiState = SharedRiderUiState(baseUrl = uiState.baseUrl, isOnline = RiderPlatform.isNetworkConnected(this))
        if (token != null) {
            io.execute {
                // Each call is wrapped on its own, so a failed push unregistration does not stop
                // the server sign-out. apiFor reads the base URL that was kept above.
                runCatching { apiFor().unregisterPushToken(token, installId) }
                runCatching { apiFor().signOut(token) }
            }
        }
    }

    private fun applyOfferIntent(
        source: Intent?,
        refresh: Boolean,
    ) {
        // The org code is trimmed and lowercased, so " ABC " becomes "abc". A blank org or order
        // id means the intent carries no offer.
        val orgCode =
            source?.getStringExtra(EXTRA_OFFER_ORG_CODE)?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val orderId = source?.getStringExtra(EXTRA_OFFER_ORDER_ID)?.trim().orEmpty()
        if (orgCode.isBlank() || orderId.isBlank()) return
        knownAvailableIds.add("$orgCode:$orderId")
        uiState =
            uiState.copy(
                selectedOrgCode = orgCode,
                activeTab = 0,
            )
        // Removing the extras keeps the same intent from applying the offer again later.
        source?.removeExtra(EXTRA_OFFER_ORG_CODE)
        source?.removeExtra(EXTRA_OFFER_ORDER_ID)
        if (refresh && uiState.sessionToken != null) {
            refreshFeed(silent = false)
        }
    }

    fun openLegacyLinkScreen() {
        startActivity(
            Intent(
                this,
                MainActivity::class.java,
            ),
        )
    }

    fun openTripInDetail(riderShareToken: String?) {
        if (riderShareToken.isNullOrBlank()) return
        // The share token is URL-encoded and placed under /rider/ on the current server.
        // MainActivity handles that path.
        val supportUrl = "${uiState.baseUrl}/rider/${Uri.encode(riderShareToken)}"
        startActivity(
            Intent(
                this,
                MainActivity::class.java,
            ).apply {
                data = Uri.parse(supportUrl)
            },
        )
    }

    fun openMaps(
        lat: Double?,
        lng: Double?,
        label: String?,
    ) {
        // Tried in order until one of them can be opened.
        val target =
            if (lat != null && lng != null) {
                // With coordinates, tries a navigation scheme, then a geo: URI, then a web URL.
                // Without them, the same three are tried with the encoded label.
                listOf(
                    "google.navigation:q=$lat,$lng&mode=d",
                    "geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})",
                    "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=driving",
                )
            } else {
                listOf(
                    "google.navigation:q=${Uri.encode(label)}&mode=d",
                    "geo:0,0?q=${Uri.encode(label)}",
                    "https://www.google.com/maps/search/?api=1&query=${Uri.encode(label)}",
                )
            }
        for (candidate in target) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(candidate))
            // startActivity throws when no app handles a URI. That failure moves on to the next
            // candidate, and the first one to start wins.
            if (runCatching { startActivity(intent) }.isSuccess) return
        }
    }

    fun callNumber(phone: String?) {
        val value = phone?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            // ACTION_DIAL only opens the dialer with the number filled in. A failure to start it
            // is ignored.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(value)}")))
        }
    }

    fun openWhatsApp(
        phone: String?,
        text: String?,
    ) {
        // Only digits are kept, so "+12 345 678" becomes "12345678". Fewer than seven digits opens
        // nothing.
        val digits = phone?.filter(Char::isDigit).orEmpty()
        if (digits.length < 7) return
        val url = "https://wa.me/$digits?text=${Uri.encode(text)}"
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * uiState is read once per composition. No token shows the sign-in screen. Otherwise the
     * signed-in screen gets method references as callbacks. Location sync is passed as a lambda
     * because syncLastLocationNow has two overloads.
     */
    @Composable
    private fun homeContent() {
        val state = uiState
        if (state.sessionToken == null) {
            HomeSignInScreen(state, ::requestOtp, ::verifyOtp, ::signInPin, ::signUpRider)
        } else {
            HomeSignedInScreen(
                state = state,
                onSelectTab = ::selectTab,
                onToggleDuty = ::toggleDuty,
                onDiscardFailedUpdates = ::discardFailedStatusUpdates,
                onSelectScope = ::applyScope,
                onClaimOrder = ::claimOrder,
                onSelectActiveOrder = ::selectActiveOrder,
                onAdvanceStatus = ::advanceOrderStatus,
                onVerifyCustomerOtp = ::verifyCustomerOtp,
                onSaveProof = ::saveOrderProof,
                onReportCod = ::reportCodCollected,
                onSaveBankAndUpi = ::saveBankAndUpi,
                onUpdateProfile = ::updateProfile,
                onUpdatePin = ::updatePin,
                onJoinStore = ::joinStore,
                onToggleLocation = ::toggleLocationSharing,
                onSyncLocation = { syncLastLocationNow() },
                onToggleOverlay = ::toggleOverlayWidget,
                onLoadDevices = ::loadDeviceSessions,
                onRevokeDevice = ::revokeDeviceSession,
                onOpenLinkScreen = ::openLegacyLinkScreen,
                onSignOut = ::signOut,
                onOpenTrip = ::openTripInDetail,
                onOpenMaps = ::openMaps,
                onCall = ::callNumber,
                onWhatsApp = ::openWhatsApp,
            )
        }
    }
}
