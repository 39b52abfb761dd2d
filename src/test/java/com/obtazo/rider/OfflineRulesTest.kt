/*
 * Checks two offline rules. The first is RiderOfflineQueue, which keeps pending delivery status
 * updates in chains keyed by rider, server, store code and order. The second is the private choice
 * in RiderHomeActivity of which failed updates are saved for a retry. The queue test installs
 * RiderHost before building the queue on the Robolectric application; the retry test calls the
 * private method through reflection.
 */
package com.obtazo.rider

import com.obtazo.rider.stubs.RiderHost
import java.io.IOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineRulesTest {
    // RiderOfflineQueue (H9): chains, dedupe, rejected entries, one server with or without '/', store codes.
    @Test
    fun queueDedupesChainsAndKeepsRejectedChainsApart() {
        RiderHost.install()
        val queue = RiderOfflineQueue(RuntimeEnvironment.getApplication())
        val url = "https://pos.example"
        // The first entry has a trailing slash and an upper-case store code. Enqueuing the same
        // update without either returns the same id, so both forms map to one chain and the
        // duplicate is merged.
        val first = queue.enqueue("rider-1", "$url/", "BLR01", "o1", "picked_up")
        assertEquals(first.id, queue.enqueue("rider-1", url, "blr01", "o1", "picked_up").id)
        // A later status for o1 joins the o1 chain. A different order, a different rider and a
        // different server each start a chain of their own.
        queue.enqueue("rider-1", url, "blr01", "o1", "in_transit")
        queue.enqueue("rider-1", url, "blr01", "o2", "picked_up")
        queue.enqueue("rider-2", url, "blr01", "o1", "picked_up")
        queue.enqueue("rider-1", "https://other.example", "blr01", "o1", "picked_up")
        // Once an entry in a chain is marked failed, further updates for that chain throw instead
        // of queuing behind it.
        queue.markFailed(first.id, "Picked up was rejected by the server.")
        val blocked = assertThrows(IOException::class.java) { queue.enqueue("rider-1", url, "blr01", "o1", "picked_up") }
        assertEquals("A previous update for this delivery was rejected. Review the failed update before continuing.", blocked.message)

        // Two entries go, the picked_up and in_transit updates of the failed o1 chain, even though
        // the server is given with a slash. The three chain keys left show the server without its
        // slash and the store code in lower case.
        assertEquals(2, queue.discardFailedChains("rider-1", "$url/"))
        assertEquals(
            listOf("rider-1|$url|blr01|o2", "rider-2|$url|blr01|o1", "rider-1|https://other.example|blr01|o1"),
            queue.readAll().map { it.chainKey },
        )
        // A space in the store code is refused with IllegalArgumentException rather than an
        // IOException.
        val badStore = assertThrows(IllegalArgumentException::class.java) { queue.enqueue("rider-1", url, "blr 01", "o3", "picked_up") }
        assertEquals("Store code is invalid.", badStore.message)
    }

    // isRetryableNetworkFailure: which failed status updates are saved for a retry (the stub can't answer 5xx/408/425/429).
    @Test
    fun onlyNetworkAndTransientServerFailuresAreRetried() {
        val activity = Robolectric.buildActivity(RiderHomeActivity::class.java).get()
        // The method is private, so it is reached by reflection on an activity that is built but
        // never created.
        val rule = RiderHomeActivity::class.java.getDeclaredMethod("isRetryableNetworkFailure", Throwable::class.java)
            .apply { isAccessible = true }
        fun retryable(error: Throwable) = rule.invoke(activity, error) as Boolean
        fun http(status: Int) = RiderApiException(status, "HTTP $status", null)
        // A ConnectException wrapped as the cause of another exception still counts as a network
        // failure.
        assertTrue(retryable(RuntimeException("wrapped", ConnectException("refused"))))
        // Server errors and 408, 425 and 429 are retried. The client errors listed next and
        // non-network exceptions are not.
        listOf(500, 503, 408, 425, 429).forEach { assertTrue("$it", retryable(http(it))) }
        listOf(400, 401, 403, 404, 409, 422).forEach { assertFalse("$it", retryable(http(it))) }
        assertFalse(retryable(IllegalStateException("not a network failure")))
    }
}
