/*
 * Converts parsed JSON objects into the rider model values: login results, the order feed
 * snapshot, device sessions, the wallet summary and delivery history. The internal entry points
 * share private array converters and two null-aware field readers. Missing data does not throw:
 * absent arrays become empty lists, array elements that are not objects are skipped, and absent
 * fields fall back to org.json defaults or to explicit values such as "INR". The functions keep no
 * state and can be called in any order.
 */
package com.obtazo.rider

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing token becomes the empty string. When "rider" is absent or not an object, a placeholder
 * profile is used instead: empty id and phone, name "Rider", on duty, shared pool disabled, and no
 * vehicle or location.
 */
internal fun JSONObject.toSharedRiderAuth(): RiderAuthResult {
    return RiderAuthResult(
        token = optString("token"),
        rider = optJSONObject("rider")?.toSharedProfile()
            ?: SharedRiderProfile("", "Rider", "", null, null, true, false, null, null),
        scopedOrgCode = optStrOrNull("scopedOrgCode"),
        stores = optJSONArray("stores").toLinkedStores(),
    )
}

/**
 * Uses the same placeholder profile as the auth parser. canPickAllRestaurants is false when
 * missing. Available and active orders go through the same converter, so both lists carry
 * identical fields.
 */
internal fun JSONObject.toFeedSnapshot(): RiderFeedSnapshot {
    return RiderFeedSnapshot(
        rider = optJSONObject("rider")?.toSharedProfile()
            ?: SharedRiderProfile("", "Rider", "", null, null, true, false, null, null),
        scopedOrgCode = optStrOrNull("scopedOrgCode"),
        stores = optJSONArray("stores").toLinkedStores(),
        canPickAllRestaurants = optBoolean("canPickAllRestaurants"),
        availableOrders = optJSONArray("availableOrders").toPoolOrders(),
        activeOrders = optJSONArray("activeOrders").toPoolOrders(),
        participatingStores = optJSONArray("participatingStores").toParticipatingStores(),
    )
}

/**
 * Returns an empty list when "sessions" is missing. An entry that is not an object, or whose
 * sessionId fails the pattern, is dropped on its own without discarding the rest of the list.
 */
internal fun JSONObject.toDeviceSessions(): List<RiderDeviceSession> {
    val out = mutableListOf<RiderDeviceSession>()
    val arr = optJSONArray("sessions") ?: return out
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // Only sessions whose id is a well-formed UUID are kept.
        val sessionId = obj.optString("sessionId")
            .takeIf { it.matches(Regex("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) }
            ?.lowercase()
            ?: continue
        // The three timestamps are kept as raw strings without parsing, and a missing one becomes
        // "". current is false unless set.
        out += RiderDeviceSession(
            sessionId = sessionId,
            deviceName = obj.optStrOrNull("deviceName"),
            current = obj.optBoolean("current"),
            createdAt = obj.optString("createdAt"),
            lastSeenAt = obj.optString("lastSeenAt"),
            expiresAt = obj.optString("expiresAt"),
        )
    }
    return out
}

/**
 * A missing name becomes "Delivery Rider", which differs from the "Rider" placeholder used when
 * the whole profile is absent. onDuty defaults to true and sharedPoolEnabled to false. Blank
 * vehicle fields become null.
 */
internal fun JSONObject.toSharedProfile(): SharedRiderProfile {
    return SharedRiderProfile(
        id = optString("id"),
        name = optString("name", "Delivery Rider"),
        phone = optString("phone"),
        vehicleType = optStrOrNull("vehicleType"),
        vehicleNumber = optStrOrNull("vehicleNumber"),
        onDuty = optBoolean("onDuty", true),
        sharedPoolEnabled = optBoolean("sharedPoolEnabled", false),
        liveLat = optDoubleOrNull("liveLat"),
        liveLng = optDoubleOrNull("liveLng"),
    )
}

/**
 * The receiver is nullable, so callers pass the result of optJSONArray directly and null yields an
 * empty list. Per-store onDuty defaults to true, while sharedByOwner and acceptSharedRiders
 * default to false.
 */
private fun JSONArray?.toLinkedStores(): List<RiderLinkedStore> {
    val out = mutableListOf<RiderLinkedStore>()
    val arr = this ?: return out
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        out += RiderLinkedStore(
            tenantId = obj.optString("tenantId"),
            orgCode = obj.optString("orgCode"),
            storeName = obj.optString("storeName"),
            partnerId = obj.optString("partnerId"),
            sharedByOwner = obj.optBoolean("sharedByOwner"),
            acceptSharedRiders = obj.optBoolean("acceptSharedRiders"),
            onDuty = obj.optBoolean("onDuty", true),
        )
    }
    return out
}

/**
 * linked is false when missing, and the names default to empty strings.
 */
private fun JSONArray?.toParticipatingStores(): List<RiderParticipatingStore> {
    val out = mutableListOf<RiderParticipatingStore>()
    val arr = this ?: return out
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        out += RiderParticipatingStore(
            orgCode = obj.optString("orgCode"),
            storeName = obj.optString("storeName"),
            linked = obj.optBoolean("linked"),
        )
    }
    return out
}

/**
 * Money fields are Long minor units and are 0 when missing. orderNo falls back to a dash, currency
 * to "INR" and deliveryStatus to "ready_to_ship". Coordinates and distance become null rather than
 * NaN when absent.
 */
private fun JSONArray?.toPoolOrders(): List<RiderPoolOrder> {
    val out = mutableListOf<RiderPoolOrder>()
    val arr = this ?: return out
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        out += RiderPoolOrder(
            orgCode = obj.optString("orgCode"),
            storeName = obj.optString("storeName"),
            orderId = obj.optString("orderId"),
            orderNo = obj.optString("orderNo", "—"),
            outletName = obj.optStrOrNull("outletName"),
            outletPhone = obj.optStrOrNull("outletPhone"),
            outletAddress = obj.optStrOrNull("outletAddress"),
            outletLat = obj.optDoubleOrNull("outletLat"),
            outletLng = obj.optDoubleOrNull("outletLng"),
            customerName = obj.optStrOrNull("customerName"),
            customerPhone = obj.optStrOrNull("customerPhone"),
            dropArea = obj.optStrOrNull("dropArea"),
            dropAddress = obj.optStrOrNull("dropAddress"),
            dropLat = obj.optDoubleOrNull("dropLat"),
            dropLng = obj.optDoubleOrNull("dropLng"),
            paymentChoice = obj.optStrOrNull("paymentChoice"),
            totalMinor = obj.optLong("totalMinor"),
            codDueMinor = obj.optLong("codDueMinor"),
            currency = obj.optString("currency", "INR"),
            estimatedEarningMinor = obj.optLong("estimatedEarningMinor"),
            deliveryStatus = obj.optString("deliveryStatus", "ready_to_ship"),
            riderShareToken = obj.optStrOrNull("riderShareToken"),
            distanceKm = obj.optDoubleOrNull("distanceKm"),
            isSharedPoolOrder = obj.optBoolean("isSharedPoolOrder"),
            assignedToMe = obj.optBoolean("assignedToMe"),
            createdAt = obj.optString("createdAt"),
        )
    }
    return out
}

/**
 * Returns null for a missing key, a JSON null, or a value that is empty or only whitespace. For
 * example, "  " gives null, while " A1 " is returned unchanged with its spaces.
 */
private fun JSONObject.optStrOrNull(key: String): String? {
    return if (isNull(key) || !has(key)) null else optString(key).ifBlank { null }
}

// Missing, null, NaN or infinite values all map to null.
private fun JSONObject.optDoubleOrNull(key: String): Double? {
    // optDouble coerces numeric strings, so "12.5" yields 12.5, while a non-numeric string yields
    // NaN and therefore null.
    return if (isNull(key) || !has(key)) null else optDouble(key).takeIf { it.isFinite() }
}
/**
 * Builds three independent lists (store wallets, ledger entries and COD items), each skipping
 * non-object elements, then attaches the top-level totals. The totals are taken as sent and are
 * not recomputed from the per-store wallets.
 */
internal fun JSONObject.toWalletSummary(): RiderWalletSummary {
    val storeWallets = mutableListOf<RiderStoreWallet>()
    val walletsArr = optJSONArray("storeWallets")
    if (walletsArr != null) {
        for (i in 0 until walletsArr.length()) {
            val o = walletsArr.optJSONObject(i) ?: continue
            // bankAccount is null when the key is absent or not an object. All amounts default to
            // 0.
            storeWallets += RiderStoreWallet(
                orgCode = o.optString("orgCode"),
                storeName = o.optString("storeName"),
                partnerId = o.optString("partnerId"),
                currency = o.optString("currency", "INR"),
                earningPerDeliveryMinor = o.optLong("earningPerDeliveryMinor"),
                availableMinor = o.optLong("availableMinor"),
                assignedCodMinor = o.optLong("assignedCodMinor"),
                collectedCodPendingMinor = o.optLong("collectedCodPendingMinor"),
                codVarianceMinor = o.optLong("codVarianceMinor"),
                bankAccount = o.optJSONObject("bankAccount")?.toBankView(),
            )
        }
    }
    val entries = mutableListOf<RiderLedgerEntryView>()
    val eArr = optJSONArray("entries")
    if (eArr != null) {
        for (i in 0 until eArr.length()) {
            val e = eArr.optJSONObject(i) ?: continue
            // amountMinor keeps whatever sign it is sent with. orderId and reason become null when
            // blank.
            entries += RiderLedgerEntryView(
                id = e.optString("id"),
                orgCode = e.optString("orgCode"),
                storeName = e.optString("storeName"),
                orderId = e.optStrOrNull("orderId"),
                entryType = e.optString("entryType"),
                amountMinor = e.optLong("amountMinor"),
                currency = e.optString("currency", "INR"),
                reason = e.optStrOrNull("reason"),
                createdAt = e.optString("createdAt"),
            )
        }
    }
    val codItems = mutableListOf<RiderCodReconciliationView>()
    val cArr = optJSONArray("codItems")
    if (cArr != null) {
        for (i in 0 until cArr.length()) {
            val c = cArr.optJSONObject(i) ?: continue
            codItems += RiderCodReconciliationView(
                id = c.optString("id"),
                orgCode = c.optString("orgCode"),
                storeName = c.optString("storeName"),
                orderId = c.optString("orderId"),
                orderNo = c.optString("orderNo"),
                expectedMinor = c.optLong("expectedMinor"),
                collectedMinor = if (c.isNull("collectedMinor")) null else c.optLong("collectedMinor"),
                remittedMinor = c.optLong("remittedMinor"),
                varianceMinor = c.optLong("varianceMinor"),
                remainingMinor = c.optLong("remainingMinor"),
                status = c.optString("status"),
                currency = c.optString("currency", "INR"),
                reportedAt = c.optStrOrNull("reportedAt"),
            )
        }
    }
    return RiderWalletSummary(
        walletEnabled = optBoolean("walletEnabled", true),
        pausedStoreCount = optInt("pausedStoreCount", 0).coerceAtLeast(0),
        currency = optString("currency", "INR"),
        totalAvailableMinor = optLong("totalAvailableMinor"),
        totalAssignedCodMinor = optLong("totalAssignedCodMinor"),
        totalCollectedCodPendingMinor = optLong("totalCollectedCodPendingMinor"),
        totalCodVarianceMinor = optLong("totalCodVarianceMinor"),
        bankAccount = optJSONObject("bankAccount")?.toBankView(),
        storeWallets = storeWallets,
        entries = entries,
        codItems = codItems,
    )
}

/**
 * holder, last4 and ifsc default to empty strings and status to "pending". upiMasked becomes null
 * when blank.
 */
private fun JSONObject.toBankView(): RiderBankAccountView {
    return RiderBankAccountView(
        holder = optString("holder"),
        last4 = optString("last4"),
        ifsc = optString("ifsc"),
        status = optString("status", "pending"),
        hasUpi = optBoolean("hasUpi"),
        upiMasked = optStrOrNull("upiMasked"),
    )
}

/**
 * Returns an empty list when "items" is missing. orderNo falls back to a dash, deliveryStatus to
 * "delivered" and currency to "INR". completedAt stays a raw string.
 */
internal fun JSONObject.toHistoryItems(): List<RiderHistoryItem> {
    val out = mutableListOf<RiderHistoryItem>()
    val arr = optJSONArray("items") ?: return out
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        out += RiderHistoryItem(
            orgCode = o.optString("orgCode"),
            storeName = o.optString("storeName"),
            orderId = o.optString("orderId"),
            orderNo = o.optString("orderNo", "—"),
            outletName = o.optStrOrNull("outletName"),
            customerName = o.optStrOrNull("customerName"),
            dropArea = o.optStrOrNull("dropArea"),
            dropAddress = o.optStrOrNull("dropAddress"),
            paymentChoice = o.optStrOrNull("paymentChoice"),
            totalMinor = o.optLong("totalMinor"),
            currency = o.optString("currency", "INR"),
            earningMinor = o.optLong("earningMinor"),
            codStatus = o.optStrOrNull("codStatus"),
            deliveryStatus = o.optString("deliveryStatus", "delivered"),
            completedAt = o.optString("completedAt"),
        )
    }
    return out
}
