/*
 * Runs a foreground service that receives GPS and network fixes on the main looper, stores every
 * fix in the "rider_state" preferences, and passes the ones that clear the distance and time gate
 * to a single worker thread, which posts them to one of two backends picked from the start intent.
 * Callers go through the companion: start and startGlobalSharing check permission and launch the
 * service, and stopSharing ends it. KEY_RUNNING in the same preferences is written by both the
 * companion and the service, and isSharingActive reports it. The companion also holds one static
 * overlay TextView, which showCard adds or updates and hideOverlay removes, mirrored by
 * KEY_OVERLAY.
 */
package com.obtazo.rider

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends the rider's position while sharing is on: a fix goes out after MIN_MOVE_M of movement or
 * REFRESH_MS since the last sent one. The companion also owns the floating trip card.
 */
class RiderLocationService : Service(), LocationListener {
    // One worker thread, so sends leave in fix order and never on the main thread.
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Non-null once updates are registered, so listenForFixes registers only once however many
     * times the service is started.
     */
    private var locationManager: LocationManager? = null
    /**
     * The current upload target, built by senderFor from the latest start intent and replaced on
     * each new start.
     */
    private var send: ((Location) -> Boolean)? = null
    /**
     * Volatile because the worker thread clears it after a failed send while the main thread reads
     * and sets it.
     */
    @Volatile private var lastSent: Location? = null
    /**
     * An elapsedRealtime timestamp of the last fix handed to the worker; it is only read and
     * written on the main thread.
     */
    private var lastSentAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first: a service started with startForegroundService must call it
        // even when it stops straight away.
        val foreground = runCatching { startInForeground() }.isSuccess
        // Null if the intent was null or lacked the extras that senderFor needs.
        val sender = intent?.let(::senderFor)
        if (!foreground || sender == null || !hasLocationPermission(this)) {
            // Every start path that fails ends here, so the flag read by isSharingActive goes back
            // to false.
            stopSelfAndClear()
            return START_NOT_STICKY
        }
        // A new start (another token or order) replaces the target and sends its next fix at once.
        send = sender
        lastSent = null
        prefs(this).edit().putBoolean(KEY_RUNNING, true).apply()
        listenForFixes()
        // If the process is killed, the system redelivers this same intent, so senderFor rebuilds
        // the same target on restart.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        // Removing updates first stops new fixes from reaching a worker that is being shut down.
        runCatching { locationManager?.removeUpdates(this) }
        locationManager = null
        // shutdownNow drops queued sends that have not started yet, so fixes still waiting are
        // never uploaded after stop.
        io.shutdownNow()
        prefs(this).edit().putBoolean(KEY_RUNNING, false).apply()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        // Permission can be withdrawn while sharing runs; the service then ends itself.
        if (!hasLocationPermission(this)) {
            stopSelfAndClear()
            return
        }
        // Every fix is stored locally, even one the gate below holds back from the server.
        saveFix(location)
        val sender = send ?: return
        val previous = lastSent
        val now = SystemClock.elapsedRealtime()
        // The fix is skipped only when it is both close and recent. With the last sent fix 10 m
        // away and 12 s old it is skipped. At 10 m after 31 s it is sent, and at 30 m after 2 s it
        // is sent too.
        if (previous != null && previous.distanceTo(location) < MIN_MOVE_M && now - lastSentAt < REFRESH_MS) return
        // Set before the send runs, so fixes arriving meanwhile are gated against this one.
        lastSent = location
        lastSentAt = now
        io.execute {
            // A failed send is dropped; clearing lastSent lets the next fix try again at once.
            if (!sender(location) && lastSent === location) lastSent = null
        }
    }

    // Below API 30 these are abstract in LocationListener, so they must exist for older devices.
    @Deprecated("Only called below API 29.")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    /**
     * A link token takes precedence over a session token when both extras are present.
     */
    private fun senderFor(intent: Intent): ((Location) -> Boolean)? {
        intent.getStringExtra(EXTRA_LINK_TOKEN)?.let { token ->
            val api = RiderApi(SharedRiderVault(this).readBaseUrl(DEFAULT_BASE_URL))
            return { fix ->
                runCatching {
                    // Success here is the call's own Boolean result, and an exception counts as
                    // false.
                    api.sendLocation(token, fix.latitude, fix.longitude, fix.headingDeg(), fix.speedKmh(), fix.accuracyM())
                }.getOrDefault(false)
            }
        }
        val token = intent.getStringExtra(EXTRA_SESSION_TOKEN) ?: return null
        // The session path has no fallback: without a base_url extra, senderFor returns null and
        // the service stops.
        val api = SharedRiderApi(intent.getStringExtra(EXTRA_BASE_URL) ?: return null)
        // Blank values count as absent, and the order path needs both an org code and an order id.
        val orgCode = intent.getStringExtra(EXTRA_ORG_CODE)?.takeIf { it.isNotBlank() }
        val orderId = intent.getStringExtra(EXTRA_ORDER_ID)?.takeIf { it.isNotBlank() }
        return { fix ->
            runCatching {
                // With an active order the fix goes with that order; the status is left as it is.
                if (orgCode != null && orderId != null) {
                    api.updateOrderStatus(
                        token, orgCode, orderId, lat = fix.latitude, lng = fix.longitude,
                        headingDeg = fix.headingDeg(), speedKmh = fix.speedKmh(), accuracyM = fix.accuracyM(),
                    )
                } else {
                    // With no order, or only part of one, the fix goes to the rider's general
                    // location endpoint.
                    api.pushGlobalLocation(token, fix.latitude, fix.longitude, fix.headingDeg(), fix.speedKmh(), fix.accuracyM())
                }
            }.isSuccess
        }
    }

    @SuppressLint("MissingPermission")
    private fun listenForFixes() {
        if (locationManager != null) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        locationManager = manager
        // A missing provider, or GPS with only coarse access, is skipped.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching { manager.requestLocationUpdates(provider, FIX_INTERVAL_MS, 0f, this, Looper.getMainLooper()) }
        }
    }

    // Same formats as the one-off sync on the home screen: "12.34568", "8m"; speed in km/h.
    private fun saveFix(fix: Location) {
        val edit = prefs(this).edit()
            .putString("last_lat", String.format(Locale.US, "%.5f", fix.latitude))
            .putString("last_lng", String.format(Locale.US, "%.5f", fix.longitude))
            .putString("last_acc", "${fix.accuracy.toInt()}m")
        val speed = fix.speedKmh()
        // A fix without speed removes the stored value, so a stale speed is never shown. For
        // example, 10 m/s is stored as "36.0".
        if (speed != null) edit.putString("last_speed", String.format(Locale.US, "%.1f", speed)) else edit.remove("last_speed")
        edit.apply()
    }

    private fun startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless, so this runs on every start.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Live location sharing", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Sharing live location")
            .setContentText("Your position is sent to the delivery server while sharing is on.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the location type is passed so that location access continues while in
            // the foreground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Clears the running flag before stopping; onDestroy clears it again.
     */
    private fun stopSelfAndClear() {
        prefs(this).edit().putBoolean(KEY_RUNNING, false).apply()
        stopSelf()
    }

    companion object {
        private const val EXTRA_LINK_TOKEN = "link_token"
        private const val EXTRA_SESSION_TOKEN = "session_token"
        private const val EXTRA_BASE_URL = "base_url"
        private const val EXTRA_ORG_CODE = "org_code"
        private const val EXTRA_ORDER_ID = "order_id"
        private const val KEY_RUNNING = "location_running"
        private const val KEY_OVERLAY = "overlay_enabled"
        private const val DEFAULT_BASE_URL = "https://delivery-service.example"
        private const val CHANNEL_ID = "rider_location_sharing"
        private const val NOTIFICATION_ID = 41
        private const val FIX_INTERVAL_MS = 5_000L
        private const val REFRESH_MS = 30_000L
        private const val MIN_MOVE_M = 25f

        /** The trip card, built on the application context and reused while shown. */
        @SuppressLint("StaticFieldLeak")
        private var overlayView: TextView? = null

        fun isSharingActive(context: Context): Boolean = prefs(context).getBoolean(KEY_RUNNING, false)

        fun isOverlayActive(context: Context): Boolean = prefs(context).getBoolean(KEY_OVERLAY, false)

        fun startSharing(context: Context, riderLinkToken: String) {
            start(context, Intent(context, RiderLocationService::class.java).putExtra(EXTRA_LINK_TOKEN, riderLinkToken))
        }

        fun startGlobalSharing(context: Context, sessionToken: String, baseUrl: String, orgCode: String?, orderId: String?) {
            start(
                context,
                Intent(context, RiderLocationService::class.java)
                    .putExtra(EXTRA_SESSION_TOKEN, sessionToken)
                    .putExtra(EXTRA_BASE_URL, baseUrl)
                    .putExtra(EXTRA_ORG_CODE, orgCode)
                    .putExtra(EXTRA_ORDER_ID, orderId)
            )
        }

        /** Ends sharing, and with it the trip card. */
        fun stopSharing(context: Context) {
            // The flag and the card are cleared here too, because the service may already have
            // stopped on its own.
            context.stopService(Intent(context, RiderLocationService::class.java))
            prefs(context).edit().putBoolean(KEY_RUNNING, false).apply()
            hideOverlay(context)
        }

        @Suppress("UNUSED_PARAMETER")
        fun showOverlay(context: Context, token: String, order: RiderDeliveryView) {
            // Uses the first non-blank of the address, customer name and shop name, or no
            // destination line at all.
            val where = firstFilled(order.address?.display(), order.customerName, order.shopName)
            showCard(context, cardText(order.orderNo, order.deliveryStatus, where))
        }

        @Suppress("UNUSED_PARAMETER")
        fun showOverlayForSession(context: Context, token: String, baseUrl: String, order: RiderPoolOrder?) {
            val text = order?.let {
                cardText(it.orderNo, it.deliveryStatus, firstFilled(it.dropAddress, it.dropArea, it.customerName, it.storeName))
            } ?: "No active delivery"
            showCard(context, text)
        }

        fun hideOverlay(context: Context) {
            val app = context.applicationContext
            // A failed removal is ignored. The reference and flag are still cleared so the next
            // showCard builds a new view.
            overlayView?.let { view -> runCatching { app.getSystemService(WindowManager::class.java)?.removeView(view) } }
            overlayView = null
            prefs(app).edit().putBoolean(KEY_OVERLAY, false).apply()
        }

        // Without permission the service is not started: on API 34+ it could not enter the
        // foreground, and stopping before that crashes the app.
        private fun start(context: Context, intent: Intent) {
            val granted = hasLocationPermission(context)
            // The flag is set before starting, so isSharingActive is true at once; it is rolled
            // back below if the start throws.
            prefs(context).edit().putBoolean(KEY_RUNNING, granted).apply()
            if (!granted) return
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure { prefs(context).edit().putBoolean(KEY_RUNNING, false).apply() }
        }

        private fun cardText(orderNo: String, status: String, where: String?): String =
            "Order $orderNo · ${statusLabel(status)}" + (where?.let { "\nTo: $it" } ?: "")

        /**
         * For example, ("  ", null, " Shop ") gives "Shop", and all-blank input gives null.
         */
        private fun firstFilled(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }?.trim()

        /** Shows the card, or updates its text when it is already shown. */
        private fun showCard(context: Context, text: String) {
            val app = context.applicationContext
            // Without overlay permission any existing card is removed and KEY_OVERLAY is set to
            // false.
            if (!Settings.canDrawOverlays(app)) {
                hideOverlay(app)
                return
            }
            overlayView?.let {
                it.text = text
                prefs(app).edit().putBoolean(KEY_OVERLAY, true).apply()
                return
            }
            // Ten density-independent pixels in raw pixels; at density 2.0 that is 20 px.
            val pad = (10 * app.resources.displayMetrics.density).toInt()
            val view = TextView(app).apply {
                this.text = text
                textSize = 13f
                setTextColor(Color.WHITE)
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    setColor(0xE618332C.toInt())
                    cornerRadius = pad.toFloat()
                }
            }
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
            // Touches pass through, so the card never blocks the app underneath.
            val flags = LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCHABLE
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT).apply {
                gravity = Gravity.TOP or Gravity.END
                x = pad
                // Offset from the top-right corner by one pad across and six pads down, for
                // example 20 px and 120 px at density 2.0.
                y = pad * 6
            }
            val added = runCatching { app.getSystemService(WindowManager::class.java)!!.addView(view, params) }.isSuccess
            // Kept only if addView succeeded, so a failed add leaves no reference for hideOverlay
            // to remove.
            overlayView = view.takeIf { added }
            prefs(app).edit().putBoolean(KEY_OVERLAY, added).apply()
        }

        private fun prefs(context: Context) = context.getSharedPreferences("rider_state", Context.MODE_PRIVATE)

        /** Either coarse or fine location is enough. */
        private fun hasLocationPermission(context: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
    }
}

private fun Location.headingDeg(): Double? = if (hasBearing()) bearing.toDouble() else null

/**
 * Location speed is in m/s, and multiplying by 3.6 converts it to km/h.
 */
private fun Location.speedKmh(): Double? = if (hasSpeed()) speed * 3.6 else null

private fun Location.accuracyM(): Double? = if (hasAccuracy()) accuracy.toDouble() else null
