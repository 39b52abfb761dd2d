// Stand-in for the rider backend: an in-process HTTP server for tests that serves the rider API
// (/api/rider/v1), the rider-link API (/api/public/rider/{token}, with its event stream) and the
// update manifest (/downloads/android.json) from in-memory state. Codes that the real system would
// send by WhatsApp or SMS are printed and kept readable for tests.
package com.obtazo.rider.stubs

import com.obtazo.rider.distanceKm
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

class RiderStubServer {
    data class LocationFix(
        val riderId: String,
        val orderId: String?,
        val lat: Double,
        val lng: Double,
        val headingDeg: Double?,
        val speedKmh: Double?,
        val accuracyM: Double?,
    )

    private class Fail(val status: Int, val code: String, message: String) : RuntimeException(message)

    private class Store(
        val org: String, val name: String, val phone: String, val address: String,
        val lat: Double, val lng: Double, val pool: Boolean, val earning: Long,
    )

    private class Bank(var holder: String? = null, var last4: String? = null, var ifsc: String? = null, var upi: String? = null)

    private class Rider(
        val id: String, var name: String, val phone: String, var pin: String?, var vehicleType: String?,
        var vehicleNumber: String?, var sharedPool: Boolean, val stores: MutableSet<String>,
    ) {
        var onDuty = true
        var fix: LocationFix? = null
        var fixAt: String? = null
        val banks = mutableMapOf<String, Bank>()
    }

    private class Offer(val riderId: String, val riderName: String, val distanceKm: Double, val ringToken: String)

    private class Order(
        val id: String, val store: Store, val customer: String, val area: String, val line1: String,
        val city: String, val pincode: String, val lat: Double, val lng: Double, val cod: Boolean,
        val totalMinor: Long, val paidMinor: Long, val otpRequired: Boolean, val items: List<Pair<String, Int>>,
        val createdAt: String,
    ) {
        val no = id.takeLast(4)
        val phone = "+91990000$no"
        var status = "ready_to_ship"
        var orderStatus = "ready"
        var riderId: String? = null
        var shareToken: String? = null
        var otpCode: String? = null
        var otpVerified = false
        var codCollected: Long? = null
        var codReason: String? = null
        var codAt: String? = null
        var proofName: String? = null
        var proofAt: String? = null
        var etaAt: String? = null
        var deliveredAt: String? = null
        var coveredKm = 0.0
        val offers = mutableListOf<Offer>()
        val codDue get() = if (cod) totalMinor - paidMinor else 0L
        val done get() = status == "delivered"
    }

    private class Session(val id: String, val token: String, val riderId: String, val device: String?, val scopedOrg: String?) {
        val createdAt = now()
        var lastSeenAt = createdAt
        val expiresAt = stamp(Instant.now().plusSeconds(30L * 86400))
    }

    private class Stream(val orderId: String) {
        val queue = LinkedBlockingQueue<String>()
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val stores = linkedMapOf<String, Store>()
    private val riders = linkedMapOf<String, Rider>()
    private val orders = linkedMapOf<String, Order>()
    private val sessions = linkedMapOf<String, Session>()
    private val signInCodes = mutableMapOf<String, String>()
    private val proofKeys = mutableMapOf<String, String>()
    private val pushTokens = linkedMapOf<String, String>()
    private val requestLog = CopyOnWriteArrayList<String>()
    private val streams = CopyOnWriteArrayList<Stream>()
    private var lastFix: LocationFix? = null
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("RiderStubServer is not started")).address.port

    init {
        seed()
    }

    // ---- lifecycle and test views ----

    fun start(port: Int = 0): RiderStubServer {
        // A thread per exchange, so open event streams never hold up other requests.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "rider-stub").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        streams.forEach { it.queue.offer(STOP) }
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Last sign-in code sent to this mobile (only its last 10 digits count). */
    fun lastOtp(mobile: String): String? = synchronized(lock) { signInCodes[mobileKey(mobile)] }

    /** The customer's delivery code of an order, made when it goes out for delivery. */
    fun deliveryCode(orderId: String): String? = synchronized(lock) { orders[orderId]?.otpCode }

    fun shareToken(orderId: String): String? = synchronized(lock) { orders[orderId]?.shareToken }

    fun lastLocation(): LocationFix? = synchronized(lock) { lastFix }

    /** Registered push tokens by installation id. */
    fun pushTokens(): Map<String, String> = synchronized(lock) { LinkedHashMap(pushTokens) }

    /** Requests received so far, as "METHOD /path" (no query string). */
    fun requests(): List<String> = requestLog.toList()

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        var status = 200
        val reply = try {
            val method = ex.requestMethod.uppercase()
            requestLog += "$method ${ex.requestURI.path}"
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }
                .getOrElse { throw Fail(400, "invalid_json", "Request body is not valid JSON.") }
            val s = ex.requestURI.rawPath.trim('/').split('/').map(::decode)
            if (method == "GET" && s.size == 5 && s.take(3) == listOf("api", "public", "rider") && s[4] == "events") {
                return openStream(ex, synchronized(lock) { linkOrder(s[3]) })
            }
            synchronized(lock) { route(method, s, query, body, ex.requestHeaders.getFirst("Authorization")) }
        } catch (e: Fail) {
            status = e.status
            obj("message" to e.message, "error" to e.code)
        } catch (e: Exception) {
            status = 500
            obj("message" to "Stub server error: $e", "error" to "internal")
        }
        ex.use {
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            it.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun route(method: String, s: List<String>, q: Map<String, String>, b: JSONObject, auth: String?): JSONObject {
        val path = s.joinToString("/")
        if (method == "GET" && path == "downloads/android.json") {
            return obj("rider" to obj("versionCode" to 8, "versionName" to "1.7.0", "url" to "/downloads/rider-1.7.0.apk"))
        }
        if (s.size >= 4 && s.take(3) == listOf("api", "public", "rider")) {
            return linkRoute(method, linkOrder(s[3]), s.drop(4).joinToString("/"), b)
        }
        if (s.size < 4 || s.take(3) != listOf("api", "rider", "v1")) throw notFound(method, path)
        val r = s.drop(3)
        when ("$method ${r.joinToString("/")}") {
            "POST auth/otp/request" -> return requestOtp(b)
            "POST auth/otp/verify" -> {
                val rider = riderByMobile(b.optString("mobile"))
                if (rider == null || signInCodes[mobileKey(rider.phone)] != b.optString("code").trim()) {
                    throw Fail(401, "invalid_code", "That code is not right.")
                }
                signInCodes.remove(mobileKey(rider.phone))
                return signIn(rider, b)
            }
            "POST auth/pin-sign-in" -> {
                val rider = riderByMobile(b.optString("mobile"))
                if (rider == null || rider.pin == null || rider.pin != b.optString("pin").trim()) {
                    throw Fail(401, "invalid_credentials", "Mobile number or PIN is not right.")
                }
                return signIn(rider, b)
            }
            "POST auth/signup" -> return signUp(b)
        }
        val session = session(auth)
        val rider = riders.getValue(session.riderId)
        if (r.size >= 3 && r[0] == "orders") {
            val order = orders[r[2]]?.takeIf { it.store.org == r[1].trim().lowercase() }
                ?: throw Fail(404, "order_not_found", "Order ${r[2]} was not found in store ${r[1]}.")
            return orderRoute(method, r.drop(3).joinToString("/"), rider, order, b)
        }
        if (method == "DELETE" && r.size == 2 && r[0] == "sessions") {
            val target = sessions.values.firstOrNull { it.id.equals(r[1], true) && it.riderId == rider.id }
                ?: throw Fail(404, "session_not_found", "That device session was not found.")
            sessions.remove(target.token)
            return obj("ok" to true, "sessionId" to target.id)
        }
        return when ("$method ${r.joinToString("/")}") {
            "GET feed" -> feed(rider, session, q["scope"] ?: "all", q["orgCode"])
            "PATCH duty" -> {
                if (b.opt("onDuty") !is Boolean) throw Fail(400, "invalid_duty", "onDuty must be true or false.")
                setDuty(rider, b.optBoolean("onDuty"))
                auth(rider, session)
            }
            "PATCH profile" -> {
                b.optString("name").trim().ifEmpty { null }?.let { rider.name = it }
                b.optString("vehicleType").trim().ifEmpty { null }?.let { rider.vehicleType = it.lowercase() }
                if (b.has("vehicleNumber")) rider.vehicleNumber = b.optString("vehicleNumber").trim().uppercase().takeUnless { it.isEmpty() || b.isNull("vehicleNumber") }
                if (b.opt("onDuty") is Boolean) setDuty(rider, b.optBoolean("onDuty"))
                auth(rider, session)
            }
            "PUT pin" -> obj("ok" to true).also { rider.pin = checkPin(b.optString("pin")) }
            "POST stores/join" -> {
                val store = store(b.optString("orgCode"))!!
                val pin = b.optString("pin").trim()
                // The PIN is the rider's own: it confirms the join, or becomes the PIN when none is set.
                if (pin.isNotEmpty() && rider.pin == null) rider.pin = checkPin(pin)
                if (pin.isNotEmpty() && rider.pin != pin) throw Fail(403, "wrong_pin", "That PIN does not match your rider PIN.")
                rider.stores += store.org
                auth(rider, session)
            }
            "POST location" -> obj("ok" to true, "riderPin" to pinJson(rider)).also { moveRider(rider, b, null) }
            "GET wallet" -> wallet(rider, store(q["orgCode"])?.org)
            "PUT bank" -> saveBank(rider, b)
            "GET history" -> {
                val org = store(q["orgCode"])?.org
                val done = orders.values.filter { it.riderId == rider.id && it.done && (org == null || it.store.org == org) }
                obj("items" to arr(done.sortedByDescending { it.deliveredAt }.take((q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100))) {
                    orderBase(it).put("earningMinor", it.store.earning).put("codStatus", if (it.cod) "collected" else null)
                        .put("deliveryStatus", it.status).put("completedAt", it.deliveredAt)
                })
            }
            "GET sessions" -> obj("sessions" to arr(sessions.values.filter { it.riderId == rider.id }) {
                obj(
                    "sessionId" to it.id, "deviceName" to it.device, "current" to (it === session),
                    "createdAt" to it.createdAt, "lastSeenAt" to it.lastSeenAt, "expiresAt" to it.expiresAt,
                )
            })
            "PUT push-token" -> {
                val install = b.optString("installationId").trim()
                val token = b.optString("token").trim()
                if (install.isEmpty() || token.isEmpty()) throw Fail(400, "invalid_push_token", "installationId and token are required.")
                pushTokens[install] = token
                obj("ok" to true)
            }
            "DELETE push-token" -> obj("ok" to true, "removed" to (pushTokens.remove(b.optString("installationId").trim()) != null))
            "POST sign-out" -> obj("ok" to true).also { sessions.remove(session.token) }
            else -> throw notFound(method, path)
        }
    }

    private fun notFound(method: String, path: String) = Fail(404, "not_found", "No route for $method /$path.")

    // ---- sign-in and profile ----

    private fun requestOtp(b: JSONObject): JSONObject {
        val rider = riderByMobile(b.optString("mobile"))
            ?: throw Fail(404, "rider_not_found", "No rider uses this mobile number. Sign up first.")
        val store = scopedStore(rider, b)
        val code = digits(6)
        signInCodes[mobileKey(rider.phone)] = code
        val masked = rider.phone.take(3) + " ******" + rider.phone.takeLast(4)
        println("[whatsapp] to ${rider.phone}: $code is your rider sign-in code. Do not share it.")
        return obj(
            "channel" to "whatsapp", "maskedTarget" to masked, "orgCode" to store?.org, "storeName" to store?.name,
            "message" to "Code sent on WhatsApp to $masked.",
        )
    }

    private fun signIn(rider: Rider, b: JSONObject): JSONObject {
        val device = b.optString("deviceName").trim().ifEmpty { null }
        val session = Session(UUID.randomUUID().toString(), randomToken(), rider.id, device, scopedStore(rider, b)?.org)
        sessions[session.token] = session
        return auth(rider, session)
    }

    private fun signUp(b: JSONObject): JSONObject {
        val mobile = mobileKey(b.optString("mobile"))
        if (mobile.length != 10) throw Fail(400, "invalid_mobile", "Enter a 10-digit mobile number.")
        if (riderByMobile(mobile) != null) throw Fail(409, "rider_exists", "A rider already uses this mobile number.")
        val name = b.optString("name").trim().ifEmpty { throw Fail(400, "invalid_name", "Enter your name.") }
        val pin = checkPin(b.optString("pin"))
        val store = store(b.optString("orgCode"))
        val id = "rider-${riders.size + 1}"
        riders[id] = Rider(
            id, name, "+91$mobile", pin, b.optString("vehicleType").trim().ifEmpty { "bike" },
            b.optString("vehicleNumber").trim().ifEmpty { null }, b.optBoolean("sharedPoolOptIn"), listOfNotNull(store?.org).toMutableSet(),
        )
        return signIn(riders.getValue(id), b)
    }

    private fun scopedStore(rider: Rider, b: JSONObject): Store? {
        val store = store(b.optString("orgCode")) ?: return null
        if (store.org !in rider.stores) throw Fail(403, "store_not_linked", "This rider is not linked to ${store.name}.")
        return store
    }

    private fun session(auth: String?): Session {
        val token = auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: throw Fail(401, "unauthorized", "Sign in to continue.")
        val session = sessions[token]?.takeIf { it.expiresAt > now() }
            ?: throw Fail(401, "session_expired", "Your session has ended. Sign in again.")
        session.lastSeenAt = now()
        return session
    }

    private fun auth(r: Rider, session: Session): JSONObject = obj(
        "token" to session.token, "scopedOrgCode" to session.scopedOrg,
        "rider" to obj(
            "id" to r.id, "name" to r.name, "phone" to r.phone, "vehicleType" to r.vehicleType, "vehicleNumber" to r.vehicleNumber,
            "onDuty" to r.onDuty, "sharedPoolEnabled" to r.sharedPool, "liveLat" to r.fix?.lat, "liveLng" to r.fix?.lng,
        ),
        "stores" to arr(r.stores.map { stores.getValue(it) }) {
            obj(
                "tenantId" to "tenant-${it.org}", "orgCode" to it.org, "storeName" to it.name, "partnerId" to "partner-${it.org}",
                "sharedByOwner" to it.pool, "acceptSharedRiders" to it.pool, "onDuty" to r.onDuty,
            )
        },
    )

    private fun setDuty(rider: Rider, onDuty: Boolean) {
        if (!onDuty && orders.values.any { it.riderId == rider.id && !it.done }) {
            throw Fail(409, "active_orders", "Finish active deliveries before going off duty.")
        }
        rider.onDuty = onDuty
    }

    private fun checkPin(pin: String): String =
        pin.trim().takeIf { it.matches(Regex("\\d{4,6}")) } ?: throw Fail(400, "invalid_pin", "PIN must be 4 to 6 digits.")

    // ---- feed and orders ----

    private fun feed(rider: Rider, session: Session, scope: String, orgCode: String?): JSONObject {
        if (scope != "all" && scope != "store") throw Fail(400, "invalid_scope", "scope must be all or store.")
        val org = store(orgCode)?.org
        val available = orders.values.filter {
            it.riderId == null && rider.onDuty && (org == null || it.store.org == org) &&
                (it.store.org in rider.stores || (scope == "all" && rider.sharedPool && it.store.pool))
        }
        return auth(rider, session).put("canPickAllRestaurants", rider.sharedPool)
            .put("availableOrders", arr(available) { poolJson(it, rider) })
            .put("activeOrders", arr(orders.values.filter { it.riderId == rider.id && !it.done }) { poolJson(it, rider) })
            .put("participatingStores", arr(stores.values.filter { it.pool || it.org in rider.stores }) {
                obj("orgCode" to it.org, "storeName" to it.name, "linked" to (it.org in rider.stores))
            })
    }

    private fun orderBase(o: Order) = obj(
        "orgCode" to o.store.org, "storeName" to o.store.name, "orderId" to o.id, "orderNo" to o.no,
        "outletName" to o.store.name, "customerName" to o.customer, "dropArea" to o.area,
        "dropAddress" to "${o.line1}, ${o.area}, ${o.city}", "paymentChoice" to if (o.cod) "cod" else "prepaid",
        "totalMinor" to o.totalMinor, "currency" to "INR",
    )

    private fun poolJson(o: Order, rider: Rider): JSONObject {
        val mine = o.riderId == rider.id
        return orderBase(o).put("outletPhone", o.store.phone).put("outletAddress", o.store.address)
            .put("outletLat", o.store.lat).put("outletLng", o.store.lng).put("customerPhone", if (mine) o.phone else null)
            .put("dropLat", o.lat).put("dropLng", o.lng).put("codDueMinor", o.codDue).put("estimatedEarningMinor", o.store.earning)
            .put("deliveryStatus", o.status).put("riderShareToken", if (mine) o.shareToken else null)
            .put("distanceKm", rider.fix?.let { round2(distanceKm(it.lat, it.lng, o.store.lat, o.store.lng)) })
            .put("isSharedPoolOrder", o.store.org !in rider.stores).put("assignedToMe", mine).put("createdAt", o.createdAt)
    }

    private fun orderRoute(method: String, action: String, rider: Rider, o: Order, b: JSONObject): JSONObject {
        if (method == "POST" && action == "claim") return claim(rider, o)
        if (o.riderId != rider.id) throw Fail(403, "not_assigned", "Order #${o.no} is not assigned to you.")
        return when ("$method $action") {
            "GET " -> viewJson(o)
            "POST status" -> update(o, rider, b)
            "POST verify-otp" -> verifyCode(o, b)
            "POST proof" -> saveProof(o, b)
            "POST cod" -> reportCod(o, b)
            else -> throw notFound(method, "orders/${o.store.org}/${o.id}/$action")
        }
    }

    private fun claim(rider: Rider, o: Order): JSONObject {
        if (o.store.org !in rider.stores && !(rider.sharedPool && o.store.pool)) {
            throw Fail(403, "store_not_linked", "Join ${o.store.name} before picking its orders.")
        }
        if (o.riderId != null && o.riderId != rider.id) throw Fail(409, "order_taken", "Order #${o.no} was already picked by another rider.")
        if (o.riderId == null) {
            if (!rider.onDuty) throw Fail(409, "off_duty", "Go on duty to pick orders.")
            o.riderId = rider.id
            o.shareToken = randomToken()
        }
        return obj(
            "orgCode" to o.store.org, "storeName" to o.store.name, "orderId" to o.id, "orderNo" to o.no,
            "riderShareToken" to o.shareToken, "deliveryStatus" to o.status,
        )
    }

    /** A status change and/or a location fix, as sent to both the rider API and the rider link. */
    private fun update(o: Order, rider: Rider, b: JSONObject): JSONObject {
        val status = b.optString("status").trim()
        val hasFix = b.has("lat") && b.has("lng")
        if (status.isEmpty() && !hasFix) throw Fail(400, "invalid_update", "Send a status or a lat/lng pair.")
        if (o.done && status != "delivered") throw Fail(409, "already_delivered", "Order #${o.no} is already delivered.")
        if (status.isNotEmpty()) advance(o, status)
        if (hasFix) moveRider(rider, b, o.id)
        return obj(
            "ok" to true, "orderId" to o.id, "deliveryStatus" to o.status, "orderStatus" to o.orderStatus,
            "deliveryEtaAt" to o.etaAt, "coveredPathKm" to round2(o.coveredKm), "riderPin" to pinJson(rider),
        )
    }

    private fun advance(o: Order, status: String) {
        val to = STATUSES.indexOf(status)
        val from = STATUSES.indexOf(o.status)
        if (to < 0) throw Fail(400, "invalid_status", "Unknown delivery status '$status'.")
        if (to < from) throw Fail(409, "status_regression", "Order #${o.no} is already ${o.status}; it cannot go back to $status.")
        if (to == from) return
        if (status == "delivered" && o.otpRequired && !o.otpVerified) {
            val hint = if (o.otpCode == null) " Mark it out for delivery to send the customer a code." else ""
            throw Fail(422, "otp_required", "Verify the customer's delivery code first.$hint")
        }
        if (status == "delivered" && o.cod && o.codCollected == null) {
            throw Fail(422, "cod_not_reported", "Record the cash collected first.")
        }
        o.status = status
        if (to >= OUT_FOR_DELIVERY && o.otpRequired && o.otpCode == null) {
            o.otpCode = digits(6)
            println("[sms] to ${o.phone}: Share code ${o.otpCode} with your rider to receive order #${o.no} from ${o.store.name}.")
        }
        publish(o, obj("type" to "shipment", "orderId" to o.id, "deliveryStatus" to status, "coveredPathKm" to round2(o.coveredKm)))
        val before = o.orderStatus to o.etaAt
        if (o.done) {
            o.orderStatus = "completed"
            o.deliveredAt = now()
            o.etaAt = null
        } else {
            // ETA at 20 km/h from the rider's pin (once picked up) or the outlet to the drop.
            val pin = o.riderId?.let { riders[it]?.fix }?.takeIf { to > 0 }
            val dist = distanceKm(pin?.lat ?: o.store.lat, pin?.lng ?: o.store.lng, o.lat, o.lng)
            o.orderStatus = if (to == 0) "ready" else "dispatched"
            o.etaAt = stamp(Instant.now().plusSeconds(60L * ceil(dist * 3).toLong().coerceAtLeast(1)))
        }
        if (before != o.orderStatus to o.etaAt) {
            publish(o, obj("type" to "order", "orderId" to o.id, "orderStatus" to o.orderStatus, "deliveryEtaAt" to o.etaAt))
        }
    }

    private fun verifyCode(o: Order, b: JSONObject): JSONObject {
        if (!o.otpRequired) throw Fail(409, "otp_not_required", "Order #${o.no} does not need a delivery code.")
        val code = o.otpCode ?: throw Fail(409, "otp_not_sent", "Mark it out for delivery to send the customer a code.")
        if (!o.done && b.optString("otp").trim() != code) throw Fail(422, "invalid_otp", "That delivery code is not right.")
        o.otpVerified = true
        return verification(o)
    }

    private fun verification(o: Order) = obj("required" to o.otpRequired, "verified" to o.otpVerified)

    private fun saveProof(o: Order, b: JSONObject): JSONObject {
        val key = b.optString("idempotencyKey").ifBlank { throw Fail(400, "idempotency_key_required", "idempotencyKey is required.") }
        val strokes = b.optJSONArray("signatureStrokes")
        val points = (0 until (strokes?.length() ?: 0)).sumOf { strokes!!.optJSONArray(it)?.length() ?: 0 }
        val replay = proofKeys["${o.id}|$key"]
        if (replay == null && points == 0) throw Fail(400, "signature_required", "A signature is required.")
        val capturedAt = replay ?: now().also {
            proofKeys["${o.id}|$key"] = it
            o.proofAt = it
            o.proofName = b.optString("recipientName").trim().ifEmpty { null }
        }
        return obj("orderId" to o.id, "capturedAt" to capturedAt, "recipientName" to o.proofName, "replayed" to (replay != null))
    }

    private fun reportCod(o: Order, b: JSONObject): JSONObject {
        if (!o.cod) throw Fail(409, "not_cod", "Order #${o.no} is prepaid; there is no cash to collect.")
        if (o.done) throw Fail(409, "already_delivered", "Order #${o.no} is already delivered.")
        val amount = (b.opt("collectedMinor") as? Number)?.takeIf { it.toDouble() == it.toLong().toDouble() && it.toLong() >= 0 }?.toLong()
            ?: throw Fail(400, "invalid_amount", "collectedMinor must be a whole amount >= 0.")
        val reason = b.optString("reason").trim().ifEmpty { null }
        if (amount != o.codDue && reason == null) throw Fail(422, "reason_required", "Give a reason when the cash differs from the amount due.")
        o.codCollected = amount
        o.codReason = reason
        o.codAt = now()
        return obj("orderId" to o.id, "expectedMinor" to o.codDue, "collectedMinor" to amount, "varianceMinor" to amount - o.codDue, "status" to "collected")
    }

    // ---- locations and the delivery view ----

    private fun moveRider(rider: Rider, b: JSONObject, orderId: String?) {
        val lat = num(b, "lat")
        val lng = num(b, "lng")
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            throw Fail(400, "invalid_location", "lat and lng must be valid coordinates.")
        }
        val previous = rider.fix
        rider.fix = LocationFix(rider.id, orderId, lat, lng, num(b, "headingDeg"), num(b, "speedKmh"), num(b, "accuracyM"))
        rider.fixAt = now()
        lastFix = rider.fix
        // Every active order of the rider follows the pin; the path counts once the order is picked up.
        orders.values.filter { it.riderId == rider.id && !it.done }.forEach { o ->
            if (previous != null && o.status != "ready_to_ship") o.coveredKm += distanceKm(previous.lat, previous.lng, lat, lng)
            publish(o, obj("type" to "location", "orderId" to o.id, "riderPin" to pinJson(rider), "coveredPathKm" to round2(o.coveredKm)))
        }
    }

    private fun pinJson(r: Rider): JSONObject? = r.fix?.let {
        obj(
            "lat" to it.lat, "lng" to it.lng, "riderName" to r.name, "riderPhone" to r.phone, "headingDeg" to it.headingDeg,
            "speedKmh" to it.speedKmh, "accuracyM" to it.accuracyM, "updatedAt" to r.fixAt,
        )
    }

    private fun viewJson(o: Order): JSONObject {
        val rider = o.riderId?.let { riders[it] }
        val pin = rider?.fix
        val dist = pin?.let { distanceKm(it.lat, it.lng, o.lat, o.lng) }
        val speed = pin?.speedKmh?.takeIf { it >= 5 } ?: 20.0
        val peers = orders.values.filter { it !== o && rider != null && it.riderId == rider.id && !it.done }
        return obj(
            "shopSlug" to o.store.org, "shopName" to o.store.name, "businessType" to "restaurant", "orderId" to o.id,
            "orderNo" to o.no, "orderStatus" to o.orderStatus, "deliveryStatus" to o.status,
            "deliveryVerification" to verification(o), "deliveryEtaAt" to o.etaAt,
            "deliveryProof" to o.proofAt?.let { obj("recipientName" to o.proofName, "capturedAt" to it) },
            "totalMinor" to o.totalMinor, "paidMinor" to o.paidMinor, "balanceMinor" to o.totalMinor - o.paidMinor,
            "paymentChoice" to if (o.cod) "cod" else "prepaid", "codReported" to (o.codCollected != null), "currency" to "INR",
            "wallet" to rider?.let { storeWallet(it, o.store).put("entries", entries(it, o.store.org)) },
            "customer" to obj("name" to o.customer, "phone" to o.phone),
            "deliveryAddress" to obj("line1" to o.line1, "line2" to o.area, "city" to o.city, "state" to "Karnataka", "pincode" to o.pincode),
            "deliveryGuide" to "Call the customer on arrival.",
            "customerPin" to obj("lat" to o.lat, "lng" to o.lng),
            "outlet" to obj("name" to o.store.name, "phone" to o.store.phone, "lat" to o.store.lat, "lng" to o.store.lng),
            "deliveryPartner" to rider?.let {
                obj(
                    "name" to it.name, "phone" to it.phone, "provider" to if (o.store.org in it.stores) "in_house" else "shared_pool",
                    "vehicleType" to it.vehicleType, "vehicleNumber" to it.vehicleNumber,
                )
            },
            "riderPin" to rider?.let { pinJson(it) },
            "items" to arr(o.items) { obj("name" to it.first, "quantity" to it.second) },
            "assignedOrders" to arr(peers) {
                obj(
                    "orderId" to it.id, "orderNo" to it.no, "deliveryStatus" to it.status, "customerName" to it.customer,
                    "area" to it.area, "riderUrl" to "$baseUrl/rider/${it.shareToken}",
                )
            },
            "ringingOffers" to arr(o.offers) {
                obj("riderId" to it.riderId, "riderName" to it.riderName, "wave" to 1, "distanceKm" to it.distanceKm, "ringToken" to it.ringToken)
            },
            "distanceKm" to dist?.let { round2(it) },
            "etaMinutes" to dist?.let { ceil(it / speed * 60).toInt().coerceAtLeast(1) },
            "coveredPathKm" to round2(o.coveredKm),
        )
    }

    // ---- rider links and their event stream ----

    private fun linkOrder(token: String): Order = orders.values.firstOrNull { it.shareToken == token }
        ?: throw Fail(404, "link_not_found", "This rider link is not valid.")

    private fun linkRoute(method: String, o: Order, action: String, b: JSONObject): JSONObject = when ("$method $action") {
        "GET " -> viewJson(o)
        "POST location" -> update(o, riders.getValue(o.riderId!!), b)
        "POST verify-delivery-otp" -> verifyCode(o, b)
        "POST cod-collection" -> reportCod(
            orders[b.optString("orderId", o.id)]?.takeIf { it.riderId == o.riderId }
                ?: throw Fail(404, "order_not_found", "That order is not on this trip."),
            b,
        )
        "POST offer" -> {
            val offer = o.offers.firstOrNull { it.ringToken == b.optString("offerToken") }
                ?: throw Fail(404, "offer_not_found", "This offer is no longer ringing.")
            val riderId = b.optString("riderId").trim()
            if (riderId.isNotEmpty() && riderId != offer.riderId) throw Fail(403, "offer_not_yours", "This offer was sent to another rider.")
            val status = when (b.optString("action")) {
                "accept" -> {
                    if (o.done) throw Fail(409, "already_delivered", "Order #${o.no} is already delivered.")
                    o.riderId = offer.riderId
                    o.offers.clear()
                    "accepted"
                }
                "decline" -> "declined".also { o.offers.remove(offer) }
                else -> throw Fail(400, "invalid_action", "action must be accept or decline.")
            }
            obj("status" to status, "orderId" to o.id, "riderId" to offer.riderId)
        }
        else -> throw notFound(method, "api/public/rider/{token}/$action")
    }

    private fun openStream(ex: HttpExchange, order: Order) {
        val stream = Stream(order.id)
        val snapshot = synchronized(lock) { viewJson(order).also { streams += stream } }
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            var next = "event: snapshot\ndata: $snapshot\n\n"
            while (next !== STOP) {
                ex.responseBody.write(next.toByteArray(Charsets.UTF_8))
                ex.responseBody.flush()
                // A comment line every second: under Robolectric the JDK's HttpURLConnection lets a
                // client disconnect a stream only once its blocked read returns.
                next = stream.queue.poll(1, TimeUnit.SECONDS) ?: ": keep-alive\n\n"
            }
        } catch (_: Exception) {
            // The client went away, or the server is stopping.
        } finally {
            streams.remove(stream)
            ex.close()
        }
    }

    /** Sends an event to streams of this order and of the same rider's other orders. */
    private fun publish(o: Order, data: JSONObject) {
        streams.filter { s -> s.orderId == o.id || (o.riderId != null && orders[s.orderId]?.riderId == o.riderId) }
            .forEach { it.queue.offer("event: delivery\ndata: $data\n\n") }
    }

    // ---- wallet ----

    private fun storeWallet(rider: Rider, s: Store): JSONObject {
        val mine = orders.values.filter { it.riderId == rider.id && it.store === s }
        val reported = mine.filter { it.codCollected != null }
        return obj(
            "orgCode" to s.org, "storeName" to s.name, "partnerId" to "partner-${s.org}", "currency" to "INR",
            "earningPerDeliveryMinor" to s.earning, "availableMinor" to mine.count { it.done } * s.earning,
            "assignedCodMinor" to mine.filter { it.cod && it.codCollected == null && !it.done }.sumOf { it.codDue },
            "collectedCodPendingMinor" to reported.sumOf { it.codCollected!! },
            "codVarianceMinor" to reported.sumOf { it.codCollected!! - it.codDue },
            "bankAccount" to bankJson(rider, s.org),
        )
    }

    /** Bank details saved for a store, or else those saved without a store. */
    private fun bankJson(rider: Rider, org: String?): JSONObject? = (org?.let { rider.banks[it] } ?: rider.banks[""])?.let {
        obj(
            "holder" to (it.holder ?: ""), "last4" to (it.last4 ?: ""), "ifsc" to (it.ifsc ?: ""), "status" to "pending",
            "hasUpi" to (it.upi != null), "upiMasked" to it.upi?.let { u -> u.take(2) + "***@" + u.substringAfter('@') },
        )
    }

    private fun entries(rider: Rider, org: String?): JSONArray {
        val list = mutableListOf<JSONObject>()
        orders.values.filter { it.riderId == rider.id && (org == null || it.store.org == org) }.forEach { o ->
            fun entry(kind: String, amount: Long, reason: String, at: String) = obj(
                "id" to "$kind-${o.id}", "orgCode" to o.store.org, "storeName" to o.store.name, "orderId" to o.id,
                "entryType" to kind, "amountMinor" to amount, "currency" to "INR", "reason" to reason, "createdAt" to at,
            )
            o.deliveredAt?.let { list += entry("delivery_earning", o.store.earning, "Delivery of order #${o.no}", it) }
            o.codAt?.let { list += entry("cod_collected", o.codCollected!!, o.codReason ?: "Cash collected for order #${o.no}", it) }
        }
        return arr(list.sortedByDescending { it.optString("createdAt") }) { it }
    }

    private fun wallet(rider: Rider, org: String?): JSONObject {
        val mine = orders.values.filter { it.riderId == rider.id && (org == null || it.store.org == org) }
        val wallets = stores.values.filter { s -> (org == null || s.org == org) && (s.org in rider.stores || mine.any { it.store === s }) }
            .map { storeWallet(rider, it) }
        fun total(key: String) = wallets.sumOf { it.optLong(key) }
        return obj(
            "walletEnabled" to true, "pausedStoreCount" to 0, "currency" to "INR",
            "totalAvailableMinor" to total("availableMinor"), "totalAssignedCodMinor" to total("assignedCodMinor"),
            "totalCollectedCodPendingMinor" to total("collectedCodPendingMinor"), "totalCodVarianceMinor" to total("codVarianceMinor"),
            "bankAccount" to bankJson(rider, org), "storeWallets" to arr(wallets) { it }, "entries" to entries(rider, org),
            "codItems" to arr(mine.filter { it.cod }) { o ->
                obj(
                    "id" to "cod-${o.id}", "orgCode" to o.store.org, "storeName" to o.store.name, "orderId" to o.id, "orderNo" to o.no,
                    "expectedMinor" to o.codDue, "collectedMinor" to (o.codCollected ?: JSONObject.NULL), "remittedMinor" to 0,
                    "varianceMinor" to (o.codCollected ?: o.codDue) - o.codDue, "remainingMinor" to (o.codCollected ?: o.codDue),
                    "status" to if (o.codCollected == null) "assigned" else "collected", "currency" to "INR", "reportedAt" to o.codAt,
                )
            },
        )
    }

    private fun saveBank(rider: Rider, b: JSONObject): JSONObject {
        val org = store(b.optString("orgCode"))?.org
        val holder = b.optString("accountHolder").trim().ifEmpty { null }
        val account = b.optString("accountNumber").trim().ifEmpty { null }
        val ifsc = b.optString("ifscCode").trim().uppercase().ifEmpty { null }
        val upi = b.optString("upiVpa").trim().ifEmpty { null }
        if (listOfNotNull(holder, account, ifsc, upi).isEmpty()) throw Fail(400, "bank_details_required", "Enter bank account or UPI details.")
        if (account?.matches(Regex("\\d{6,18}")) == false) throw Fail(400, "invalid_account", "Account number must be 6 to 18 digits.")
        if (ifsc?.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}")) == false) throw Fail(400, "invalid_ifsc", "IFSC must look like HDFC0001234.")
        if (upi?.matches(Regex("[A-Za-z0-9._-]{2,}@[A-Za-z0-9.]{2,}")) == false) throw Fail(400, "invalid_upi", "UPI ID must look like name@bank.")
        // Only the last four digits of the account number are kept.
        rider.banks.getOrPut(org ?: "") { Bank() }.apply {
            holder?.let { this.holder = it }
            account?.let { last4 = it.takeLast(4) }
            ifsc?.let { this.ifsc = it }
            upi?.let { this.upi = it }
        }
        return wallet(rider, org)
    }

    // ---- helpers and seed data ----

    /** The store with this code, null for a blank code, 404 for an unknown one. */
    private fun store(orgCode: String?): Store? {
        val org = orgCode?.trim()?.lowercase()?.ifEmpty { null } ?: return null
        return stores[org] ?: throw Fail(404, "store_not_found", "No store uses the code '$org'.")
    }

    private fun riderByMobile(mobile: String): Rider? =
        mobileKey(mobile).takeIf { it.length == 10 }?.let { key -> riders.values.firstOrNull { mobileKey(it.phone) == key } }

    private fun mobileKey(mobile: String) = mobile.filter(Char::isDigit).takeLast(10)

    private fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    private fun randomToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun num(b: JSONObject, key: String): Double? = (b.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    private fun seed() {
        fun store(org: String, name: String, address: String, lat: Double, lng: Double, pool: Boolean, earning: Long) {
            stores[org] = Store(org, name, "+91804000${1000 + stores.size}", address, lat, lng, pool, earning)
        }
        store("blr01", "Koramangala Kitchen", "80 Feet Road, Koramangala 4th Block, Bengaluru", 12.9352, 77.6245, false, 4000)
        store("mys02", "Mysuru Tiffin House", "Sayyaji Rao Road, Devaraja Mohalla, Mysuru", 12.3051, 76.6551, false, 3500)
        store("hub03", "Indiranagar Share Hub", "100 Feet Road, Indiranagar, Bengaluru", 12.9784, 77.6408, true, 4500)

        fun rider(id: String, name: String, mobile: String, pin: String, vehicle: String, lat: Double, lng: Double, vararg orgs: String) {
            riders[id] = Rider(id, name, "+91$mobile", pin, "bike", vehicle, true, orgs.toMutableSet()).apply {
                fix = LocationFix(id, null, lat, lng, null, null, null)
                fixAt = now()
            }
        }
        rider(RIDER_ID, "Kiran Kumar", RIDER_MOBILE, RIDER_PIN, "KA01AB1234", 12.9340, 77.6220, "blr01")
        rider(OTHER_RIDER_ID, "Ravi Naik", OTHER_RIDER_MOBILE, OTHER_RIDER_PIN, "KA05XY5678", 12.9500, 77.6300, "blr01", "mys02")

        fun order(id: String, customer: String, area: String, line1: String, pincode: String, lat: Double, lng: Double,
                  cod: Boolean, total: Long, paid: Long, otp: Boolean, vararg items: Pair<String, Int>) {
            val s = stores.values.first { it.org.take(3) == id.substring(4, 7) }
            val created = stamp(Instant.now().minusSeconds(60L * (40 - 5 * orders.size)))
            orders[id] = Order(id, s, customer, area, line1, if (s.org == "mys02") "Mysuru" else "Bengaluru", pincode,
                lat, lng, cod, total, paid, otp, items.toList(), created)
        }
        order("ord-blr-1001", "Ananya Rao", "HSR Layout", "14, 27th Main, Sector 2", "560102", 12.9116, 77.6474,
            false, 38000, 38000, false, "Masala dosa" to 2, "Filter coffee" to 2)
        order("ord-blr-1002", "Vikram Shetty", "BTM Layout", "221, 7th Cross, 2nd Stage", "560076", 12.9166, 77.6101,
            true, 52000, 0, true, "Veg thali" to 2, "Gulab jamun" to 1)
        order("ord-blr-1003", "Meera Iyer", "Ejipura", "9, Intermediate Ring Road", "560047", 12.9440, 77.6300,
            false, 24500, 24500, true, "Paneer biryani" to 1)
        order("ord-mys-2001", "Suresh Gowda", "Kuvempunagar", "1102, 5th Main Road", "570023", 12.2850, 76.6270,
            true, 31000, 10000, true, "Idli vada" to 3, "Kesari bath" to 1)
        order("ord-hub-3001", "Farah Khan", "Domlur", "3, Amarjyothi Layout", "560071", 12.9610, 77.6387,
            false, 41000, 41000, false, "Chicken roll" to 2)
        order("ord-hub-3002", "Arjun Menon", "HAL 2nd Stage", "58, 12th Main", "560008", 12.9719, 77.6412,
            true, 27500, 0, false, "Falafel wrap" to 1, "Mint lemonade" to 1)

        // Another rider is being rung for one order, as the dispatcher does for nearby riders.
        val ravi = riders.getValue(OTHER_RIDER_ID)
        val offered = orders.getValue(OFFER_ORDER_ID)
        val dist = round2(distanceKm(ravi.fix!!.lat, ravi.fix!!.lng, offered.store.lat, offered.store.lng))
        offered.offers += Offer(ravi.id, ravi.name, dist, randomToken())
    }

    companion object {
        const val RIDER_ID = "rider-1"
        const val RIDER_MOBILE = "9876543210"
        const val RIDER_PIN = "1234"
        const val OTHER_RIDER_ID = "rider-2"
        const val OTHER_RIDER_MOBILE = "9876500002"
        const val OTHER_RIDER_PIN = "5678"
        const val OFFER_ORDER_ID = "ord-blr-1003"

        private val STATUSES = listOf("ready_to_ship", "picked_up", "in_transit", "out_for_delivery", "delivered")
        private val OUT_FOR_DELIVERY = STATUSES.indexOf("out_for_delivery")
        private const val STOP = "\u0000stop"
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** Fixed-width UTC times, so they also sort as text. */
        private fun stamp(at: Instant): String = STAMP.format(at)

        private fun now(): String = stamp(Instant.now())

        /** A JSON object; null values leave their key out. */
        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

        private fun <T> arr(items: Iterable<T>, each: (T) -> Any?) = JSONArray().apply { items.forEach { put(each(it)) } }

        private fun round2(v: Double) = Math.round(v * 100) / 100.0
    }
}
