package com.obtazo.rider

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obtazo.rider.stubs.RiderHost
import com.obtazo.rider.stubs.RiderStubServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stub backend on 127.0.0.1 with the host stand-ins and the app's permissions; optionally a saved session. */
class StubBackendRule(private val signedIn: Boolean = false) : ExternalResource() {
    lateinit var server: RiderStubServer
    val app get() = RuntimeEnvironment.getApplication()

    override fun before() {
        RiderHost.install()
        server = RiderStubServer().start()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        SharedRiderVault(app).saveBaseUrl(server.baseUrl)
        RiderHost.connectNetwork(app)
        if (signedIn) signIn()
    }

    override fun after() = server.stop()

    /** Keeps a session for the seeded rider the way the app does after a sign-in. */
    fun signIn(): String {
        val auth = SharedRiderApi(server.baseUrl).signInWithPin(RiderStubServer.RIDER_MOBILE, RiderStubServer.RIDER_PIN, null)
        SharedRiderVault(app).saveSession(auth.token, server.baseUrl)
        SharedRiderVault(app).saveRiderId(auth.rider.id)
        return auth.token
    }
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls to the node with this text and taps it, as a rider would on the small test screen. */
fun SemanticsNodeInteractionsProvider.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Scrolls to the field with this test tag and replaces its text. */
fun SemanticsNodeInteractionsProvider.type(tag: String, text: String) = onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
