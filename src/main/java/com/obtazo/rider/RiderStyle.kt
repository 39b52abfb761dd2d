package com.obtazo.rider

import androidx.compose.ui.graphics.Color
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

val RiderGreen = Color(0xFF137C62)
val RiderMint = Color(0xFFE3F4EC)
val RiderMuted = Color(0xFF5F7A72)
val RiderInk = Color(0xFF18332C)
val RiderLeaf = Color(0xFF0F6B3A)
val Leaf = RiderGreen
val Canvas = Color(0xFFF4F7F4)
val Ink = RiderInk

/** Delivery statuses in the order a rider moves through them. */
private val deliveryFlow = listOf("ready_to_ship", "picked_up", "in_transit", "out_for_delivery", "delivered")

/** The next status in the delivery flow; null after "delivered" or for an unknown status. */
fun nextDeliveryStatus(current: String): String? =
    deliveryFlow.indexOf(current).takeIf { it >= 0 }?.let { deliveryFlow.getOrNull(it + 1) }

/** Words a rider reads for a delivery status code; unknown codes are spelled out from the code. */
fun statusLabel(status: String): String =
    when (status) {
        "ready_to_ship" -> "Ready to ship"
        "picked_up" -> "Picked up"
        "in_transit" -> "In transit"
        "out_for_delivery" -> "Out for delivery"
        "delivered" -> "Delivered"
        else -> status.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

/** Minor units shown in the currency's own fraction digits, e.g. ("INR", 12550) gives "INR 125.50". */
fun formatMoney(currency: String, minor: Long): String =
    "$currency ${BigDecimal.valueOf(minor, fractionDigits(currency)).toPlainString()}"

/**
 * Typed major units to minor units in the currency's fraction digits, e.g. ("INR", "125.5") gives
 * 12550. Text that is not a plain amount, or has more decimals than the currency, gives -1.
 */
fun toMinor(currency: String, text: String): Long =
    runCatching { BigDecimal(text.trim()).movePointRight(fractionDigits(currency)).longValueExact() }.getOrDefault(-1L)

/** The currency's minor-unit digits; 2 for a code the JDK does not know. */
private fun fractionDigits(currency: String): Int =
    runCatching { Currency.getInstance(currency).defaultFractionDigits }.getOrDefault(2).coerceAtLeast(0)
