/*
 * Drives the home screen's wallet, history and account tabs against a stub backend with a
 * signed-in rider, and checks both what the screen shows and what the stub records. Tests seed
 * state straight through SharedRiderApi with the vault's token, then tap and type through the UI.
 * Changes made after launch reach the screen only through a reload, so tests that seed data first
 * wait for the launch's own load. Revocation and sign-out checks poll the stub until the token is
 * refused with 401.
 */
package com.obtazo.rider

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obtazo.rider.stubs.RiderStubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Robolectric shadows activities, services, location and notifications inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAccountTest {
    private val backend = StubBackendRule(signedIn = true)
    private val compose = createAndroidComposeRule<RiderHomeActivity>()

    /**
     * The backend rule is outer, so the stub is up before the activity launches and is torn down
     * only after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A new client on every access; it calls the stub directly, bypassing the screen.
     */
    private val api get() = SharedRiderApi(backend.server.baseUrl)
    /**
     * Reread from the vault on every access; !! fails the test if no session token is stored.
     */
    private val token get() = SharedRiderVault(backend.app).readToken()!!

    /** Opens a tab once the feed has loaded (the duty button shows with the rider). */
    private fun openTab(title: String) {
        compose.waitForText("Go off duty")
        compose.onNodeWithText(title).performScrollTo().performClick()
    }



    /** Waits until the launch's own load of this part has reached the stub, so what the test adds later comes by a refresh. */
    private fun awaitLaunchLoad(part: String) = compose.waitUntil(10_000) { "GET /api/rider/v1/$part" in backend.server.requests() }

    /**
     * Gives the wallet one delivery earning and the history one delivered entry.
     */
    private fun deliverFirstOrder() {
        api.claimOrder(token, "blr01", "ord-blr-1001")
        api.updateOrderStatus(token, "blr01", "ord-blr-1001", "delivered")
    }

    /** Waits until the stub refuses this call with 401. */
    private fun waitUntilRefused(call: () -> Unit) =
        compose.waitUntil(10_000) { (runCatching(call).exceptionOrNull() as? RiderApiException)?.statusCode == 401 }

    // H13, H14
    @Test
    fun walletShowsTotalsStoresLedgerAndCodAndSavesBankDetails() {
        // The launch's wallet load must land first, or the seeding below could race it and the
        // figures would depend on timing.
        awaitLaunchLoad("wallet")
        deliverFirstOrder()
        // Claimed but not delivered, so its cash-on-delivery amount counts as assigned while
        // nothing is due or collected.
        api.claimOrder(token, "blr01", "ord-blr-1002")
        openTab("Wallet")
        compose.waitForText("Koramangala Kitchen (BLR01)")
        compose.waitForText("Per delivery INR 40.00 · COD due INR 0.00")
        // substring = false matches only the node whose whole text is this amount, not the longer
        // lines containing it; 52000 minor units formats as 520.00 with INR's two fraction digits.
        compose.waitForText("INR 520.00", substring = false) // COD assigned total
        compose.waitForText("delivery earning · Koramangala Kitchen")
        compose.waitForText("#1002 · Koramangala Kitchen")
        // The dash stands for no cash collected yet, so the remaining amount equals the expected
        // one.
        compose.waitForText("Expected INR 520.00 · collected — · remaining INR 520.00")

        compose.type("bankHolder", "Kiran Kumar")
        compose.type("bankAccount", "123456789012")
        // Typed in lower case; the saved view below shows it upper-cased.
        compose.type("bankIfsc", "hdfc0001234")
        compose.type("bankUpi", "kiran@okhdfc")
        compose.click("Save bank & UPI")
        compose.waitForText("Encrypted Bank & UPI details saved across linked stores.")
        // The account number is masked to its last four digits, and the details are marked
        // pending.
        compose.waitForText("Kiran Kumar · ••9012 · HDFC0001234 · pending")
        // The UPI id keeps only its first two characters and its domain.
        compose.waitForText("UPI ki***@okhdfc")
    }

    // H15
    @Test
    fun historyListsDeliveredOrders() {
        awaitLaunchLoad("history")
        // Delivered through the API after the launch load, so the History tab has to reload to
        // list it.
        deliverFirstOrder()
        openTab("History")
        compose.waitForText("Koramangala Kitchen · #1001")
        compose.waitForText("Drop: 14, 27th Main, Sector 2, HSR Layout, Bengaluru")
        // Only the prefix is checked; whatever follows the separator is not asserted.
        compose.waitForText("Delivered · ")
    }

    // H16
    @Test
    fun profileAndVehicleAreSaved() {
        openTab("Account")
        compose.type("profileName", "Kiran Kumar Rao")
        compose.type("profileVehicleType", "scooter")
        // Typed in lower case; the API check below expects it stored upper-cased.
        compose.type("profileVehicleNumber", "ka02 cd3456")
        compose.click("Save profile")
        compose.waitForText("Rider profile & vehicle saved.")
        // The reloaded header shows the new name next to the field holding it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Kiran Kumar Rao").fetchSemanticsNodes().size == 2 }
        // Read back through the API to prove the save reached the server, not just the screen.
        val rider = api.feed(token, "all", null).rider
        assertEquals("Kiran Kumar Rao", rider.name)
        assertEquals("scooter", rider.vehicleType)
        assertEquals("KA02 CD3456", rider.vehicleNumber)
    }

    // H17, H18: the new PIN signs in and confirms the store link; the old one is refused.
    @Test
    fun changedPinSignsInAndLinksAStore() {
        openTab("Account")
        compose.type("newPin", "4321")
        compose.click("Update PIN")
        compose.waitForText("Rider PIN updated.")
        // Throws, and so fails the test, unless the stub accepted the new PIN.
        api.signInWithPin(RiderStubServer.RIDER_MOBILE, "4321", null)
        val old = assertThrows(RiderApiException::class.java) { api.signInWithPin(RiderStubServer.RIDER_MOBILE, RiderStubServer.RIDER_PIN, null) }
        assertEquals(401, old.statusCode)

        // The store code is typed in lower case but listed upper-cased, and the link is confirmed
        // with the new PIN.
        compose.type("joinStoreCode", "mys02")
        compose.type("joinStorePin", "4321")
        compose.click("Link store")
        compose.waitForText("Linked store 'mys02' to your rider account.")
        compose.waitForText("Linked: Koramangala Kitchen (BLR01), Mysuru Tiffin House (MYS02)")
    }

    // H19
    @Test
    fun otherSignedInDeviceIsListedAndRevoked() {
        // A second sign-in creates another session for this rider, which the Account tab lists
        // beside this device.
        val other = api.signInWithPin(RiderStubServer.RIDER_MOBILE, RiderStubServer.RIDER_PIN, null).token
        openTab("Account")
        compose.waitForText("This device")
        compose.click("Revoke")
        compose.waitForText("The selected rider device has been signed out.")
        // After the revoke no Revoke button remains, so this device's own row never offers one.
        assertTrue(compose.onAllNodesWithText("Revoke").fetchSemanticsNodes().isEmpty())
        // The other token is polled until refused, because the server may take effect after the
        // message shows.
        waitUntilRefused { api.feed(other, "all", null) }
        // Must not throw: revoking another session leaves this device signed in.
        api.feed(token, "all", null)
    }

    // Rule: only UUIDs go out as device-session ids, and only the rider's own sessions are revoked.
    @Test
    fun deviceSessionIdsMustBeUuidsOfTheRidersOwnSessions() {
        // Each malformed id, the empty one included, is rejected on the client.
        listOf("../sign-out", "abcdef01-2345-4678-c9ab-0123456789ab", "").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { api.revokeDeviceSession(token, bad) }
        }
        // None of those attempts sent a sessions DELETE to the stub.
        assertTrue(backend.server.requests().none { it.startsWith("DELETE /api/rider/v1/sessions") })

        // A session belonging to a different rider.
        val ravi = api.signInWithPin(RiderStubServer.OTHER_RIDER_MOBILE, RiderStubServer.OTHER_RIDER_PIN, null).token
        val raviSession = api.listDeviceSessions(ravi).single().sessionId
        // A well-formed id of another rider's session gets 404, and that rider's session keeps
        // working.
        assertEquals(404, assertThrows(RiderApiException::class.java) { api.revokeDeviceSession(token, raviSession) }.statusCode)
        api.feed(ravi, "all", null)

        // Parsing keeps only entries whose id passes the same check, lower-casing it; entries
        // without an id, non-objects and the other strings are dropped.
        val listed = JSONObject(
            """{"sessions":[{"sessionId":"ABCDEF01-2345-4678-89AB-0123456789AB","current":true},
               {"sessionId":"abcdef01-2345-4678-c9ab-0123456789ab"},{"sessionId":"1 OR 1=1"},{},"x"]}"""
        ).toDeviceSessions()
        assertEquals(listOf("abcdef01-2345-4678-89ab-0123456789ab"), listed.map { it.sessionId })
    }

    // H20
    @Test
    fun liveLocationSyncsAndShares() {
        // The location manager shadow lets the test set a last known fix and push new ones.
        val locations = shadowOf(backend.app.getSystemService(LocationManager::class.java))
        // Each fix is stamped with the current wall clock and elapsed-realtime clock at the moment
        // it is built.
        fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        openTab("Account")
        // The one-shot sync reads the last known GPS fix set here.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9716, 77.5946))
        compose.click("Sync location now")
        compose.waitForText("Synced GPS (12.97160, 77.59460).")
        // The stub stored the same longitude, within floating-point tolerance; the screen shows
        // five decimals.
        assertEquals(77.5946, backend.server.lastLocation()!!.lng, 1e-9)

        compose.click("Share live location")
        // Robolectric records started services without running them, so the test builds and starts
        // the service itself from the recorded intent.
        val started = shadowOf(backend.app).nextStartedService
        assertEquals(RiderLocationService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(RiderLocationService::class.java, started).create().startCommand(0, 1)
        compose.waitForText("Sharing your live location.")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6)) // one fix interval later
        locations.simulateLocation(fix(12.9352, 77.6245))
        shadowOf(Looper.getMainLooper()).idle() // the fix reaches the service's listener
        // The stub's last fix changes only after the running service has sent the simulated one.
        compose.waitUntil(10_000) { backend.server.lastLocation()?.lat == 12.9352 }

        compose.click("Stop sharing location")
        compose.waitForText("Live location is off.")
        // Stopping sharing sends a stop for the same service class.
        assertEquals(RiderLocationService::class.java.name, shadowOf(backend.app).nextStoppedService?.component?.className)
        // Destroys the hand-built service so it does not outlive the test.
        service.destroy()
    }

    // H22
    @Test
    fun signOutEndsTheSessionOnTheServer() {
        // Captured first: the token getter rereads the vault, which sign-out may empty, and !!
        // would then throw.
        val old = token
        openTab("Account")
        compose.click("Sign out")
        compose.waitForText("Rider sign in")
        // Polling until 401 proves the session ended on the server, not only on the device.
        waitUntilRefused { api.feed(old, "all", null) }
        // Sign-out also unregisters the push token with the stub.
        assertTrue(backend.server.requests().contains("DELETE /api/rider/v1/push-token"))
    }
}
