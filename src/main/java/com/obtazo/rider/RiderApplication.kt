/*
 * Sets up Firebase at process start from build-time config, but only when no Firebase app exists
 * yet and all four values are non-blank.
 */
package com.obtazo.rider

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class RiderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Returns early if an app is already initialized, since creating the default app twice
        // throws.
        if (FirebaseApp.getApps(this).isNotEmpty()) return
        val apiKey = BuildConfig.FIREBASE_ANDROID_API_KEY
        val appId = BuildConfig.FIREBASE_ANDROID_APP_ID
        val projectId = BuildConfig.FIREBASE_ANDROID_PROJECT_ID
        val senderId = BuildConfig.FIREBASE_ANDROID_SENDER_ID
        // Missing config leaves Firebase uninitialized instead of failing startup.
        if (apiKey.isBlank() || appId.isBlank() || projectId.isBlank() || senderId.isBlank()) return
        // runCatching discards any initialization failure so the application still starts.
        runCatching {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApiKey(apiKey)
                    .setApplicationId(appId)
                    .setProjectId(projectId)
                    .setGcmSenderId(senderId)
                    .build(),
            )
        }
    }
}
