/*
 * Wraps the rider HTTP API in blocking calls, so on Android they must run off the main thread.
 * Each call builds a JSON body or query string, sends it through the private request helper and
 * turns the JSON reply into a result object with a converter. The OTP, PIN and sign-up calls send
 * no token and return a RiderAuthResult. The other calls take a bearer token. Store codes are
 * trimmed and lowercased wherever they are sent, and blank optional fields are left out rather
 * than sent empty. Calls share nothing but the base URL and the WebView cookie store.
 */
package com.obtazo.rider

import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class SharedRiderApi(baseUrl: String) {
    /**
     * Trailing slashes are stripped because every path starts with "/", so a base of "x/" joined
     * with "/api/..." gives "x/api/..." rather than "x//api/...".
     */
    private val baseUrl = baseUrl.trimEnd('/')

    fun requestOtp(mobile: String, orgCode: String?): RiderOtpRequestResult {
        val payload = JSONObject().put("mobile", mobile.trim())
        // orgCode is left out when null or blank. Otherwise it is normalised, so " Shop1 " is sent
        // as "shop1".
        orgCode?.takeIf { it.isNotBlank() }?.let { payload.put("orgCode", it.trim().lowercase()) }
        val json = request("/api/rider/v1/auth/otp/request", "POST", null, payload)
        // optString returns "" for missing keys, so channel and message fall back to the defaults
        // shown, and a blank orgCode or storeName becomes null.
        return RiderOtpRequestResult(
            channel = json.optString("channel", "whatsapp"),
            maskedTarget = json.optString("maskedTarget"),
            orgCode = json.optString("orgCode").takeIf { it.isNotBlank() },
            storeName = json.optString("storeName").takeIf { it.isNotBlank() },
            message = json.optString("message", "Code sent."),
        )
    }

    fun verifyOtp(mobile: String, code: String, orgCode: String?): RiderAuthResult {
        // deviceName joins manufacturer and model. trim removes the edge space when either part is
        // empty, and both empty gives "".
        val payload = JSONObject()
            .put("mobile", mobile.trim())
            .put("code", code.trim())
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        orgCode?.takeIf { it.isNotBlank() }?.let { payload.put("orgCode", it.trim().lowercase()) }
        return request("/api/rider/v1/auth/otp/verify", "POST", null, payload).toSharedRiderAuth()
    }

    fun signInWithPin(mobile: String, pin: String, orgCode: String?): RiderAuthResult {
        val payload = JSONObject()
            .put("mobile", mobile.trim())
            .put("pin", pin.trim())
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        orgCode?.takeIf { it.isNotBlank() }?.let { payload.put("orgCode", it.trim().lowercase()) }
        return request("/api/rider/v1/auth/pin-sign-in", "POST", null, payload).toSharedRiderAuth()
    }

    fun signUpRider(
        name: String,
        mobile: String,
        pin: String,
        vehicleType: String,
        vehicleNumber: String?,
        orgCode: String?,
        sharedPoolOptIn: Boolean,
    ): RiderAuthResult {
        val payload = JSONObject()
            .put("name", name.trim())
            .put("mobile", mobile.trim())
            .put("pin", pin.trim())
            .put("vehicleType", vehicleType.trim().lowercase())
            .put("sharedPoolOptIn", sharedPoolOptIn)
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        // The vehicle number is trimmed and uppercased but inner spaces are kept, so " ka01 ab12 "
        // is sent as "KA01 AB12".
        vehicleNumber?.takeIf { it.isNotBlank() }?.let { payload.put("vehicleNumber", it.trim().uppercase()) }
        orgCode?.takeIf { it.isNotBlank() }?.let { payload.put("orgCode", it.trim().lowercase()) }
        return request("/api/rider/v1/auth/signup", "POST", null, payload).toSharedRiderAuth()
    }

    fun feed(token: String, scope: String, orgCode: String?): RiderFeedSnapshot {
        // scope is always present and URL-encoded. orgCode is appended as a second parameter only
        // when it is non-blank.
        val query = buildString {
            append("?scope=").append(Uri.encode(scope))
            orgCode?.takeIf { it.isNotBlank() }?.let { append("&orgCode=").append(Uri.encode(it.trim().lowercase())) }
        }
        return request("/api/rider/v1/feed$query", "GET", token).toFeedSnapshot()
    }

    fun joinStore(token: String, orgCode: String, pin: String?): RiderAuthResult {
        val payload = JSONObject().put("orgCode", orgCode.trim().lowercase())
        // pin is sent only when non-blank, so joining without a pin sends just orgCode.
        if (!pin.isNullOrBlank()) payload.put("pin", pin.trim())
        return request("/api/rider/v1/stores/join", "POST", token, payload).toSharedRiderAuth()
    }

    fun setDuty(token: String, onDuty: Boolean): RiderAuthResult =
        request("/api/rider/v1/duty", "PATCH", token, JSONObject().put("onDuty", onDuty)).toSharedRiderAuth()

    fun setPin(token: String, pin: String) {
        // The reply body is discarded. Only an exception from request signals failure.
        request("/api/rider/v1/pin", "PUT", token, JSONObject().put("pin", pin.trim()))
    }

    fun claimOrder(token: String, orgCode: String, orderId: String): RiderClaimResult {
        // Each path segment is encoded, so a "/" or space in an id cannot change the route. If the
        // reply omits orgCode or orderId, the values passed in are returned instead.
        val json = request("/api/rider/v1/orders/${Uri.encode(orgCode)}/${Uri.encode(orderId)}/claim", "POST", token, JSONObject())
        return RiderClaimResult(
            orgCode = json.optString("orgCode", orgCode),
            storeName = json.optString("storeName"),
            orderId = json.optString("orderId", orderId),
            orderNo = json.optString("orderNo"),
            riderShareToken = json.optString("riderShareToken"),
        )
    }

    fun updateProfile(
        token: String,
        name: String? = null,
        vehicleType: String? = null,
        vehicleNumber: String? = null,
        onDuty: Boolean? = null,
    ): RiderAuthResult {
        // Fields left null are left out of the PATCH body. A blank name or vehicleType is also
        // skipped.
        val body = JSONObject()
        if (!name.isNullOrBlank()) body.put("name", name.trim())
        if (!vehicleType.isNullOrBlank()) body.put("vehicleType", vehicleType.trim())
        // A non-null but blank vehicleNumber is sent as JSON null instead of being omitted. Null
        // leaves the key out entirely.
        if (vehicleNumber != null) body.put("vehicleNumber", vehicleNumber.trim().uppercase().ifBlank { JSONObject.NULL })
        if (onDuty != null) body.put("onDuty", onDuty)
        return request("/api/rider/v1/profile", "PATCH", token, body).toSharedRiderAuth()
    }

    fun getWallet(token: String, orgCode: String? = null): RiderWalletSummary {
        // With no usable orgCode, q is empty and the bare wallet path is requested.
        val q = orgCode?.takeIf { it.isNotBlank() }?.let { "?orgCode=${Uri.encode(it.trim().lowercase())}" }.orEmpty()
        return request("/api/rider/v1/wallet$q", "GET", token).toWalletSummary()
    }

    fun saveBankAndUpi(
        token: String,
        orgCode: String? = null,
        accountHolder: String?,
        accountNumber: String?,
        ifscCode: String?,
        upiVpa: String?,
    ): RiderWalletSummary {
        // Each field is included only when non-blank, and IFSC is uppercased. A call with every
        // field null sends "{}".
        val body = JSONObject()
        orgCode?.takeIf { it.isNotBlank() }?.let { body.put("orgCode", it.trim().lowercase()) }
        accountHolder?.takeIf { it.isNotBlank() }?.let { body.put("accountHolder", it.trim()) }
        accountNumber?.takeIf { it.isNotBlank() }?.let { body.put("accountNumber", it.trim()) }
        ifscCode?.takeIf { it.isNotBlank() }?.let { body.put("ifscCode", it.trim().uppercase()) }
        upiVpa?.takeIf { it.isNotBlank() }?.let { body.put("upiVpa", it.trim()) }
        return request("/api/rider/v1/bank", "PUT", token, body).toWalletSummary()
    }

    fun getHistory(token: String, orgCode: String? = null): List<RiderHistoryItem> {
        // History always asks for 40 entries. orgCode, when given, is added after the limit.
        val q = orgCode?.takeIf { it.isNotBlank() }?.let { "?limit=40&orgCode=${Uri.encode(it.trim().lowercase())}" } ?: "?limit=40"
        return request("/api/rider/v1/history$q", "GET", token).toHistoryItems()
    }

    fun getOrderDetail(token: String, orgCode: String, orderId: String): RiderDeliveryView =
        RiderDeliveryView.fromJson(
            request("/api/rider/v1/orders/${Uri.encode(orgCode)}/${Uri.encode(orderId)}", "GET", token)
        )

    fun updateOrderStatus(
        token: String,
        orgCode: String,
        orderId: String,
        status: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        headingDeg: Double? = null,
        speedKmh: Double? = null,
        accuracyM: Double? = null,
        note: String? = null,
    ): JSONObject {
        val body = JSONObject()
        if (status != null) body.put("status", status)
        // Coordinates are sent only as a pair. A lat without a lng drops both.
        if (lat != null && lng != null) {
            body.put("lat", lat)
            body.put("lng", lng)
        }
        if (headingDeg != null) body.put("headingDeg", headingDeg)
        if (speedKmh != null) body.put("speedKmh", speedKmh)
        if (accuracyM != null) body.put("accuracyM", accuracyM)
        // note is trimmed and sent only when non-blank. status is sent exactly as given.
        if (!note.isNullOrBlank()) body.put("note", note.trim())
        return request("/api/rider/v1/orders/${Uri.encode(orgCode)}/${Uri.encode(orderId)}/status", "POST", token, body)
    }

    fun verifyOrderOtp(token: String, orgCode: String, orderId: String, otp: String) {
        request(
            "/api/rider/v1/orders/${Uri.encode(orgCode)}/${Uri.encode(orderId)}/verify-otp",
            "POST",
            token,
            JSONObject().put("otp", otp.trim()),
        )
    }

    fun saveDeliveryProof(
        token: String,
        orgCode: String,
        orderId: String,
        idempotencyKey: String,
        recipientName: String?,
        signatureStrokes: List<List<RiderSignaturePoint>>,
    ): JSONObject {
        // Strokes become an array of arrays of {x, y} objects in their original order, and an
        // empty stroke becomes an empty array. Each coordinate is clamped into 0..1, so 1.2
        // becomes 1.0 and -0.1 becomes 0.0.
        val strokes = JSONArray()
        signatureStrokes.forEach { stroke ->
            val strokeJson = JSONArray()
            stroke.forEach { point ->
                strokeJson.put(JSONObject().put("x", point.x.coerceIn(0.0, 1.0)).put("y", point.y.coerceIn(0.0, 1.0)))
            }
            strokes.put(strokeJson)
        }
        // idempotencyKey is sent untouched. Unlike the other string fields, it is not trimmed.
        val body = JSONObject()
            .put("idempotencyKey", idempotencyKey)
            .put("signatureStrokes", strokes)
        if (!recipientName.isNullOrBlank()) body.put("recipientName", recipientName.trim())
        return request(
            "/api/rider/v1/orders/${Uri.encode(orgCode)}/${Uri.encode(orderId)}/proof",
            "POST",
            token,
            body,
        )
    }

    fun reportOrderCod(token: String, orgCode: String, orderId: String, collectedMinor: Long, reason: String?) {
        // collectedMinor is sent as a JSON number exactly as passed. reason is trimmed and added
        // only when non-blank.
        val body = JSONObject().put("collectedMinor", collectedMinor)
        if (!reason.isNullOrBlank()) body.put("reason", reason.trim())
        request(
            "/api/rider/v1/orders/${Uri.encode(orgCode)}/${Uri.encode(orderId)}/cod",
            "POST",
            token,
            body,
        )
    }

    fun pushGlobalLocation(
        token: String,
        lat: Double,
        lng: Double,
        headingDeg: Double? = null,
        speedKmh: Double? = null,
        accuracyM: Double? = null,
    ) {
        // lat and lng are always sent. The optional motion fields are added one by one when
        // non-null.
        val body = JSONObject().put("lat", lat).put("lng", lng)
        if (headingDeg != null) body.put("headingDeg", headingDeg)
        if (speedKmh != null) body.put("speedKmh", speedKmh)
        if (accuracyM != null) body.put("accuracyM", accuracyM)
        request("/api/rider/v1/location", "POST", token, body)
    }

    fun signOut(token: String) {
        // runCatching discards every failure, including error replies, so signOut never throws.
        runCatching { request("/api/rider/v1/sign-out", "POST", token, JSONObject()) }
    }

    fun registerPushToken(token: String, installationId: String, registrationToken: String) {
        // PUT carries both the installation id and the registration token. The matching DELETE
        // below sends only the installation id.
        request(
            "/api/rider/v1/push-token",
            "PUT",
            token,
            JSONObject().put("installationId", installationId).put("token", registrationToken),
        )
    }

    fun unregisterPushToken(token: String, installationId: String) {
        request(
            "/api/rider/v1/push-token",
            "DELETE",
            token,
            JSONObject().put("installationId", installationId),
        )
    }

    /**
     * The reply object is turned into a list by toDeviceSessions.
     */
    fun listDeviceSessions(token: String): List<RiderDeviceSession> =
        request("/api/rider/v1/sessions", "GET", token).toDeviceSessions()

    /**
     * The check accepts only the hyphenated 8-4-4-4-12 hex form, in any case, with a version digit
     * of 1 to 8 and a variant digit of 8, 9, a or b. Anything else throws IllegalArgumentException
     * before any connection is opened.
     */
    fun revokeDeviceSession(token: String, sessionId: String) {
        // Session ids are UUIDs
        require(Regex("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$").matches(sessionId)) {
            "Invalid device session."
        }
        request("/api/rider/v1/sessions/${Uri.encode(sessionId)}", "DELETE", token)
    }

    /**
     * Every call goes through here: it opens a connection, adds cookie, auth and body, reads the
     * status and reply text, and hands them to RiderPlatform.parseJsonOrThrow, which returns the
     * JSON or throws.
     */
    private fun request(path: String, method: String, token: String?, body: JSONObject? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // Shared connection settings and the method are applied by RiderPlatform before any
            // header is added.
            RiderPlatform.configureHttp(connection, method)
            // Cookies the WebView holds for the base URL are copied onto the request. Any failure
            // reading them, or a blank value, just leaves the Cookie header off.
            runCatching { CookieManager.getInstance().getCookie(baseUrl) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { connection.setRequestProperty("Cookie", it) }
            // The auth calls pass null, so they carry no Authorization header.
            if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            // The body must be written before responseCode is read, because reading the status
            // sends the request. use closes the output stream after writing.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null. In that case text
            // becomes "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The value of the cf-ray response header is passed along with the status and text.
            return RiderPlatform.parseJsonOrThrow(status, text, connection.getHeaderField("cf-ray"))
        } finally {
            // disconnect runs in finally, so the connection is released on both success and
            // exception.
            connection.disconnect()
        }
    }
}
