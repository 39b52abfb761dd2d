package com.obtazo.rider

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.activity.ComponentActivity
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// This file shows part 8 of the RiderHomeActivity class: the actions that sync location,
// join a store, update the PIN, manage signed-in devices, sign out and open external apps.
// It uses these members declared in the other parts:
//   private val vault: SharedRiderVault
//   private var uiState: SharedRiderUiState
//   private fun refreshTelemetryState()
//   apiFor(...): SharedRiderApi, called here with its default argument
//   fun refreshAll()
//   private fun refreshFeed(silent: Boolean)
class RiderHomeActivity : ComponentActivity() {
    /**
     * One worker thread, so queued requests run one at a time in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val knownAvailableIds = ConcurrentHashMap.newKeySet<String>()

    private fun syncLastLocationNow(
        token: String,
        loc: Location,
    ) {
        // The request runs on the calling thread; only the state updates are moved to the UI
        // thread.
        runCatching {
            apiFor().pushGlobalLocation(
                token,
                loc.latitude,
                loc.longitude,
                accuracy = loc.accuracy.toDouble(),
            )
        }.onSuccess {
            // Locale.US keeps "." as the decimal mark on every device, e.g. 12.3456789 becomes
            // "12.34568"; accuracy is truncated, 8.9 becomes "8m".
            getSharedPreferences("rider_state", MODE_PRIVATE)
                .edit()
                .putString("last_lat", String.format(Locale.US, "%.5f", loc.latitude))
                .putString("last_lng", String.format(Locale.US, "%.5f", loc.longitude))
                .putString("last_acc", "${loc.accuracy.toInt()}m")
                .apply()
            runOnUiThread {
                // Called before the banner is built, so lastLat and lastLng come from the
                // refreshed state.
                refreshTelemetryState()
                uiState =
                    uiState.copy(
                        banner = "Synced GPS (${uiState.lastLat}, ${uiState.lastLng}).",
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
        // Without a session the overlay cannot be bound to one, so nothing happens.
        val s = uiState.sessionToken ?: return
        if (enable) {
            RiderLocationService.showOverlayForSession(this, s, uiState.baseUrl, order)
            uiState =
                uiState.copy(
                    showOverlay = true,
                    banner = "Floating trip card enabled over other apps.",
                )
        } else {
            RiderLocationService.hideOverlay(this)
            uiState =
                uiState.copy(
                    showOverlay = false,
                    banner = "Floating trip card hidden.",
                )
        }
    }

    fun joinStore(
        orgCode: String,
        pin: String,
    ) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(joinInFlight = true, banner = null, error = null)
        io.execute {
            runCatching { apiFor().joinStore(token, orgCode, pin) }
                .onSuccess {
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                joinInFlight = false,
                                banner = "Linked store '$orgCode' to your rider account.",
                            )
                        refreshAll()
                    }
                }.onFailure { e ->
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                joinInFlight = false,
                                error = e.message ?: "Could not join store.",
                            )
                    }
                }
        }
    }

    fun updatePin(pin: String) {
        val token = uiState.sessionToken ?: return
        // Shares joinInFlight with joinStore, so a PIN update and a store join show the same busy
        // state.
        uiState = uiState.copy(joinInFlight = true, banner = null, error = null)
        io.execute {
            runCatching { apiFor().setPin(token, pin) }
                .onSuccess {
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                joinInFlight = false,
                                banner = "Rider PIN updated.",
                            )
                    }
                }.onFailure { e ->
                    runOnUiThread {
                        uiState =
                            uiState.copy(
                                joinInFlight = false,
                                error = e.message ?: "Could not update PIN.",
                            )
                    }
                }
        }
    }

    fun loadDeviceSessions() {
        val token = uiState.sessionToken ?: return
        // A load already in progress blocks a second one until it clears the flag.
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
                        // Drops the result if the session changed or ended while the request ran,
                        // so a later account never shows this account's devices.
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
        // Only one revoke at a time; blank ids are ignored.
        if (sessionId.isBlank() || uiState.revokingDeviceSession != null) return
        uiState =
            uiState.copy(
                revokingDeviceSession = sessionId,
                banner = null,
                error = null,
            )
        io.execute {
            // The list is re-fetched only if the revoke call did not throw; either failure lands
            // in onFailure.
            runCatching {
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
                            banner = "The selected rider device has been signed out.",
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
        // Token and installation id are read before vault.clear(), so the server calls below still
        // have them after local state is wiped.
        val token = uiState.sessionToken
        val installId = vault.installationId()
        RiderLocationService.stopSharing(this)
        vault.clear()
        // Local sign-out finishes at once; the new state keeps only the base URL and a fresh
        // connectivity reading.
        uiState = SharedRiderUiState(baseUrl = uiState.baseUrl, isOnline = RiderPlatform.isNetworkConnected(this))
        if (token != null) {
            io.execute {
                // Each call has its own runCatching, so a failed push unregister still lets the
                // server sign-out run, and neither failure reaches the UI.
                runCatching { apiFor().unregisterPushToken(token, installId) }
                runCatching { apiFor().signOut(token) }
            }
        }
    }

    private fun applyOfferIntent(
        source: Intent?,
        refresh: Boolean,
    ) {
        val org =
            source?.getStringExtra("com.obtazo.rider.extra.OFFER_ORG_CODE")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val oid = source?.getStringExtra("com.obtazo.rider.extra.OFFER_ORDER_ID")?.trim().orEmpty()
        if (org.isBlank() || oid.isBlank()) return
        // Key is "org:order" with org trimmed and lowercased, e.g. " ABC " and "42" give "abc:42".
        knownAvailableIds.add("$org:$oid")
        uiState =
            uiState.copy(
                pendingOfferOrgCode = org,
                selectedTab = 0,
                offerFocusPending = uiState.sessionToken != null,
            )
        // Extras are removed after use, so a later pass over this same Intent finds them blank and
        // returns early instead of reapplying the offer.
        source?.removeExtra("com.obtazo.rider.extra.OFFER_ORG_CODE")
        source?.removeExtra("com.obtazo.rider.extra.OFFER_ORDER_ID")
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
        // The token is encoded so any "/" or "?" stays inside one path segment.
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
            // startActivity throws when no app handles the URI scheme; that counts as a miss and
            // the next candidate is tried.
            val opened = runCatching { startActivity(intent) }.isSuccess
            if (opened) return
        }
    }

    fun callNumber(phone: String?) {
        val value = phone?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(value)}")))
        }
    }

    fun openWhatsApp(
        phone: String?,
        text: String?,
    ) {
        // Only digits are kept, e.g. "+1 (555) 010-2000" becomes "15550102000"; fewer than 7
        // digits is ignored.
        val digits = phone?.filter(Char::isDigit).orEmpty()
        if (digits.length < 7) return
        val url = "https://wa.me/$digits?text=${Uri.encode(text)}"
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object
}
