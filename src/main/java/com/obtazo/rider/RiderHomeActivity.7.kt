package com.obtazo.rider

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import java.math.BigDecimal
import java.util.Currency
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RiderHomeActivity : ComponentActivity() {
    /**
     * One worker thread, so requests run one at a time in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainHandler = Handler(Looper.getMainLooper())

    private val pendingProofKeys = ConcurrentHashMap<String, String>()

    companion object

    fun saveOrderProof(
        orgCode: String,
        orderId: String,
        recipientName: String?,
        signatureStrokes: List<List<RiderSignaturePoint>>,
        onSaved: () -> Unit
    ) {
        val token = uiState.sessionToken ?: return
        // Returns before busy is set and before a key is made, so an offline tap leaves no pending
        // entry.
        if (!RiderPlatform.isNetworkConnected(this)) {
            uiState = uiState.copy(
                online = false,
                errorMessage = "Recipient signatures need an internet connection and are never saved offline."
            )
            return
        }
        val baseUrl = uiState.baseUrl.trimEnd('/')
        // Uses the trimmed base URL, so "host/" and "host" give one pending entry. Orders from
        // different servers or orgs never share a key.
        val pendingKey = "$baseUrl|$orgCode|$orderId"
        // Retries for the same order reuse one idempotency key until the proof is saved.
        val idempotencyKey = pendingProofKeys.computeIfAbsent(pendingKey) { UUID.randomUUID().toString() }
        uiState = uiState.copy(busy = true, statusMessage = null, errorMessage = null)
        io.execute {
            runCatching {
                // Sends to the captured base URL, so the request and its key target the same
                // server even if the URL in uiState changes meanwhile.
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
                    // Removes the entry only if it still maps to the key this attempt used. On
                    // failure the key stays, so a retry sends the same idempotency key and the
                    // server can treat it as a repeat.
                    pendingProofKeys.remove(pendingKey, idempotencyKey)
                    // Reads the detail as it is when the save completes. The proof is attached
                    // only if the same order is still selected; otherwise the detail is kept
                    // unchanged.
                    val detail = uiState.selectedOrderDetail
                    uiState = uiState.copy(
                        selectedOrderDetail = detail?.takeIf { it.orderId == orderId }
                            ?.copy(deliveryProof = summary) ?: detail,
                        busy = false,
                        statusMessage = "Recipient signature saved for order #" +
                            (detail?.takeIf { it.orderId == orderId }?.orderNo ?: orderId.take(8)) + ".",
                        errorMessage = null
                    )
                    onSaved()
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(
                        busy = false,
                        online = RiderPlatform.isNetworkConnected(this),
                        errorMessage = err.message
                            ?: "Could not save recipient signature. Retry while this signature is still open."
                    )
                }
            }
        }
    }

    fun reportCodCollected(orgCode: String, orderId: String, majorText: String, reason: String) {
        val token = uiState.sessionToken ?: return
        // Falls back to INR when no order detail is selected.
        val currency = uiState.selectedOrderDetail?.currency ?: "INR"
        // Converts the entered major-unit amount into minor units of the order currency.
        val minor = runCatching {
            // Unknown currency codes throw here and are reported as an invalid amount. Negative
            // fraction digits are clamped to 0.
            val fractionDigits = Currency.getInstance(currency).defaultFractionDigits.coerceAtLeast(0)
            // With INR's 2 digits, "12.5" becomes 1250. "12.345" leaves a fraction and too-large
            // values overflow a long; both throw and count as invalid input.
            BigDecimal(majorText.trim()).movePointRight(fractionDigits).longValueExact()
        }.getOrElse {
            uiState = uiState.copy(errorMessage = "Enter a valid cash amount collected.")
            return
        }
        uiState = uiState.copy(busy = true, statusMessage = null, errorMessage = null)
        io.execute {
            runCatching {
                apiFor().reportOrderCod(token, orgCode, orderId, minor, reason)
                Unit
            }.onSuccess {
                runOnUiThread {
                    uiState = uiState.copy(busy = false, statusMessage = "COD cash collection recorded.")
                    refreshWallet()
                    loadOrderDetail(orgCode, orderId)
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(busy = false, errorMessage = err.message ?: "Could not record COD.")
                }
            }
        }
    }

    fun saveBankAndUpi(orgCode: String, holder: String, accountNumber: String, ifsc: String, upiVpa: String) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, statusMessage = null, errorMessage = null)
        io.execute {
            runCatching {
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
                        statusMessage = "Encrypted Bank & UPI details saved across linked stores."
                    )
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(
                        busy = false,
                        errorMessage = err.message ?: "Could not save bank/UPI details."
                    )
                }
            }
        }
    }

    fun updateProfile(name: String, vehicleType: String, vehicleNumber: String) {
        val token = uiState.sessionToken ?: return
        uiState = uiState.copy(busy = true, statusMessage = null, errorMessage = null)
        io.execute {
            runCatching {
                apiFor().updateProfile(token, name, vehicleType, vehicleNumber)
            }.onSuccess {
                runOnUiThread {
                    uiState = uiState.copy(busy = false, statusMessage = "Rider profile & vehicle saved.")
                    refreshFeed(false)
                }
            }.onFailure { err ->
                runOnUiThread {
                    uiState = uiState.copy(busy = false, errorMessage = err.message ?: "Could not save profile.")
                }
            }
        }
    }

    fun toggleLocationSharing(enable: Boolean) {
        val token = uiState.sessionToken ?: return
        if (enable) {
            // Only the first active order is passed to the sharing service.
            val activeOrder = uiState.feed?.activeOrders?.firstOrNull()
            RiderLocationService.startGlobalSharing(
                this,
                token,
                uiState.baseUrl,
                activeOrder?.orgCode,
                activeOrder?.orderId
            )
            uiState = uiState.copy(locationSharing = true, statusMessage = "Live GPS location sharing started.")
            // Telemetry state is read 1.5 s after the service is asked to start; the start itself
            // is not awaited.
            mainHandler.postDelayed({ refreshTelemetryState() }, 1500L)
        } else {
            RiderLocationService.stopSharing(this)
            uiState = uiState.copy(
                locationSharing = false,
                locationPending = false,
                statusMessage = "Live GPS sharing stopped."
            )
        }
    }

    fun syncLastLocationNow() {
        val token = uiState.sessionToken ?: return
        val hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough.
        if (!hasFine && !hasCoarse) {
            uiState = uiState.copy(errorMessage = "Allow location permission first.")
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // First last-known fix from GPS, then from the network provider.
        val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstNotNullOfOrNull { provider -> runCatching { lm.getLastKnownLocation(provider) }.getOrNull() }
        if (location == null) {
            // With no cached fix anywhere, continuous sharing is started instead of a one-off
            // sync.
            toggleLocationSharing(true)
            return
        }
        io.execute { syncLocation(token, location) }
    }
}
