/*
 * Exercises the rider-link screen of MainActivity end to end against the stub backend. A lazily
 * built API client signs the seeded rider in with a PIN and claims orders. Each claim's share
 * token becomes a rider link under the stub's base URL. Tests launch the activity through
 * ActivityScenario, optionally with that link as intent data, and drive it by tag and label. The
 * same API changes orders while the screen is open, and the tests wait for the screen to follow.
 * Started activities, started and stopped services, and location fixes go through Robolectric
 * shadows.
 */
package com.obtazo.rider

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.obtazo.rider.stubs.RiderStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = StubBackendRule()
    /**
     * An empty compose rule launches nothing. Each test opens MainActivity itself through launch,
     * sometimes several times with different intents, and each scenario is closed by use.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Lazy, so backend.server is read only after the rule chain has run before(). Building it when
     * the test object is constructed would read the lateinit too early.
     */
    private val api by lazy { SharedRiderApi(backend.server.baseUrl) }
    /**
     * Signed in once per test on first use. claim and every updateOrderStatus call act with this
     * one token.
     */
    private val session by lazy { api.signInWithPin(RiderStubServer.RIDER_MOBILE, RiderStubServer.RIDER_PIN, null).token }

    /** Claims the orders for the seeded rider; returns their rider links. */
    private fun claim(vararg orderIds: String) = orderIds.map {
        "${backend.server.baseUrl}/rider/" + api.claimOrder(session, "blr01", it).riderShareToken
    }

    /**
     * Without a link the intent carries no data. What the screen shows then depends only on what
     * it kept from earlier launches.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(backend.app, MainActivity::class.java).apply { if (link != null) data = Uri.parse(link) }
    )

    /**
     * Uses onAllNodesWithText with substring matching. The wait succeeds when the text is only
     * part of a longer label, or appears on several nodes, where onNodeWithText would fail.
     */
    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }



    // M1, M12
    @Test
    fun connectsByPastedStoredAndLaunchingLinkAndSignsOut() {
        // claim returns one link per id in argument order; destructuring takes the first.
        val (link) = claim("ord-blr-1002")
        launch().use {
            // "abc" is neither a link nor a token, so Connect must show the validation message
            // instead of connecting.
            compose.type("link", "abc")
            compose.click("Connect")
            see("Paste a valid rider link or delivery token.")
            // The link's host is swapped for an unrelated one and the order still loads. The
            // screen therefore relies on the token in the path rather than on the host the link
            // names.
            compose.type("link", link.replace(backend.server.baseUrl, "https://shop.example"))
            compose.click("Connect")
            see("Koramangala Kitchen · #1002")
        }
        // A second launch has no intent data, so the order can only come from what the first
        // launch kept.
        launch().use {
            see("Koramangala Kitchen · #1002")
            compose.click("Sign out")
            see("Connect rider link")
            // Sign-out must clear the stored token, not just return the UI to the connect form.
            assertNull(RiderTokenVault(backend.app).read())
        }
        // A third launch with the link in the intent connects again without anything being typed.
        launch(link).use { see("Koramangala Kitchen · #1002") }
    }

    // M2
    @Test
    fun liveViewFollowsServerStatusAndLocation() {
        val (link) = claim("ord-blr-1002")
        launch(link).use {
            see("Live")
            see("Mark Picked up")
            // The status changes through the API, not the UI. The button label can only move on if
            // the open screen receives the server's update.
            api.updateOrderStatus(session, "blr01", "ord-blr-1002", status = "picked_up")
            see("Mark In transit")
            // 0.009° north of the customer is 1.0 km: 3 min at the 20 km/h fallback.
            api.updateOrderStatus(session, "blr01", "ord-blr-1002", lat = 12.9256, lng = 77.6101)
            see("1.0 km · ETA 3 min")
        }
    }

    // M3, M4, M5, M6
    @Test
    fun refreshAdvanceVerifyCodeAndRecordCash() {
        val (link) = claim("ord-blr-1002")
        // Set before launch, so the first step the screen offers is Mark In transit.
        api.updateOrderStatus(session, "blr01", "ord-blr-1002", status = "picked_up")
        launch(link).use {
            see("Mark In transit")
            compose.click("Refresh")
            see("Delivery details refreshed.")
            compose.click("Mark In transit")
            see("Status updated.")
            see("Mark Out for delivery")
            compose.click("Mark Out for delivery")
            see("Delivery code requested.")
            // Five digits are refused before any server check.
            compose.type("otp", "12345")
            compose.click("Verify")
            see("Enter the six-digit code shared by the customer.")
            val code = backend.server.deliveryCode("ord-blr-1002")!!
            // The code is typed with separators, for example 123456 as "12-34 56", and is still
            // accepted. The separators are therefore dropped before verification.
            compose.type("otp", "${code.take(2)}-${code.substring(2, 4)} ${code.drop(4)}")
            compose.click("Verify")
            see("Delivery code verified.")
            // A negative amount is refused with a validation message.
            compose.type("cod", "-5")
            compose.click("Record")
            see("Enter a valid amount collected.")
            compose.type("cod", "520")
            compose.click("Record")
            see("Cash collection recorded in your delivery wallet.")
            // Typed 520 is stored as 52,000 minor units in the pending cash total, which is the
            // typed amount times 100.
            assertEquals(52_000L, api.getWallet(session, "blr01").totalCollectedCodPendingMinor)
        }
    }

    // M11, M7 (decline)
    @Test
    fun switchesToAnotherBatchOrderAndDeclinesItsOffer() {
        // Two orders are claimed but only the first link is opened. The second order can reach the
        // screen only through the list of other assigned orders.
        val (link) = claim("ord-blr-1002", RiderStubServer.OFFER_ORDER_ID)
        launch(link).use {
            see("Other assigned orders")
            compose.click("Switch to #1003")
            see("Koramangala Kitchen · #1003")
            see("Offer for Ravi Naik")
            compose.click("Decline")
            see("Declined offer.")
        }
    }

    // M10, M9, M8, M7 (accept)
    @Test
    fun routeCallFloatingCardLocationSharingAndAcceptOffer() {
        val (link) = claim(RiderStubServer.OFFER_ORDER_ID)
        launch(link).use { scenario ->
            see("Offer for Ravi Naik")
            compose.click("Route")
            // nextStartedActivity returns the intent the Route tap started and removes it. The
            // Call check then reads only the next intent.
            scenario.onActivity {
                val route = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, route.action)
                assertEquals("google.navigation:q=12.944,77.63&mode=d", route.dataString)
            }
            compose.click("Call")
            scenario.onActivity {
                val call = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_DIAL, call.action)
                assertEquals("+919900001003", call.data!!.schemeSpecificPart)
            }

            // Overlay permission is granted before the toggle is tapped, so the on and off labels
            // are checked with permission present.
            ShadowSettings.setCanDrawOverlays(true)
            compose.click("Floating card: off")
            see("Floating card: on")
            compose.click("Floating card: on")
            see("Floating card: off")

            compose.click("Share location")
            see("Stop sharing")
            // Share location starts RiderLocationService through the application. The shadow only
            // records that intent, so the test builds and starts the service itself from the same
            // intent.
            val started = shadowOf(backend.app).nextStartedService
            assertEquals(RiderLocationService::class.java.name, started.component!!.className)
            val service = Robolectric.buildService(RiderLocationService::class.java, started).create().startCommand(0, 1)
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 12.95
                longitude = 77.64
                time = System.currentTimeMillis()
            }
            shadowOf(service.get().getSystemService(LocationManager::class.java)).simulateLocation(fix)
            ShadowLooper.idleMainLooper() // delivers the fix posted to the main looper
            // The upload is asynchronous. The stub's last stored location is polled until the
            // latitude matches exactly; the longitude is then checked with zero tolerance.
            compose.waitUntil(10_000) { backend.server.lastLocation()?.lat == 12.95 }
            assertEquals(77.64, backend.server.lastLocation()!!.lng, 0.0)
            compose.click("Stop sharing")
            see("Share location")
            // Stop sharing must stop the same component that Share location started.
            assertEquals(started.component, shadowOf(backend.app).nextStoppedService.component)
            // The service was built by hand, so the test destroys it itself.
            service.destroy()

            compose.click("Accept")
            see("Accepted offer.")
        }
    }
}
