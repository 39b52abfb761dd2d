/*
 * Unit-checks rules of the rider link client. They cover token parsing in MainActivity, how
 * RiderDeliveryView applies live events, and how RiderEventStream reads a server-sent event stream
 * and reconnects. They also cover how RiderPlatform.parseJsonOrThrow turns a response into JSON or
 * a typed error, and what defaults the JSON readers fill in. The private parser is called by
 * reflection. The event stream is fed by a JDK HttpServer on a free loopback port. Its callbacks
 * go into copy-on-write lists, and latches wait up to ten seconds for them.
 */
package com.obtazo.rider

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RiderRulesTest {
    @Test
    fun tokenParsingTakesLinksAndBareTokensAndRefusesBadInput() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val method = MainActivity::class.java.getDeclaredMethod("normalizeToken", String::class.java)
        method.isAccessible = true
        fun parse(value: String) = method.invoke(activity, value) as String?
        val token = "Ab3_x-Y.9".padEnd(32, 'k')
        // An https link, an http link with a query, and a bare rider/ path with surrounding
        // whitespace all yield only the token.
        assertEquals(token, parse("https://shop.example/rider/$token"))
        assertEquals(token, parse("http://shop.example/rider/$token?utm=wa"))
        assertEquals(token, parse("  rider/$token?from=sms\n"))
        // A 15-character value and a 106-character one are both refused, so accepted lengths lie
        // between them.
        assertNull(parse("short-token-123"))
        assertNull(parse("k".repeat(106)))
        // Replaces the eleventh character with a space, keeping the length at 32, so only the
        // space causes the refusal.
        assertNull(parse("${token.take(10)} ${token.drop(11)}"))
        assertNull(parse("$token!"))
    }

    @Test
    fun applyEventUpdatesTheOrderItsPeersAndTheTrip() {
        // The current order is o1, which is also the last assigned entry; o2 is the first. The
        // customer pin is at 12.0, 77.0.
        val view = RiderDeliveryView.fromJson(
            JSONObject(
                """{"orderId":"o1","deliveryStatus":"picked_up","orderStatus":"dispatched","deliveryEtaAt":"t0",
                "coveredPathKm":1.5,"customerPin":{"lat":12.0,"lng":77.0},"distanceKm":9.9,"etaMinutes":40,
                "assignedOrders":[{"orderId":"o2","deliveryStatus":"picked_up","stopEtaAt":"s0"},{"orderId":"o1","deliveryStatus":"picked_up"}]}"""
            )
        )
        // Each call applies one event to the same starting view, and no event builds on another.
        // For example, the covered path is 1.5 again after the 2.5 set by the first event.
        fun apply(event: String) = view.applyEvent(JSONObject(event))

        // A shipment event for the current order updates the top-level status and covered path,
        // and also the matching assigned entry.
        apply("""{"type":"shipment","orderId":"o1","deliveryStatus":"in_transit","coveredPathKm":2.5}""").let {
            assertEquals("in_transit", it.deliveryStatus)
            assertEquals(2.5, it.coveredPathKm, 0.0)
            assertEquals("in_transit", it.assignedOrders.last().deliveryStatus)
        }
        // An order event for the current order sets orderStatus. Its deliveryEtaAt also becomes
        // that order's stopEtaAt in the assigned list.
        apply("""{"type":"order","orderId":"o1","orderStatus":"completed","deliveryEtaAt":"t1"}""").let {
            assertEquals("completed", it.orderStatus)
            assertEquals("t1", it.assignedOrders.last().stopEtaAt)
        }
        // An event for another order changes only that order's entry; the top-level status stays
        // picked_up.
        apply("""{"type":"shipment","orderId":"o2","deliveryStatus":"delivered"}""").let {
            assertEquals("delivered", it.assignedOrders.first().deliveryStatus)
            assertEquals("picked_up", it.deliveryStatus)
        }
        // A peer's ETA sets only that peer's stopEtaAt; the current order's deliveryEtaAt stays
        // t0.
        apply("""{"type":"order","orderId":"o2","deliveryEtaAt":"s1"}""").let {
            assertEquals("s1", it.assignedOrders.first().stopEtaAt)
            assertEquals("t0", it.deliveryEtaAt)
        }
        // 0.09° of latitude is 10.0 km: 30 min at the 20 km/h fallback (speed under 5), 15 min at 40 km/h.
        val pin = """"lat":12.09,"lng":77.0"""
        // A location event for another order still moves the rider pin and recomputes distance and
        // ETA. It does not take that event's covered path, which stays at 1.5.
        apply("""{"type":"location","orderId":"o2","coveredPathKm":7,"riderPin":{$pin,"speedKmh":3}}""").let {
            assertEquals(12.09, it.riderPin!!.lat, 0.0)
            assertEquals(10.0, it.distanceKm!!, 0.05)
            assertEquals(30, it.etaMinutes)
            assertEquals(1.5, it.coveredPathKm, 0.0)
        }
        // For the current order at 40 km/h, 10 km takes 15 min, and the covered path does change
        // to 7.0.
        apply("""{"type":"location","orderId":"o1","coveredPathKm":7,"riderPin":{$pin,"speedKmh":40}}""").let {
            assertEquals(15, it.etaMinutes)
            assertEquals(7.0, it.coveredPathKm, 0.0)
        }
    }

    @Test
    fun eventStreamReadsServerSentEventsAndReconnects() {
        // Counts connections for the live token only. The /gone branch is checked first, so those
        // requests never increment it.
        val connections = AtomicInteger()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val (status, body) = when {
                exchange.requestURI.path.contains("/gone") -> 404 to """{"message":"This rider link is not valid."}"""
                // On the first connection the body carries several events in order. A comment line
                // and an id come first, then a snapshot whose data spans two lines, then a ping,
                // then a delivery event that is not JSON, and finally a valid delivery event.
                // Every later connection gets a snapshot with orderNo 2.
                connections.incrementAndGet() == 1 -> 200 to
                    ": hello\nid: 1\nevent: snapshot\ndata: {\"orderId\":\"o1\",\"orderNo\":\"A\ndata: B\"}\n\n" +
                    "event: ping\ndata: {\"type\":\"shipment\"}\n\n" +
                    "event: delivery\ndata: {not json\n\n" +
                    "event: delivery\ndata: {\"type\":\"shipment\",\"orderId\":\"o1\"}\n\n"
                else -> 200 to "event: snapshot\ndata: {\"orderNo\":\"2\"}\n\n"
            }
            val bytes = body.toByteArray()
            // A fixed length ends each response after its body, so each stream connection closes
            // and the live stream has to reconnect to get a second snapshot.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        val api = RiderApi("http://127.0.0.1:${http.address.port}/")
        val snapshots = CopyOnWriteArrayList<RiderDeliveryView>()
        val events = CopyOnWriteArrayList<JSONObject>()
        val connected = CopyOnWriteArrayList<Boolean>()
        val errors = CopyOnWriteArrayList<String>()
        val twoSnapshots = CountDownLatch(2)
        val notFound = CountDownLatch(1)
        // The callbacks receive snapshots, delivery events, connection state and error messages,
        // in that order.
        val live = RiderEventStream(api, "tok", { snapshots += it; twoSnapshots.countDown() }, { events += it }, { connected += it }, { errors += it })
        // This token's requests get a 404 with a JSON message. The test passes only if that
        // message text reaches the error callback.
        val gone = RiderEventStream(api, "gone", {}, {}, {}, { if (it == "This rider link is not valid.") notFound.countDown() })
        try {
            live.start()
            gone.start()
            assertTrue(twoSnapshots.await(10, TimeUnit.SECONDS))
            assertTrue(notFound.await(10, TimeUnit.SECONDS))
            // The two data lines are joined with a newline, so the JSON string value becomes
            // "A\nB".
            assertEquals("A\nB", snapshots[0].orderNo)
            assertEquals("2", snapshots[1].orderNo)
            // Exactly one event arrives. The ping never reaches the event callback, and the
            // unparseable event is reported as an error instead.
            assertEquals("o1", events.single().getString("orderId"))
            // The only error is the one for the unreadable event.
            assertEquals(listOf("Received an unreadable delivery update. Reconnecting…"), errors.toList())
            // The connection state reads connected, disconnected, then connected again around the
            // reconnect. Only the first three values are checked because later reconnects can add
            // more.
            assertEquals(listOf(true, false, true), connected.take(3))
        } finally {
            live.stop()
            gone.stop()
            http.stop(0)
        }
    }

    @Test
    fun parseJsonOrThrowRefusesPagesAndErrorsAndReadsJson() {
        // The third argument is an optional ray id header value; each call must throw
        // RiderApiException.
        fun fail(status: Int, text: String, cfRay: String? = null) =
            assertThrows(RiderApiException::class.java) { RiderPlatform.parseJsonOrThrow(status, text, cfRay) }
        // An HTML body with a ray id gets code upstream_html and a message naming the interrupted
        // request and its status.
        fail(503, "<!DOCTYPE html><p>Error</p>", "8f1a2b").let {
            assertEquals("upstream_html", it.code)
            assertTrue(it.message.startsWith("Cloudflare interrupted the request (503)."))
        }
        // An HTML body is still detected after leading whitespace when no ray id is given, and
        // gets a different message.
        fail(502, "  <html><body>Bad gateway</body></html>").let {
            assertEquals("upstream_html", it.code)
            assertTrue(it.message.startsWith("Server returned an unexpected web page (502)."))
        }
        // The body alone marks this challenge page as HTML even with status 200.
        assertEquals("upstream_html", fail(200, """<div id="cf-chl-widget">Verify you are human</div>""").code)
        // Text that is neither HTML nor JSON gets code invalid_json, with the status in the
        // message.
        fail(200, "oops").let {
            assertEquals("invalid_json", it.code)
            assertEquals("Invalid response from server (200).", it.message)
        }
        // The message and error fields of a JSON error body become the exception's message and
        // code, and the status is kept.
        fail(409, """{"message":"Order taken.","error":"order_taken"}""").let {
            assertEquals(409, it.statusCode)
            assertEquals("Order taken.", it.message)
            assertEquals("order_taken", it.code)
        }
        // A JSON error body without a message gets a generic text with the status.
        assertEquals("Request failed (500).", fail(500, "{}").message)
        // A body of only whitespace is read as an empty object rather than thrown.
        assertEquals(0, RiderPlatform.parseJsonOrThrow(204, "  ", null).length())
        assertEquals(1, RiderPlatform.parseJsonOrThrow(200, """{"a":1}""", null).getInt("a"))
    }

    @Test
    fun jsonReadersFillDefaultsAndSkipNonObjects() {
        // Array entries that are not objects, such as 1 and "x", are skipped, while {} becomes an
        // order filled with defaults.
        val feed = JSONObject("""{"availableOrders":[1,{}],"stores":["x"]}""").toFeedSnapshot()
        assertEquals("Rider", feed.rider.name)
        assertTrue(feed.rider.onDuty)
        assertFalse(feed.canPickAllRestaurants)
        assertTrue(feed.stores.isEmpty() && feed.activeOrders.isEmpty())
        feed.availableOrders.single().let {
            assertEquals("—", it.orderNo)
            assertEquals("ready_to_ship", it.deliveryStatus)
            assertEquals("INR", it.currency)
        }

        // A negative paused count comes back as 0. A null collectedMinor stays null rather than
        // becoming 0.
        val wallet = JSONObject("""{"pausedStoreCount":-2,"storeWallets":[5,{}],"codItems":[{"collectedMinor":null}]}""").toWalletSummary()
        assertTrue(wallet.walletEnabled)
        assertEquals(0, wallet.pausedStoreCount)
        assertEquals("INR", wallet.storeWallets.single().currency)
        assertNull(wallet.codItems.single().collectedMinor)

        JSONObject("""{"items":["x",{}]}""").toHistoryItems().single().let {
            assertEquals("delivered", it.deliveryStatus)
            assertEquals("—", it.orderNo)
        }

        // A rider object with no name gets "Delivery Rider", while a missing rider object gets
        // "Rider".
        val auth = JSONObject("""{"token":"t","rider":{"id":"r1"}}""").toSharedRiderAuth()
        assertEquals("Delivery Rider", auth.rider.name)
        assertTrue(auth.rider.onDuty)
        assertFalse(auth.rider.sharedPoolEnabled)
        assertEquals("Rider", JSONObject("{}").toSharedRiderAuth().rider.name)

        // Null and non-object entries are skipped in every list, and each field shown falls back
        // to the default asserted below.
        RiderDeliveryView.fromJson(JSONObject("""{"items":[3,{}],"ringingOffers":[{}],"assignedOrders":[null,{"orderId":"o2"}]}""")).let {
            assertEquals("—", it.orderNo)
            assertEquals("open", it.orderStatus)
            assertEquals("ready_to_ship", it.deliveryStatus)
            assertEquals("INR", it.currency)
            assertEquals("Pickup location", it.outletName)
            assertFalse(it.otpRequired)
            assertNull(it.customerLat)
            assertEquals(RiderItem("Item", 1, null), it.items.single())
            assertEquals(RiderOffer(null, "Nearby rider", 1, null, ""), it.offers.single())
            assertEquals("ready_to_ship", it.assignedOrders.single().deliveryStatus)
        }
    }
}
