// Stand-in for two things the Android runtime gives the app and Robolectric's JVM lacks: the
// "AndroidKeyStore" provider, and PATCH on HttpURLConnection (Android's HTTP stack sends it, the
// JDK's refuses it). Installed by the tests and the start, never by the app.
package com.obtazo.rider.stubs

import java.net.HttpURLConnection

object RiderHost {
    fun install() {
        AndroidKeyStoreStub.install()
        // Needs --add-opens java.base/java.net=ALL-UNNAMED (surefire's argLine).
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
