/*
 * Keeps a server-sent-events connection open on a daemon thread and passes parsed events to the
 * caller's callbacks. start launches the read loop once. stop clears the running flag and
 * disconnects the shared connection so a blocked read returns. After any failure the loop
 * reconnects, waiting one second at first and doubling up to thirty. Callbacks run on the worker
 * thread, except the onConnected(false) that stop sends.
 */
package com.obtazo.rider

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class RiderEventStream(
    private val api: RiderApi,
    private val token: String,
    private val onSnapshot: (RiderDeliveryView) -> Unit,
    private val onDeliveryEvent: (JSONObject) -> Unit,
    private val onConnected: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val running = AtomicBoolean(false)
    @Volatile
    private var worker: Thread? = null
    @Volatile
    private var connection: HttpURLConnection? = null

    fun start() {
        // compareAndSet turns repeated start calls into no-ops while running, so only one worker
        // thread is created.
        if (!running.compareAndSet(false, true)) return
        worker = Thread(::readLoop, "rider-events").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running.set(false)
        // Disconnecting unblocks a readLine in readLoop; the loop then sees running is false and
        // exits without reporting an error.
        connection?.disconnect()
        worker?.interrupt()
        worker = null
        onConnected(false)
    }

    private fun readLoop() {
        var retryMs = 1_000L
        while (running.get()) {
            var localConnection: HttpURLConnection? = null
            try {
                localConnection = api.openEvents(token)
                // Published so that stop, on another thread, can close the connection in use.
                connection = localConnection
                val status = localConnection.responseCode
                if (status !in 200..299) {
                    val body = localConnection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    val message = runCatching { JSONObject(body).optString("message") }
                        .getOrDefault("")
                        .ifBlank { "Live updates are reconnecting." }
                    throw RiderApiException(status, message, null)
                }
                onConnected(true)
                // Backoff resets only after a successful status, so consecutive failures wait 1 s,
                // 2 s, 4 s and so on, capped at 30 s.
                retryMs = 1_000L
                localConnection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    // Server-sent events: a blank line ends the current event.
                    var eventName = "message"
                    val data = StringBuilder()
                    while (running.get()) {
                        val line = reader.readLine() ?: break
                        // Lines that are not blank and do not start with event: or data: are
                        // ignored.
                        when {
                            line.isEmpty() -> {
                                if (data.isNotEmpty()) dispatch(eventName, data.toString())
                                eventName = "message"
                                data.clear()
                            }
                            line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                            line.startsWith("data:") -> {
                                // Several data lines in one event are joined with newlines; "data:
                                // a" then "data: b" gives "a\nb".
                                if (data.isNotEmpty()) data.append('\n')
                                data.append(line.substringAfter(':').trimStart())
                            }
                        }
                    }
                }
                // A stream that ends while still running counts as a failure, so the catch block
                // backs off and reconnects.
                if (running.get()) throw IOException("Live connection ended")
            } catch (error: Exception) {
                if (!running.get()) return
                onConnected(false)
                // Only a 404 is reported through onError; other failures just retry after
                // onConnected(false).
                if (error is RiderApiException && error.statusCode == 404) {
                    onError(error.message.orEmpty())
                }
                try {
                    Thread.sleep(retryMs)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                retryMs = (retryMs * 2).coerceAtMost(30_000L)
            } finally {
                // Clears the shared field only while it still holds this attempt's connection.
                if (connection === localConnection) connection = null
                localConnection?.disconnect()
            }
        }
    }

    private fun dispatch(eventName: String, rawData: String) {
        try {
            val json = JSONObject(rawData)
            // Other event names are parsed and then dropped. Invalid JSON or a throwing callback
            // triggers onError, and reading continues.
            when (eventName) {
                "snapshot" -> {
                    onSnapshot(RiderDeliveryView.fromJson(json))
                }
                "delivery" -> {
                    onDeliveryEvent(json)
                }
            }
        } catch (_: Exception) {
            onError("Received an unreadable delivery update. Reconnecting…")
        }
    }
}
