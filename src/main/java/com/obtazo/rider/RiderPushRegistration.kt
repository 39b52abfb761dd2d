package com.obtazo.rider

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.Executors

/** Registers this install's push token with the rider backend for the signed-in session. */
object RiderPushRegistration {
    private val io = Executors.newSingleThreadExecutor()

    fun sync(context: Context, token: String? = null) {
        val vault = SharedRiderVault(context.applicationContext)
        val session = vault.readToken() ?: return
        val baseUrl = vault.readBaseUrl("https://pos.example")
        if (token != null) {
            register(baseUrl, session, vault.installationId(), token)
            return
        }
        // With Firebase left uninitialized there is no token to fetch.
        if (FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fetched ->
            register(baseUrl, session, vault.installationId(), fetched)
        }
    }

    private fun register(baseUrl: String, session: String, installationId: String, token: String) {
        io.execute {
            runCatching { SharedRiderApi(baseUrl).registerPushToken(session, installationId, token) }
        }
    }
}
