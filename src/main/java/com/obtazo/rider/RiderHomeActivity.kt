package com.obtazo.rider

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat

class RiderHomeActivity : ComponentActivity() {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var hasResumedOnce = false

    companion object {
        const val EXTRA_OFFER_ORDER_ID = "com.obtazo.rider.extra.OFFER_ORDER_ID"
        const val EXTRA_OFFER_ORG_CODE = "com.obtazo.rider.extra.OFFER_ORG_CODE"
    }

    private val vault by lazy { SharedRiderVault(this) }
    private val offlineQueue by lazy { RiderOfflineQueue(this) }
    private val io: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newFixedThreadPool(4)
    private val queueSyncRunning = java.util.concurrent.atomic.AtomicBoolean(false)
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var uiState by mutableStateOf(SharedRiderUiState())
    private val pendingProofKeys = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val knownAvailableIds: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Make sure the alert notification channel exists.
        RiderPlatform.ensureAlertChannel(this)
        // Deep links under /rider/ are handled by MainActivity.
        if (intent?.data?.path?.startsWith("/rider/") ?: false) {
            // Forward the link to MainActivity and return at once, so this instance never
            // registers the network callback or starts the update check.
            startActivity(Intent(this, MainActivity::class.java).apply { setData(getIntent().data) })
            finish()
            return
        }
        // Default server used when none has been saved.
        val savedBaseUrl = vault.readBaseUrl("https://pos.example")
        val savedToken = vault.readToken()
        // Loading is true only with a saved token, because refreshAll runs only in that case.
        uiState = uiState.copy(
            baseUrl = savedBaseUrl,
            sessionToken = savedToken,
            loading = savedToken != null,
            isOnline = RiderPlatform.isNetworkConnected(this),
            locationSharingActive = RiderLocationService.isSharingActive(this),
            overlayActive = RiderLocationService.isOverlayActive(this)
        )
        // These run before the token check, so the queue and telemetry show even when signed out.
        refreshOfflineQueueUi()
        refreshTelemetryState()
        if (savedToken != null) {
            applyOfferIntent(intent, false)
            refreshAll()
        }
        // Each callback hop moves to the UI thread, so the state write, queue flush and refresh
        // all happen on the main thread.
        networkCallback = RiderPlatform.registerNetworkCallback(this) {
            runOnUiThread {
                // This only ever sets isOnline to true; it never sets it back to false.
                uiState = uiState.copy(isOnline = true)
                flushQueuedStatusUpdates()
                if (uiState.sessionToken != null) refreshAll()
            }
        }
        // Check once in the background for an app update.
        io.execute {
            // Uses the base URL read at creation, so a server changed later in this session isn't
            // used here. A null result leaves the state unchanged.
            val info = RiderPlatform.checkForUpdate(savedBaseUrl)
            if (info != null) {
                runOnUiThread { uiState = uiState.copy(updateInfo = info) }
            }
        }
        setContent {
            val colorScheme = lightColorScheme(
                primary = Color(0xFF137C62),
                onPrimary = Color.White,
                secondary = Color(0xFFCE7B42),
                background = Color(0xFFF4F7F4),
                onBackground = Color(0xFF18332C),
                surface = Color.White,
                onSurface = Color(0xFF18332C)
            )
            MaterialTheme(colorScheme = colorScheme) {
                homeContent()
            }
        }
    }

}
