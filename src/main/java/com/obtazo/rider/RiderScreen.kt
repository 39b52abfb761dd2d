package com.obtazo.rider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

/** Delivery statuses in the order a rider moves through them; nothing follows "delivered". */
private val deliveryFlow = listOf("ready_to_ship", "picked_up", "in_transit", "out_for_delivery", "delivered")

@Composable
fun RiderScreen(
    state: RiderUiState,
    onConnect: (String) -> Unit,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onOpenRoute: (Double?, Double?, String) -> Unit,
    onCallCustomer: () -> Unit,
    onShareLocation: () -> Unit,
    onStopLocation: () -> Unit,
    onToggleOverlay: () -> Unit,
    onUpdateStatus: (String) -> Unit,
    onVerifyOtp: (String) -> Unit,
    onRecordCod: (Long) -> Unit,
    onRespondOffer: (RiderOffer, String) -> Unit,
    onSwitchOrder: (String) -> Unit,
) {
    // Buttons that start network work are disabled until the current one finishes.
    val idle = !state.actionBusy && !state.refreshing
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val order = state.order
            when {
                state.token == null -> {
                    var link by rememberSaveable { mutableStateOf("") }
                    Text("Connect rider link", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text("Paste the rider link or delivery token shared by the store.", color = RiderMuted, fontSize = 13.sp)
                    OutlinedTextField(
                        value = link,
                        onValueChange = { link = it },
                        label = { Text("Rider link or token") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("link")
                    )
                    Messages(state)
                    RiderButton("Connect", idle, Modifier.fillMaxWidth()) { onConnect(link) }
                }
                order == null -> {
                    // After a failed sign-in only the error is left to show.
                    if (state.loading || state.error == null) {
                        Text("Waiting for delivery details…", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    Messages(state)
                    SignOutButton(onSignOut)
                }
                else -> {
                    OrderContent(
                        state, order, idle, onRefresh, onOpenRoute, onCallCustomer, onShareLocation,
                        onStopLocation, onToggleOverlay, onUpdateStatus, onVerifyOtp, onRecordCod
                    )
                    order.offers.forEach { offer ->
                        RiderCard {
                            val distance = offer.distanceKm?.let { " · ${String.format(Locale.US, "%.1f", it)} km" }.orEmpty()
                            Text("Offer for ${offer.riderName}", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("Wave ${offer.wave}$distance", color = RiderMuted, fontSize = 12.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                RiderButton("Accept", idle, Modifier.weight(1f)) { onRespondOffer(offer, "accept") }
                                RiderButton("Decline", idle, Modifier.weight(1f), outlined = true) { onRespondOffer(offer, "decline") }
                            }
                        }
                    }
                    val others = order.assignedOrders.filter { it.orderId != order.orderId }
                    if (others.isNotEmpty()) {
                        RiderCard {
                            Text("Other assigned orders", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            others.forEach { other ->
                                Text(
                                    listOfNotNull("#${other.orderNo}", other.customerName, other.area, statusLabel(other.deliveryStatus))
                                        .joinToString(" · "),
                                    color = RiderMuted,
                                    fontSize = 12.sp
                                )
                                RiderButton("Switch to #${other.orderNo}", idle, Modifier.fillMaxWidth(), outlined = true) {
                                    onSwitchOrder(other.riderUrl)
                                }
                            }
                        }
                    }
                    SignOutButton(onSignOut)
                }
            }
        }
    }
}

@Composable
private fun OrderContent(
    state: RiderUiState,
    order: RiderDeliveryView,
    idle: Boolean,
    onRefresh: () -> Unit,
    onOpenRoute: (Double?, Double?, String) -> Unit,
    onCallCustomer: () -> Unit,
    onShareLocation: () -> Unit,
    onStopLocation: () -> Unit,
    onToggleOverlay: () -> Unit,
    onUpdateStatus: (String) -> Unit,
    onVerifyOtp: (String) -> Unit,
    onRecordCod: (Long) -> Unit,
) {
    val address = order.address?.display().orEmpty()
    RiderCard {
        Text("${order.shopName} · #${order.orderNo}", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(statusLabel(order.deliveryStatus), color = Leaf, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            if (state.connected) "Live" else "Reconnecting…",
            color = if (state.connected) Leaf else RiderMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    Messages(state)
    RiderCard {
        Text(order.customerName ?: "Customer", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (address.isNotEmpty()) Text(address, color = Ink, fontSize = 13.sp)
        order.deliveryGuide?.takeIf { it.isNotBlank() }?.let {
            Text("Guide: $it", color = RiderMuted, fontSize = 12.sp)
        }
        val trip = listOfNotNull(
            order.distanceKm?.let { "${String.format(Locale.US, "%.1f", it)} km" },
            order.etaMinutes?.let { "ETA $it min" }
        )
        if (trip.isNotEmpty()) {
            Text(trip.joinToString(" · "), color = RiderMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    RiderCard {
        order.items.forEach { item ->
            Text("${item.quantity} × ${item.name}", color = Ink, fontSize = 13.sp)
            item.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = RiderMuted, fontSize = 12.sp) }
        }
        Text("Total ${formatMoney(order.currency, order.totalMinor)}", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(
            "Paid ${formatMoney(order.currency, order.paidMinor)} · Balance ${formatMoney(order.currency, order.balanceMinor)}",
            color = RiderMuted,
            fontSize = 12.sp
        )
        if (order.paymentChoice == "cod") Text("Cash on delivery", color = Leaf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RiderButton("Refresh", idle, Modifier.weight(1f)) { onRefresh() }
        RiderButton("Route", true, Modifier.weight(1f)) { onOpenRoute(order.customerLat, order.customerLng, address) }
        RiderButton("Call", true, Modifier.weight(1f)) { onCallCustomer() }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.locationSharing) {
            RiderButton("Stop sharing", true, Modifier.weight(1f), outlined = true) { onStopLocation() }
        } else {
            RiderButton("Share location", true, Modifier.weight(1f)) { onShareLocation() }
        }
        RiderButton(
            if (state.overlayEnabled) "Floating card: on" else "Floating card: off",
            true,
            Modifier.weight(1f),
            outlined = !state.overlayEnabled
        ) { onToggleOverlay() }
    }
    // Unknown statuses offer no next step.
    val index = deliveryFlow.indexOf(order.deliveryStatus)
    val next = if (index >= 0) deliveryFlow.getOrNull(index + 1) else null
    if (next != null) {
        RiderButton("Mark ${statusLabel(next)}", idle, Modifier.fillMaxWidth()) { onUpdateStatus(next) }
    }
    if (order.otpRequired && !order.otpVerified) {
        var otp by rememberSaveable(order.orderId) { mutableStateOf("") }
        RiderCard {
            Text("Delivery code", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = otp,
                onValueChange = { otp = it },
                label = { Text("Code from the customer") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().testTag("otp")
            )
            RiderButton("Verify", idle, Modifier.fillMaxWidth()) { onVerifyOtp(otp) }
        }
    }
    if (order.paymentChoice == "cod" && !order.codReported) {
        var cash by rememberSaveable(order.orderId) { mutableStateOf("") }
        RiderCard {
            Text("Cash collected", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = cash,
                onValueChange = { cash = it },
                label = { Text("Amount in ${order.currency}") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth().testTag("cod")
            )
            RiderButton("Record", idle, Modifier.fillMaxWidth()) { onRecordCod(toMinor(order.currency, cash)) }
        }
    }
}

/**
 * Typed major units to minor units in the currency's fraction digits, e.g. ("INR", "125.5") gives
 * 12550. Text that is not a plain amount, or has more decimals than the currency, gives -1.
 */
private fun toMinor(currency: String, text: String): Long {
    val digits = runCatching { Currency.getInstance(currency).defaultFractionDigits }.getOrDefault(2).coerceAtLeast(0)
    return runCatching { BigDecimal(text.trim()).movePointRight(digits).longValueExact() }.getOrDefault(-1L)
}

@Composable
private fun Messages(state: RiderUiState) {
    state.notice?.let { Text(it, color = Leaf, fontSize = 13.sp) }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun RiderCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun SignOutButton(onSignOut: () -> Unit) {
    RiderButton("Sign out", true, Modifier.fillMaxWidth(), outlined = true) { onSignOut() }
}

@Composable
private fun RiderButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    outlined: Boolean = false,
    onClick: () -> Unit
) {
    if (outlined) {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier, shape = RoundedCornerShape(12.dp)) {
            Text(text, fontWeight = FontWeight.Bold)
        }
    } else {
        Button(onClick = onClick, enabled = enabled, modifier = modifier, shape = RoundedCornerShape(12.dp)) {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}
