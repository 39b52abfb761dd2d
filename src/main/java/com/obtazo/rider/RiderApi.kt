/*
 * Talks to the rider HTTP API, where each endpoint is the trimmed base URL, then
 * /api/public/rider/, then the encoded token and a suffix. Every JSON method goes through request,
 * which opens one connection, writes an optional UTF-8 JSON body and reads the reply.
 * RiderPlatform.parseJsonOrThrow then turns the status, the text and the cf-ray header into a
 * JSONObject. openEvents instead returns a connection configured for a text/event-stream and
 * leaves reading and closing to its caller.
 */
package com.obtazo.rider

import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class RiderApi(baseUrl: String) {
    /**
     * Trailing slashes are dropped so endpoint never builds a double slash before /api; a base
     * ending in '/' or '//' loses them all.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    fun snapshot(token: String): RiderDeliveryView =
        RiderDeliveryView.fromJson(request(token, suffix = "", method = "GET"))

    /**
     * Posts to the same /location path as sendLocation; only the body, a single status field,
     * tells the two apart.
     */
    fun updateStatus(token: String, status: String): JSONObject =
        request(token, suffix = "/location", method = "POST", body = JSONObject().put("status", status))

    fun sendLocation(
        token: String,
        latitude: Double,
        longitude: Double,
        headingDeg: Double?,
        speedKmh: Double?,
        accuracyM: Double?,
    ): Boolean =
        try {
            request(
                token = token,
                suffix = "/location",
                method = "POST",
                body = JSONObject()
                    .put("lat", latitude)
                    .put("lng", longitude)
                    .putNullable("headingDeg", headingDeg)
                    .putNullable("speedKmh", speedKmh)
                    .putNullable("accuracyM", accuracyM),
            )
            // Success means request returned without throwing, and the parsed reply is discarded;
            // any exception, including RiderApiException, yields false instead.
            true
        } catch (exception: Exception) {
            false
        }

    fun verifyOtp(token: String, otp: String): JSONObject =
        request(token, suffix = "/verify-delivery-otp", method = "POST", body = JSONObject().put("otp", otp))

    fun recordCodCollection(token: String, orderId: String, collectedMinor: Long): JSONObject =
        request(
            token,
            suffix = "/cod-collection",
            method = "POST",
            body = JSONObject()
                .put("orderId", orderId)
                .put("collectedMinor", collectedMinor)
                .put("reason", "Rider reported at delivery"),
        )

    fun respondToOffer(token: String, offer: RiderOffer, action: String): JSONObject =
        request(
            token,
            suffix = "/offer",
            method = "POST",
            body = JSONObject()
                .put("action", action)
                .put("offerToken", offer.ringToken)
                .putNullable("riderId", offer.riderId),
        )

    /**
     * Only configures the connection; the caller must read the stream and disconnect it.
     */
    fun openEvents(token: String): HttpURLConnection =
        (URL(endpoint(token, "/events")).openConnection() as HttpURLConnection).also { connection ->
            RiderPlatform.configureHttp(connection, method = "GET", accept = "text/event-stream")
        }

    private fun request(token: String, suffix: String, method: String, body: JSONObject? = null): JSONObject {
        val connection = (URL(endpoint(token, suffix)).openConnection() as HttpURLConnection)
        try {
            RiderPlatform.configureHttp(connection, method)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null, so orEmpty passes an
            // empty string on to parsing.
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            return RiderPlatform.parseJsonOrThrow(status, response, connection.getHeaderField("cf-ray"))
        } finally {
            // Runs even when parseJsonOrThrow throws, so each request releases its connection.
            connection.disconnect()
        }
    }

    private fun endpoint(token: String, suffix: String): String =
        "$baseUrl/api/public/rider/${Uri.encode(token)}$suffix"
}

/**
 * Stores JSONObject.NULL because org.json put with a null value removes the key instead of sending
 * an explicit null.
 */
internal fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
    if (value == null) put(key, JSONObject.NULL) else put(key, value)
