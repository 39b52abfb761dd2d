/*
 * Converts rider-side JSON payloads into wallet, GPS pin, item, order and offer models, and
 * computes haversine distances between coordinates. The helpers string, number and optIntOrNull
 * return null for optional fields, while optString, optLong and optInt defaults fill the required
 * ones. Each array converter treats a null array as empty and drops elements that are not JSON
 * objects.
 */
package com.obtazo.rider

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing amounts become 0 through optLong. Currency falls back to INR and bank status to pending,
 * and an absent bankAccount object gives a null account rather than an empty one.
 */
internal fun JSONObject.toRiderWallet(): RiderWallet =
    RiderWallet(
        availableMinor = optLong("availableMinor"),
        assignedCodMinor = optLong("assignedCodMinor"),
        collectedCodPendingMinor = optLong("collectedCodPendingMinor"),
        codVarianceMinor = optLong("codVarianceMinor"),
        currency = optString("currency", "INR"),
        bankAccount = optJSONObject("bankAccount")?.let {
            RiderBankAccount(
                holder = it.optString("holder"),
                last4 = it.optString("last4"),
                ifsc = it.optString("ifsc"),
                status = it.optString("status", "pending"),
            )
        },
        entries = optJSONArray("entries").asWalletEntries(),
    )

/** Null-safe JSON accessors: absent or null key → null, otherwise the value
 *  (blank strings and non-finite numbers also map to null). */
internal fun JSONObject.string(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * optDouble yields NaN for a value it cannot read as a number, so the finiteness check also turns
 * unparseable strings into null.
 */
internal fun JSONObject.number(key: String): Double? =
    if (isNull(key) || !has(key)) null else optDouble(key).takeIf { it.isFinite() }

/**
 * Only an absent or JSON-null key gives null; a present value that optInt cannot parse still
 * becomes 0.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    if (isNull(key) || !has(key)) null else optInt(key)

/** Parses a rider GPS pin. */
internal fun riderPinFromJson(json: JSONObject): RiderPin =
    RiderPin(
        lat = json.optDouble("lat"),
        lng = json.optDouble("lng"),
        name = json.string("riderName"),
        phone = json.string("riderPhone"),
        headingDeg = json.number("headingDeg"),
        speedKmh = json.number("speedKmh"),
        accuracyM = json.number("accuracyM"),
        updatedAt = json.string("updatedAt"),
    )

/**
 * A missing amountMinor reads as 0. Blank orderId or reason values become null because they go
 * through string().
 */
private fun JSONArray?.asWalletEntries(): List<RiderWalletEntry> =
    (0 until (this?.length() ?: 0)).mapNotNull { idx ->
        val item = this?.optJSONObject(idx) ?: return@mapNotNull null
        RiderWalletEntry(
            orderId = item.string("orderId"),
            entryType = item.optString("entryType"),
            amountMinor = item.optLong("amountMinor"),
            currency = item.optString("currency", "INR"),
            reason = item.string("reason"),
        )
    }

/**
 * A missing name shows as "Item" and a missing quantity counts as 1.
 */
internal fun JSONArray?.asItems(): List<RiderItem> =
    (0 until (this?.length() ?: 0)).mapNotNull { idx ->
        val item = this?.optJSONObject(idx) ?: return@mapNotNull null
        RiderItem(
            name = item.optString("name", "Item"),
            quantity = item.optInt("quantity", 1),
            note = item.string("note"),
        )
    }

/**
 * Missing orderId and riderUrl values become empty strings, orderNo shows "—", and status defaults
 * to ready_to_ship. All batch fields stay null when absent.
 */
internal fun JSONArray?.asAssignedOrders(): List<RiderAssignedOrder> =
    (0 until (this?.length() ?: 0)).mapNotNull { idx ->
        val item = this?.optJSONObject(idx) ?: return@mapNotNull null
        RiderAssignedOrder(
            orderId = item.optString("orderId"),
            orderNo = item.optString("orderNo", "—"),
            deliveryStatus = item.optString("deliveryStatus", "ready_to_ship"),
            customerName = item.string("customerName"),
            area = item.string("area"),
            riderUrl = item.optString("riderUrl"),
            batchId = item.string("batchId"),
            stopSequence = item.optIntOrNull("stopSequence"),
            stopEtaAt = item.string("stopEtaAt"),
            batchStatus = item.string("batchStatus"),
        )
    }

/**
 * Wave defaults to 1. A missing ringToken becomes an empty string rather than null.
 */
internal fun JSONArray?.asOffers(): List<RiderOffer> =
    (0 until (this?.length() ?: 0)).mapNotNull { idx ->
        val offer = this?.optJSONObject(idx) ?: return@mapNotNull null
        RiderOffer(
            riderId = offer.string("riderId"),
            riderName = offer.optString("riderName", "Nearby rider"),
            wave = offer.optInt("wave", 1),
            distanceKm = offer.number("distanceKm"),
            ringToken = offer.optString("ringToken"),
        )
    }

/** Great-circle (haversine) distance in kilometres. */
internal fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    // The term a is the squared half-chord between the points, and it combines the latitude and
    // longitude differences.
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2) * sin(dLng / 2)
    // The radius used is 6371 km. Worked example: for points 1° of latitude apart, a ≈ 7.615e-5,
    // the central angle ≈ 0.017453 rad, and the result ≈ 111.19 km.
    return 6371 * 2 * atan2(sqrt(a), sqrt(1 - a))
}
