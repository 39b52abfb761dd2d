/*
 * Holds a rider's snapshot of one delivery, built once from a server JSON payload by fromJson and
 * then advanced by applyEvent for each streamed event. Both methods produce new instances through
 * copy, so callers must keep the returned value. applyEvent matches events by orderId. Matching
 * entries in assignedOrders are updated on every call, while this view's own status, ETA and
 * covered-path fields change only when the event names its own order. Location events are the
 * exception: they replace the rider pin and recompute distance and ETA for whichever order they
 * name.
 */
package com.obtazo.rider

import org.json.JSONObject

/**
 * Every field is a val, so the only way to change state is copy.
 */
data class RiderDeliveryView(
    val shopSlug: String,
    val shopName: String,
    val businessType: String?,
    val orderId: String,
    val orderNo: String,
    val orderStatus: String,
    val deliveryStatus: String,
    val otpRequired: Boolean,
    val otpVerified: Boolean,
    val deliveryProof: RiderDeliveryProofSummary?,
    val deliveryEtaAt: String?,
    val trackingUrl: String?,
    val totalMinor: Long,
    val paidMinor: Long,
    val balanceMinor: Long,
    val paymentChoice: String?,
    val codReported: Boolean,
    val currency: String,
    val wallet: RiderWallet?,
    val customerName: String?,
    val customerPhone: String?,
    val address: RiderAddress?,
    val deliveryGuide: String?,
    val customerLat: Double?,
    val customerLng: Double?,
    val outletName: String,
    val outletPhone: String?,
    val outletLat: Double?,
    val outletLng: Double?,
    val partnerName: String?,
    val partnerPhone: String?,
    val provider: String?,
    val vehicleType: String?,
    val vehicleNumber: String?,
    val riderPin: RiderPin?,
    val items: List<RiderItem>,
    val assignedOrders: List<RiderAssignedOrder>,
    val offers: List<RiderOffer>,
    val distanceKm: Double?,
    val etaMinutes: Int?,
    val coveredPathKm: Double
) {
    /**
     * Dispatches on the event's "type". "shipment", "order" and "location" are handled, and any
     * other type only refreshes peer orders. Missing keys fall back to the current value, so a
     * sparse event never blanks a field.
     */
    fun applyEvent(event: JSONObject): RiderDeliveryView {
        val eventOrderId = event.optString("orderId")
        val type = event.optString("type")
        // optString yields a non-null string for a missing key, so an event without orderId counts
        // as current only if this view's orderId equals that same value.
        val current = orderId == eventOrderId

        // Peer updates run before any early return, so every return path carries them. The
        // deliveryEtaAt value is used only when event.string gives non-null, so an absent ETA
        // keeps the peer's stopEtaAt.
        val updatedPeers = assignedOrders.map { order ->
            when {
                order.orderId == eventOrderId && type == "shipment" ->
                    order.copy(deliveryStatus = event.optString("deliveryStatus", order.deliveryStatus))
                order.orderId == eventOrderId && type == "order" ->
                    order.copy(stopEtaAt = event.string("deliveryEtaAt") ?: order.stopEtaAt)
                else -> order
            }
        }

        // A location event without a riderPin object skips this block and falls through to the
        // ordinary handling below.
        if (type == "location") {
            val eventPin = event.optJSONObject("riderPin")?.let { riderPinFromJson(it) }
            if (eventPin != null) {
                // Distance is recomputed only when both customer coordinates are known. Otherwise
                // the previous distanceKm is carried forward, which may itself be null.
                val nextDistance = if (customerLat != null && customerLng != null) {
                    distanceKm(eventPin.lat, eventPin.lng, customerLat, customerLng)
                } else {
                    distanceKm
                }
                // Fall back to 20 km/h when the reported speed is missing or below 5 km/h
                val speed = eventPin.speedKmh?.takeIf { it >= 5 } ?: 20.0
                // Minutes are distance divided by speed, times 60, truncated, with a floor of 1.
                // For example, 3 km at 12 km/h gives 15, and 0.05 km at 20 km/h gives 0.15, which
                // truncates to 0 and is raised to 1. With no distance, the old etaMinutes is kept.
                val nextEta = nextDistance?.let { ((it / speed) * 60).toInt().coerceAtLeast(1) } ?: etaMinutes
                // The pin, distance and ETA are replaced whether or not the event names this
                // order. Only coveredPathKm waits for current.
                return copy(
                    riderPin = eventPin,
                    assignedOrders = updatedPeers,
                    distanceKm = nextDistance,
                    etaMinutes = nextEta,
                    coveredPathKm = if (current) event.optDouble("coveredPathKm", coveredPathKm) else coveredPathKm
                )
            }
        }

        // Events naming another order touch nothing but the peer list.
        if (!current) return copy(assignedOrders = updatedPeers)
        return when (type) {
            "shipment" -> copy(
                deliveryStatus = event.optString("deliveryStatus", deliveryStatus),
                coveredPathKm = event.optDouble("coveredPathKm", coveredPathKm),
                assignedOrders = updatedPeers
            )
            "order" -> copy(
                orderStatus = event.optString("orderStatus", orderStatus),
                deliveryEtaAt = event.string("deliveryEtaAt") ?: deliveryEtaAt,
                assignedOrders = updatedPeers
            )
            else -> copy(assignedOrders = updatedPeers)
        }
    }

    companion object {
        /**
         * Missing customer, outlet and verification objects become empty JSONObjects, so their
         * lookups yield defaults instead of failing. Address, proof, partner and customer pin stay
         * null when absent.
         */
        fun fromJson(json: JSONObject): RiderDeliveryView {
            val customer = json.optJSONObject("customer") ?: JSONObject()
            val address = json.optJSONObject("deliveryAddress")?.let {
                RiderAddress(
                    line1 = it.string("line1"),
                    line2 = it.string("line2"),
                    city = it.string("city"),
                    state = it.string("state"),
                    pincode = it.string("pincode")
                )
            }
            // Without customerPin both customer coordinates are null, which stops applyEvent from
            // recomputing distance on location events.
            val customerPin = json.optJSONObject("customerPin")
            val outlet = json.optJSONObject("outlet") ?: JSONObject()
            val partner = json.optJSONObject("deliveryPartner")
            val verification = json.optJSONObject("deliveryVerification") ?: JSONObject()
            val proof = json.optJSONObject("deliveryProof")?.let {
                RiderDeliveryProofSummary(
                    recipientName = it.string("recipientName"),
                    capturedAt = it.optString("capturedAt")
                )
            }
            // Missing scalar keys get fixed defaults: the shop and outlet names, an orderNo dash,
            // the statuses "open" and "ready_to_ship", and "INR". A missing coveredPathKm becomes
            // 0.0 and missing amounts become 0. The server key "ringingOffers" feeds the offers
            // field.
            return RiderDeliveryView(
                shopSlug = json.optString("shopSlug"),
                shopName = json.optString("shopName", "Acme merchant"),
                businessType = json.string("businessType"),
                orderId = json.optString("orderId"),
                orderNo = json.optString("orderNo", "—"),
                orderStatus = json.optString("orderStatus", "open"),
                deliveryStatus = json.optString("deliveryStatus", "ready_to_ship"),
                otpRequired = verification.optBoolean("required"),
                otpVerified = verification.optBoolean("verified"),
                deliveryProof = proof,
                deliveryEtaAt = json.string("deliveryEtaAt"),
                trackingUrl = json.string("trackingUrl"),
                totalMinor = json.optLong("totalMinor"),
                paidMinor = json.optLong("paidMinor"),
                balanceMinor = json.optLong("balanceMinor"),
                paymentChoice = json.string("paymentChoice"),
                codReported = json.optBoolean("codReported"),
                currency = json.optString("currency", "INR"),
                wallet = json.optJSONObject("wallet")?.toRiderWallet(),
                customerName = customer.string("name"),
                customerPhone = customer.string("phone"),
                address = address,
                deliveryGuide = json.string("deliveryGuide"),
                customerLat = customerPin?.number("lat"),
                customerLng = customerPin?.number("lng"),
                outletName = outlet.optString("name", "Pickup location"),
                outletPhone = outlet.string("phone"),
                outletLat = outlet.number("lat"),
                outletLng = outlet.number("lng"),
                partnerName = partner?.string("name"),
                partnerPhone = partner?.string("phone"),
                provider = partner?.string("provider"),
                vehicleType = partner?.string("vehicleType"),
                vehicleNumber = partner?.string("vehicleNumber"),
                riderPin = json.optJSONObject("riderPin")?.let { riderPinFromJson(it) },
                items = json.optJSONArray("items").asItems(),
                assignedOrders = json.optJSONArray("assignedOrders").asAssignedOrders(),
                offers = json.optJSONArray("ringingOffers").asOffers(),
                distanceKm = json.number("distanceKm"),
                etaMinutes = json.optIntOrNull("etaMinutes"),
                coveredPathKm = json.optDouble("coveredPathKm", 0.0)
            )
        }
    }
}
