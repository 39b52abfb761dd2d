/*
 * Keeps a single rider-link token in private preferences: read gives null until save, and clear
 * removes only that token.
 */
package com.obtazo.rider

import android.content.Context

/** The rider-link token of MainActivity. */
class RiderTokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("rider_link", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("token", null)

    fun save(token: String) {
        // apply writes to disk asynchronously, so save returns before the write finishes.
        prefs.edit().putString("token", token).apply()
    }

    fun clear() {
        prefs.edit().remove("token").apply()
    }
}
