/*
 * Checks how the home screen and the Firebase messaging service handle pushes, push-token
 * registration, the update notice, the contact and trip intents of a taken order, and rider links
 * opened on the launcher. Pushes come from calling the service's callbacks directly with a built
 * RemoteMessage. Results are read from the shadowed NotificationManager, the activities started
 * and the stub's request log. Feed reloads are detected by comparing feed request counts before
 * and after an event.
 */
package com.obtazo.rider

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.obtazo.rider.stubs.RiderStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class HomePushTest {
    private val backend = StubBackendRule(signedIn = true)
    private val compose = createAndroidComposeRule<RiderHomeActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Counts feed loads so a test can tell that a reload happened.
     */
    private val feedRequests get() = backend.server.requests().count { it == "GET /api/rider/v1/feed" }
    /**
     * All notifications posted so far, read fresh on every access.
     */
    private val notifications get() = shadowOf(backend.app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Robolectric creates and starts the service; the message carries the type and both ids as
     * data.
     */
    private fun push(type: String, orgCode: String, orderId: String) =
        Robolectric.setupService(RiderFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("x").addData("type", type).addData("orgCode", orgCode).addData("orderId", orderId).build()
        )


    /**
     * True if any node has exactly this text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The offer's store only: its order shows and the shared-pool store's order does not. */
    private fun waitForOfferStoreOnly() = compose.waitUntil(10_000) {
        shows("Koramangala Kitchen · #1003") && !shows("Indiranagar Share Hub · #3001")
    }

    // H23
    @Test
    fun deliveryOfferPushAlertsAndLandsOnTheOffersStore() {
        // Waits for the full feed first so the reload below shows as a change.
        compose.waitForText("Indiranagar Share Hub · #3001")
        val feedsBefore = feedRequests
        push("delivery_offer", "blr01", "ord-blr-1003")
        // single fails unless exactly one notification was posted.
        val alert = notifications.single()
        assertEquals("Nearby delivery available", alert.extras.getString(Notification.EXTRA_TITLE))
        // The open screen hears the push and reloads the feed for the offer's store.
        waitForOfferStoreOnly()
        // More feed loads than before the push.
        assertTrue(feedRequests > feedsBefore)

        // Later, with the screen closed, opening the alert lands on the offer's store.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Relaunches from the intent wrapped by the alert's PendingIntent, as tapping the alert
        // would.
        Robolectric.buildActivity(RiderHomeActivity::class.java, shadowOf(alert.contentIntent).savedIntent).setup()
        waitForOfferStoreOnly()
    }

    // Rule: pushes of another type, or without both ids, post nothing.
    @Test
    fun otherOrIncompletePushesAreDropped() {
        // A type other than delivery_offer.
        push("chat", "blr01", "ord-blr-1003")
        // An orgCode of only a space counts as missing.
        push("delivery_offer", " ", "ord-blr-1003")
        // An empty orderId.
        push("delivery_offer", "blr01", "")
        assertTrue(notifications.isEmpty())
    }

    // H24
    @Test
    fun newPushTokenIsRegisteredForThisInstall() {
        // Hands the service a new token the way Firebase would.
        Robolectric.setupService(RiderFirebaseMessagingService::class.java).onNewToken("fcm-token-1")
        val install = SharedRiderVault(backend.app).installationId()
        // The stub stores the token under this install's id.
        compose.waitUntil(10_000) { backend.server.pushTokens()[install] == "fcm-token-1" }
    }

    // H25, A1: the app starts without Firebase (its options are blank) and offers the newer build.
    @Test
    fun updateNoticeLinksToTheDownload() {
        assertTrue(backend.app is RiderApplication)
        // No Firebase app was initialized, yet the screen still starts.
        assertTrue(FirebaseApp.getApps(backend.app).isEmpty())
        compose.waitForText("Version 1.7.0 is available")
        compose.click("Download update")
        val download = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The download URL is the stub's base URL plus the APK path.
        assertEquals(backend.server.baseUrl + "/downloads/rider-1.7.0.apk", download.dataString)
    }

    // H21, H26
    @Test
    fun takenOrderOpensContactsTripAndFloatingCard() {
        compose.waitForText("Koramangala Kitchen · #1001")
        compose.onAllNodesWithText("Take Order")[0].performScrollTo().performClick()
        compose.waitForText("Order #1001 · Koramangala Kitchen")
        compose.waitForText("Koramangala Kitchen · #1001")
        val home = compose.activity
        // Taps a button and returns the next activity the home screen started.
        fun opened(button: String): Intent = compose.click(button).let { shadowOf(home).nextStartedActivity }

        // A navigation intent with the drop's coordinates in driving mode.
        assertEquals("google.navigation:q=12.9116,77.6474&mode=d", opened("Navigate").dataString)
        opened("Call").let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // A dial intent, not a direct call, with the customer's number.
            assertEquals("+919900001001", it.data?.schemeSpecificPart)
        }
        opened("WhatsApp").data!!.let {
            assertEquals("wa.me", it.host)
            // The chat link drops the leading + from the number and prefills a message naming the
            // order.
            assertEquals("/919900001001", it.path)
            assertEquals("Hi, this is your delivery rider for order #1001.", it.getQueryParameter("text"))
        }
        opened("Open trip").let {
            assertEquals(MainActivity::class.java.name, it.component?.className)
            // Open trip hands the order's share link to MainActivity.
            assertEquals("${backend.server.baseUrl}/rider/${backend.server.shareToken("ord-blr-1001")}", it.dataString)
        }

        // Grants the overlay permission so the floating card can be switched on.
        ShadowSettings.setCanDrawOverlays(true)
        compose.click("Floating card on")
        compose.waitForText("Floating trip card enabled over other apps.")
        assertTrue(RiderLocationService.isOverlayActive(backend.app))
        compose.click("Floating card off")
        compose.waitForText("Floating trip card hidden.")
        // The service's overlay flag follows the toggle both ways.
        assertFalse(RiderLocationService.isOverlayActive(backend.app))

        compose.click("Account")
        opened("Rider link screen").let {
            assertEquals(MainActivity::class.java.name, it.component?.className)
            // Opened from Account, the link screen gets no link.
            assertNull(it.data)
        }
    }

    // H27
    @Test
    fun riderLinkOnTheLauncherIsHandedToTheLinkScreen() {
        val link = Uri.parse(backend.server.baseUrl + "/rider/tok-123")
        // Launched with a rider link in a VIEW intent.
        val home = Robolectric.buildActivity(RiderHomeActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(link, next.data)
        // The home screen forwards the same Uri to MainActivity and finishes itself.
        assertTrue(home.isFinishing)
    }

    // H28
    @Test
    fun networkBackRefreshesTheFeed() {
        compose.waitForText("Koramangala Kitchen · #1001")
        val feedsBefore = feedRequests
        // Meanwhile another rider takes that order.
        val api = SharedRiderApi(backend.server.baseUrl)
        // Another rider claims the order through the API while the screen is unaware.
        api.claimOrder(api.signInWithPin(RiderStubServer.OTHER_RIDER_MOBILE, RiderStubServer.OTHER_RIDER_PIN, null).token, "blr01", "ord-blr-1001")
        val connectivity = shadowOf(backend.app.getSystemService(ConnectivityManager::class.java))
        // Fires onAvailable on every registered callback, as a returning network would.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        // The reload drops the order the other rider claimed.
        compose.waitUntil(10_000) { !shows("Koramangala Kitchen · #1001") }
        assertTrue(feedRequests > feedsBefore)
    }
}
