/*
 * Shared Android helpers for HTTP setup, JSON response checks, connectivity, update checks and
 * alert notifications. configureHttp prepares each connection, and checkForUpdate uses it.
 * parseJsonOrThrow turns a status and body into either a JSONObject or a RiderApiException.
 * postAlert creates its channel through ensureAlertChannel before posting, and draws ids from the
 * shared alertSeq counter. A callback returned by registerNetworkCallback must be passed back to
 * unregisterNetworkCallback to stop it.
 */
package com.obtazo.rider

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

internal object RiderPlatform {
  private const val ALERT_CHANNEL_ID = "rider_dispatch_alerts"
  /**
   * Each postAlert uses the current value as both PendingIntent request code and notification id,
   * then increments it, so successive alerts neither replace each other nor share an intent.
   */
  private var alertSeq = 400

  fun configureHttp(conn: HttpURLConnection, method: String, accept: String = "application/json") {
    conn.requestMethod = method
    conn.connectTimeout = 12000
    // Event streams get a 45 s read timeout instead of 18 s, since such a stream may stay quiet
    // between events.
    conn.readTimeout = if (accept == "text/event-stream") 45000 else 18000
    conn.useCaches = false
    conn.instanceFollowRedirects = true
    conn.setRequestProperty("Accept", accept)
    conn.setRequestProperty("Accept-Language", "")
    conn.setRequestProperty("Cache-Control", if (accept == "text/event-stream") "no-cache" else "no-store")
    // Built from the device's OS release and model, with this app's version name at the end.
    conn.setRequestProperty(
      "User-Agent",
      "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36 ObtaZoRider/${BuildConfig.VERSION_NAME}"
    )
    conn.setRequestProperty("Sec-CH-UA", "\"Chromium\";v=\"131\", \"Not_A Brand\";v=\"24\", \"Google Chrome\";v=\"131\"")
    conn.setRequestProperty("Sec-CH-UA-Mobile", "?1")
    conn.setRequestProperty("Sec-CH-UA-Platform", "\"Android\"")
    conn.setRequestProperty("Origin", "https://rider-pos.example")
    conn.setRequestProperty("Referer", "https://rider-pos.example/delivery")
    conn.setRequestProperty("X-ObtaZo-Client", "rider-android/${BuildConfig.VERSION_CODE}")
  }

  /** Parses JSON body; Cloudflare HTML pages are not accepted as API responses. */
  fun parseJsonOrThrow(status: Int, text: String, cfRay: String?): JSONObject {
    // Leading whitespace is dropped so a page that starts with blank lines still matches the HTML
    // prefixes.
    val trimmed = text.trimStart()
    val looksHtml = trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
      trimmed.startsWith("<html", ignoreCase = true) ||
      trimmed.contains("cf-chl", ignoreCase = true) ||
      trimmed.contains("Just a moment", ignoreCase = true)

    // HTML is detected before JSON parsing so a challenge or error page yields a readable message
    // rather than invalid_json. A non-null cfRay or the word "cloudflare" in the body picks the
    // Cloudflare wording.
    if (looksHtml) {
      val detail = if (cfRay != null || trimmed.contains("cloudflare", ignoreCase = true))
        "Cloudflare interrupted the request ($status). Check connection or retry in a moment."
      else
        "Server returned an unexpected web page ($status). Check your Server URL and retry."
      throw RiderApiException(status, detail, "upstream_html")
    }

    // A blank body becomes an empty object, so a 204 returns {}. A blank 500 throws "Request
    // failed (500)." with an empty error code, because optString gives "" for missing keys.
    val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
      throw RiderApiException(status, "Invalid response from server ($status).", "invalid_json")
    }

    if (status !in 200..299) {
      val msg = json.optString("message").ifBlank { "Request failed ($status)." }
      throw RiderApiException(status, msg, json.optString("error"))
    }
    return json
  }

  /**
   * Returns false only when there is no active network, no capabilities, or no INTERNET
   * capability. A missing service or any exception counts as connected.
   */
  fun isNetworkConnected(context: Context): Boolean = runCatching {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
    val net = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(net) ?: return false
    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }.getOrDefault(true)

  /**
   * onAvailable fires whenever a default network becomes available. Null means no service or a
   * failed registration, so there is nothing to unregister.
   */
  fun registerNetworkCallback(context: Context, onAvailable: () -> Unit): ConnectivityManager.NetworkCallback? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        onAvailable.invoke()
      }
    }
    return runCatching {
      cm.registerDefaultNetworkCallback(cb)
      cb
    }.getOrNull()
  }

  /**
   * A null callback is a no-op. Errors from unregistering, such as a callback that was never
   * registered, are swallowed.
   */
  fun unregisterNetworkCallback(context: Context, cb: ConnectivityManager.NetworkCallback?) {
    if (cb == null) return
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    runCatching { cm.unregisterNetworkCallback(cb) }
  }

  /**
   * Any failure (bad URL, I/O, malformed JSON) yields null, as do a non-2xx status, a missing
   * "rider" object and a build that is not newer.
   */
  fun checkForUpdate(baseUrl: String): RiderAppUpdateInfo? = runCatching {
    val base = baseUrl.trim().trimEnd('/')
    val conn = (URL("$base/downloads/android.json").openConnection() as HttpURLConnection).apply {
      configureHttp(this, "GET")
    }
    try {
      if (conn.responseCode !in 200..299) return null
      val body = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { r -> r.readText() }
      val root = JSONObject(body)
      val meta = root.optJSONObject("rider") ?: return null
      // Takes "rider".versionCode, then the top-level versionCode, then 0. A 0 never exceeds a
      // real build and so returns null.
      val latestCode = meta.optInt("versionCode", root.optInt("versionCode", 0))
      val latestName = meta.optString("versionName", root.optString("version", ""))
      val path = meta.optString("url")
      // Only offer builds newer than this one.
      if (latestCode <= BuildConfig.VERSION_CODE || path.isBlank()) return null
      // Paths starting with "http" are used as they are. Otherwise "/apk/r.apk" becomes base +
      // "/apk/r.apk".
      val downloadUrl = if (path.startsWith("http")) path else "$base/${path.trimStart('/')}"
      // A blank name falls back to the code, for example 57 becomes "57".
      RiderAppUpdateInfo(latestCode, latestName.ifBlank { latestCode.toString() }, downloadUrl)
    } finally {
      // Runs on the early null returns too, releasing the connection.
      conn.disconnect()
    }
  }.getOrNull()

  fun ensureAlertChannel(context: Context) {
    // Channels exist only from API 26. Creating one again with the same id does not reset
    // importance a user has changed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    nm.createNotificationChannel(
      NotificationChannel(
        ALERT_CHANNEL_ID,
        "Dispatch & Order Alerts",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Alerts for new delivery orders and trip updates"
        enableVibration(true)
      }
    )
  }

  fun postAlert(
    context: Context,
    title: String,
    body: String,
    orgCode: String? = null,
    orderId: String? = null
  ) {
    // On API 33+ without POST_NOTIFICATIONS granted, the alert is silently dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) return
    ensureAlertChannel(context)
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    val openIntent = Intent(context, RiderHomeActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      // Offer extras are attached only when both org code and order id are non-blank. Otherwise
      // the tap just opens the home screen.
      if (!orgCode.isNullOrBlank() && !orderId.isNullOrBlank()) {
        putExtra(RiderHomeActivity.EXTRA_OFFER_ORG_CODE, orgCode)
        putExtra(RiderHomeActivity.EXTRA_OFFER_ORDER_ID, orderId)
      }
    }
    // A distinct request code keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier
    // alert's PendingIntent that is still shown.
    val requestCode = alertSeq++
    val pi = PendingIntent.getActivity(
      context,
      requestCode,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .build()
    // Uses the same value as the request code, so each alert is a separate notification.
    nm.notify(requestCode, notification)
  }
}
