package com.obtazo.rider

import android.content.Context
import java.util.UUID

/** The home screen's session: server URL, bearer token, rider id and this install's id. */
class SharedRiderVault(context: Context) {
    private val prefs = context.getSharedPreferences("rider_session", Context.MODE_PRIVATE)

    fun readBaseUrl(default: String): String = prefs.getString("base_url", null) ?: default

    fun saveBaseUrl(url: String) {
        prefs.edit().putString("base_url", url).apply()
    }

    fun readToken(): String? = prefs.getString("token", null)

    fun saveSession(token: String, baseUrl: String) {
        prefs.edit().putString("token", token).putString("base_url", baseUrl).apply()
    }

    fun saveRiderId(id: String) {
        prefs.edit().putString("rider_id", id).apply()
    }

    fun readRiderId(): String? = prefs.getString("rider_id", null)

    /** Made once per install; sign-out keeps it. */
    @Synchronized
    fun installationId(): String =
        prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation_id", it).apply()
        }

    /** Signs out locally: the server URL and installation id stay. */
    fun clear() {
        prefs.edit().remove("token").remove("rider_id").apply()
    }
}
