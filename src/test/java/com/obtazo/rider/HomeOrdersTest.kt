/*
 * Drives order handling on the home screen against a stub backend: store scoping, duty, taking and
 * advancing orders, delivery proof, customer codes, cash-on-delivery reports and offline queueing.
 * Tests tap the UI, then check the stub's request log, such as the count of status posts, and its
 * stored state. Connectivity is flipped through the shadowed ConnectivityManager; coming back
 * online fires the app's network callbacks, which send saved updates. Some setup goes straight to
 * SharedRiderApi with a second session acting as the rider's other device.
 */
package com.obtazo.rider

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeOrdersTest {
    private val backend = StubBackendRule(signedIn = true)
    private val compose = createAndroidComposeRule<RiderHomeActivity>()

    /**
     * The backend rule wraps the activity rule, so the stub is running for the whole of each
     * activity's life.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val server get() = backend.server


    private fun takeOrder(index: Int) {
        compose.waitForText("Take Order")
        // The index counts over all Take Order buttons in list order; a taken order leaves the
        // list, so index 0 then picks the next one.
        compose.onAllNodesWithText("Take Order")[index].performScrollTo().performClick()
    }

    /** Waits for each "Mark …" step of the order's detail and taps it. */
    private fun advance(vararg steps: String) = steps.forEach { compose.waitForText(it); compose.click(it) }

    /**
     * Substring match: waits up to ten seconds until no node mentions the text at all.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Counts status posts for any order across the whole test.
     */
    private fun statusPosts() = server.requests().count { it.startsWith("POST ") && it.endsWith("/status") }

    /** Connection lost or back; coming back fires the app's registered network callback. */
    private fun setOnline(online: Boolean) {
        val cm = backend.app.getSystemService(ConnectivityManager::class.java)!!
        // Sets the state the app reads for the default network.
        shadowOf(cm).setDefaultNetworkActive(online)
        // Iterates over a copy of the registered callbacks and fires onAvailable only when going
        // online; going offline fires nothing.
        if (online) shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    // H4
    @Test
    fun pickFeedScopesAndNewOrderAlert() {
        val notifications = shadowOf(backend.app.getSystemService(NotificationManager::class.java))
        // At first the feed holds both this store's orders and the shared hub's.
        compose.waitForText("Indiranagar Share Hub · #3001")
        compose.onNodeWithText("Koramangala Kitchen · #1001").assertExists()
        // Matches the clickable store filter rather than the order rows that also contain the
        // store name.
        compose.onNode(hasText("Koramangala Kitchen") and hasClickAction()).performScrollTo().performClick()
        gone("Indiranagar Share Hub · #3001")
        compose.onNodeWithText("Koramangala Kitchen · #1002").assertExists()
        // No alert while the feed is scoped to one store.
        assertTrue(notifications.allNotifications.isEmpty())
        compose.click("All stores")
        compose.waitForText("Indiranagar Share Hub · #3002")
        // Awaited because the alert is posted only after the all-stores reload.
        compose.waitUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        // Exactly one notification, summing up two new orders and led by the hub's #3001.
        val alert = notifications.allNotifications.single().extras
        assertEquals("2 New Delivery Orders", alert.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(alert.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("Indiranagar Share Hub #3001"))
    }

    // H5
    @Test
    fun goOffAndOnDuty() {
        compose.waitForText("Take Order")
        compose.click("Go off duty")
        compose.waitForText("You are now Off Duty.")
        // The off-duty message takes the place of the order list.
        compose.waitForText("You are off duty. Go on duty to receive orders.")
        compose.click("Go on duty")
        compose.waitForText("You are now On Duty.")
        // Back on duty, takeable orders show again.
        compose.waitForText("Take Order")
    }

    // H6, H7, H11, H8
    @Test
    fun takeOrdersSwitchSignAndDeliver() {
        // Taking the first listed order opens its detail and adds it to the active list.
        takeOrder(0)
        compose.waitForText("Picked order #1001 from Koramangala Kitchen.")
        compose.waitForText("Order #1001 · Koramangala Kitchen")
        compose.waitForText("Koramangala Kitchen · #1001")
        // Back on the Pick list a second order is taken while the first stays active.
        compose.click("Pick")
        takeOrder(0)
        compose.waitForText("Order #1002 · Koramangala Kitchen")
        // Tapping the first order's active row switches the detail back to it.
        compose.click("Koramangala Kitchen · #1001")
        compose.waitForText("Order #1001 · Koramangala Kitchen")

        // A recipient name plus one diagonal stroke, from 10%,30% to 90%,70% of the pad, make up
        // the proof.
        compose.onNodeWithTag("recipient").performScrollTo().performTextInput("Asha Rao")
        compose.onNodeWithTag("signaturePad").performScrollTo()
            .performTouchInput { swipe(Offset(width * 0.1f, height * 0.3f), Offset(width * 0.9f, height * 0.7f)) }
        compose.click("Save proof")
        compose.waitForText("Recipient signature saved for order #1001.")
        compose.waitForText("Proof saved · received by Asha Rao")

        // Starts global sharing straight through the service with the stored token, so the test
        // can see delivery stop it.
        RiderLocationService.startGlobalSharing(backend.app, SharedRiderVault(backend.app).readToken()!!, server.baseUrl, null, null)
        assertTrue(RiderLocationService.isSharingActive(backend.app))
        advance("Mark picked up", "Mark in transit")
        compose.onNodeWithText("Proof saved · received by Asha Rao").assertExists() // kept by the server
        advance("Mark out for delivery", "Mark delivered")
        compose.waitForText("Updated status to Delivered.")
        gone("Koramangala Kitchen · #1001")
        // One post per step after ready_to_ship: picked up, in transit, out for delivery and
        // delivered.
        assertEquals(4, statusPosts())
        // Completing the delivery stopped the sharing started above.
        assertFalse(RiderLocationService.isSharingActive(backend.app))
    }

    // H10, H12
    @Test
    fun verifyCustomerCodeAndReportCash() {
        // Index 1 takes the second listed order, #1002.
        takeOrder(1)
        compose.waitForText("Order #1002 · Koramangala Kitchen")
        advance("Mark picked up", "Mark in transit", "Mark out for delivery")
        compose.waitForText("Status: Out for delivery") // the server has texted the customer a code
        // The code is read straight from the stub.
        compose.onNodeWithTag("customerOtp").performScrollTo().performTextInput(server.deliveryCode("ord-blr-1002")!!)
        compose.click("Verify customer code")
        compose.waitForText("Customer delivery OTP verified.")
        // Once verified, the verify button goes away.
        gone("Verify customer code")

        // Three decimals exceed INR's two fraction digits: toMinor gives -1 for 12.345, since
        // 1234.5 paise is not a whole number.
        compose.onNodeWithTag("codAmount").performScrollTo().performTextInput("12.345")
        compose.click("Report cash collected")
        compose.waitForText("Enter a valid cash amount collected.")
        // Refused on the device: no cash-on-delivery request reached the stub.
        assertFalse(server.requests().any { it.endsWith("/cod") })
        // Replaces rather than appends, leaving 12.5, which is 1250 paise.
        compose.onNodeWithTag("codAmount").performScrollTo().performTextReplacement("12.5")
        compose.onNodeWithTag("codReason").performScrollTo().performTextInput("Customer paid part")
        compose.click("Report cash collected")
        compose.waitForText("COD cash collection recorded.")
        advance("Mark delivered")
        compose.waitForText("Updated status to Delivered.")
        // #1002 was the only order taken here, so nothing stays active.
        compose.waitForText("No active deliveries.")
        compose.click("Wallet")
        compose.waitForText("collected INR 12.50") // 12.5 rupees reached the server as 1250 paise
    }

    // H9, H28
    @Test
    fun offlineUpdatesAreSavedSyncedAndRejectedOnesDiscarded() {
        takeOrder(0)
        compose.waitForText("Order #1001 · Koramangala Kitchen")
        // Offline before the first step, so the step can only be queued.
        setOnline(false)
        compose.click("Mark picked up")
        compose.waitForText("1 saved delivery update waiting to send")
        // The detail shows the new status at once, before the server has it.
        compose.waitForText("Status: Picked up")
        // Raw values of the queue's preferences file; mode 0 is private.
        val stored = backend.app.getSharedPreferences("rider_offline_queue", 0).all.values.joinToString()
        // The queue holds data, yet neither the status code nor the order id appears in it as
        // plain text.
        assertTrue(stored.isNotEmpty() && "picked_up" !in stored && "ord-blr-1001" !in stored)
        assertEquals(0, statusPosts())
        setOnline(true)
        // Coming back online sends the queued update as exactly one status post.
        compose.waitForText("1 saved delivery update synced.")
        assertEquals(1, statusPosts())

        // An unreachable server is a retryable failure: the update is saved rather than lost…
        val port = URI(server.baseUrl).port
        server.stop()
        compose.click("Mark in transit")
        compose.waitForText("In transit saved securely on this device")
        // Restarted on the same port so the base URL the app already holds still reaches it.
        server.start(port)
        // …but the rider's other device has already taken the order out for delivery, so it is rejected.
        SharedRiderApi(server.baseUrl).updateOrderStatus(backend.signIn(), "blr01", "ord-blr-1001", "out_for_delivery")
        // Reconnecting sends the queued in-transit update, which the server now refuses.
        setOnline(true)
        compose.waitForText("1 update rejected by the server: In transit was rejected by the server.")
        compose.click("Discard rejected updates")
        // Discarding removes only the rejected entry.
        compose.waitForText("1 rejected update removed.")
        gone("rejected by the server")
        // The detail falls back to the server's status.
        compose.waitForText("Status: Out for delivery")
    }

    // Rules of offlineCompletionBlock (H9): completing a delivery offline is refused unless it is safe.
    @Test
    fun offlineCompletionIsRefusedWhenUnsafe() {
        val api = SharedRiderApi(server.baseUrl)
        val token = backend.signIn()
        // Seeds three taken orders: one in transit, two out for delivery in different stores.
        listOf(Triple("blr01", "ord-blr-1001", "in_transit"), Triple("blr01", "ord-blr-1003", "out_for_delivery"),
            Triple("hub03", "ord-hub-3002", "out_for_delivery")).forEach { (org, id, status) ->
            api.claimOrder(token, org, id)
            api.updateOrderStatus(token, org, id, status)
        }
        // All stores and the Active list show all three; the open detail is the in-transit order.
        compose.click("All stores")
        compose.click("Active")
        compose.waitForText("Status: In transit")
        setOnline(false)
        // Baseline count; none of the refused attempts below may add a status post.
        val posts = statusPosts()

        // Calls the activity directly, skipping the buttons: in transit straight to delivered is
        // refused offline.
        compose.activity.advanceOrderStatus("blr01", "ord-blr-1001", "delivered")
        compose.waitForText("Sync the Out for Delivery status before completing delivery while offline.")
        compose.activity.advanceOrderStatus("blr01", "ord-blr-1003", "delivered") // its detail isn't loaded
        compose.waitForText("Refresh this order before completing delivery while offline.")
        // Queues out for delivery for the open in-transit order.
        compose.click("Mark out for delivery")
        compose.waitForText("1 saved delivery update waiting to send")
        compose.click("Mark delivered")
        // A queued but unsent out-for-delivery step is still not enough to complete offline.
        compose.waitForText("Wait for the Out for Delivery update to sync before completing delivery.")
        compose.click("Koramangala Kitchen · #1003")
        compose.waitForText("Order #1003")
        compose.click("Mark delivered")
        // Opening the order loads its detail; it is out for delivery, but its customer code must
        // be verified online first.
        compose.waitForText("Verify the customer delivery OTP online before completing delivery.")
        compose.click("Indiranagar Share Hub · #3002")
        compose.waitForText("Order #3002")
        compose.click("Mark delivered")
        // For the hub order, cash collection must be recorded online first.
        compose.waitForText("Record COD collection online before completing delivery.")
        // No attempt posted a status, and the queued update is still waiting.
        assertEquals(posts, statusPosts())
        compose.onNodeWithText("1 saved delivery update waiting to send", substring = true).assertExists()
    }
}
