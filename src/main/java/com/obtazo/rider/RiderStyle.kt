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
val Leaf = Color(0xFF137C62)
val Canvas = Color(0xFFF4F7F4)
val Ink = Color(0xFF18332C)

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
fun formatMoney(currency: String, minor: Long): String {
    val digits = runCatching { Currency.getInstance(currency).defaultFractionDigits }.getOrDefault(2).coerceAtLeast(0)
    return "$currency ${BigDecimal.valueOf(minor, digits).toPlainString()}"
}
