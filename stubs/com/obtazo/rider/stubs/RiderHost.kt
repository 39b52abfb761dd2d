// Stand-in for what the Android runtime gives the app and Robolectric's JVM lacks: the
// "AndroidKeyStore" provider, PATCH on HttpURLConnection (Android's HTTP stack sends it, the JDK's
// refuses it), and an active network with internet access. Set by the tests and the start, never by
// the app.
package com.obtazo.rider.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object RiderHost {
    fun install() {
        AndroidKeyStoreStub.install()
        // Needs --add-opens java.base/java.net=ALL-UNNAMED (surefire's argLine).
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    /** The host's network is up: the active network reports internet access, as on a phone online. */
    fun connectNetwork(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
