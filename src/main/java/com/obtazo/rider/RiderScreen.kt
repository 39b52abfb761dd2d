/*
 * Draws the rider's home screen as one of three states: a link form when there is no token, a
 * waiting or error view when there is a token but no order, and otherwise the full order with
 * dispatch offers and the rider's other assigned orders. The screen only renders RiderUiState and
 * reports every action through its callbacks. The only state it holds itself is the text typed
 * into the link, OTP and cash fields. OrderContent draws the order cards and action rows, and the
 * shared idle flag turns off network-bound buttons while an action or refresh is running.
 */
package com.obtazo.rider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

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
    HomePage {
        val order = state.order
        when {
            state.token == null -> {
                // Kept through configuration changes and passed raw, even when empty, to
                // onConnect.
                var link by rememberSaveable { mutableStateOf("") }
                Text("Connect rider link", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("Paste the rider link or delivery token shared by the store.", color = RiderMuted, fontSize = 13.sp)
                HomeField(link, { link = it }, "Rider link or token", "link")
                HomeMessages(state.notice, state.error)
                HomeButton("Connect", idle) { onConnect(link) }
            }
            // There is a token but no delivery yet, either still loading or after a failure.
            order == null -> {
                // After a failed sign-in only the error is left to show.
                if (state.loading || state.error == null) {
                    Text("Waiting for delivery details…", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                HomeMessages(state.notice, state.error)
                SignOutButton(onSignOut)
            }
            else -> {
                OrderContent(
                    state, order, idle, onRefresh, onOpenRoute, onCallCustomer, onShareLocation,
                    onStopLocation, onToggleOverlay, onUpdateStatus, onVerifyOtp, onRecordCod
                )
                // Each offer gets its own card; the reply goes to the caller as the offer plus
                // "accept" or "decline".
                order.offers.forEach { offer ->
                    HomeCard {
                        // For example, 3.14 km gives " · 3.1 km", and a missing distance adds
                        // nothing.
                        val distance = offer.distanceKm?.let { " · ${String.format(Locale.US, "%.1f", it)} km" }.orEmpty()
                        Text("Offer for ${offer.riderName}", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("Wave ${offer.wave}$distance", color = RiderMuted, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            HomeButton("Accept", idle, modifier = Modifier.weight(1f)) { onRespondOffer(offer, "accept") }
                            HomeButton("Decline", idle, outlined = true, modifier = Modifier.weight(1f)) { onRespondOffer(offer, "decline") }
                        }
                    }
                }
                // The order being shown is left out so it is not listed twice. Switching passes
                // that order's riderUrl to the caller.
                val others = order.assignedOrders.filter { it.orderId != order.orderId }
                if (others.isNotEmpty()) {
                    HomeCard {
                        Text("Other assigned orders", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        others.forEach { other ->
                            Text(
                                listOfNotNull("#${other.orderNo}", other.customerName, other.area, statusLabel(other.deliveryStatus))
                                    .joinToString(" · "),
                                color = RiderMuted,
                                fontSize = 12.sp
                            )
                            HomeButton("Switch to #${other.orderNo}", idle, outlined = true) {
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
    // Empty when there is no address. The same string goes to the Route callback along with the
    // coordinates, which may be null.
    val address = order.address?.display().orEmpty()
    HomeCard {
        Text("${order.shopName} · #${order.orderNo}", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(statusLabel(order.deliveryStatus), color = Leaf, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The connected flag only changes this label; the order data shown stays the same.
        Text(
            if (state.connected) "Live" else "Reconnecting…",
            color = if (state.connected) Leaf else RiderMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    HomeMessages(state.notice, state.error)
    HomeCard {
        Text(order.customerName ?: "Customer", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (address.isNotEmpty()) Text(address, color = Ink, fontSize = 13.sp)
        order.deliveryGuide?.takeIf { it.isNotBlank() }?.let {
            Text("Guide: $it", color = RiderMuted, fontSize = 12.sp)
        }
        // For example, 4.0 km and 12 minutes give "4.0 km · ETA 12 min". A single value shows on
        // its own, and with neither the line is hidden.
        val trip = listOfNotNull(
            order.distanceKm?.let { "${String.format(Locale.US, "%.1f", it)} km" },
            order.etaMinutes?.let { "ETA $it min" }
        )
        if (trip.isNotEmpty()) {
            Text(trip.joinToString(" · "), color = RiderMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    HomeCard {
        order.items.forEach { item ->
            Text("${item.quantity} × ${item.name}", color = Ink, fontSize = 13.sp)
            item.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = RiderMuted, fontSize = 12.sp) }
        }
        // Amounts stay in minor units in the state and are formatted with the order's currency
        // only for display.
        Text("Total ${formatMoney(order.currency, order.totalMinor)}", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(
            "Paid ${formatMoney(order.currency, order.paidMinor)} · Balance ${formatMoney(order.currency, order.balanceMinor)}",
            color = RiderMuted,
            fontSize = 12.sp
        )
        // An exact, case-sensitive match on "cod"; the cash card below uses the same test.
        if (order.paymentChoice == "cod") Text("Cash on delivery", color = Leaf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only Refresh waits for idle. Route, Call, sharing and the overlay toggle stay enabled
        // during network work.
        HomeButton("Refresh", idle, modifier = Modifier.weight(1f)) { onRefresh() }
        HomeButton("Route", modifier = Modifier.weight(1f)) { onOpenRoute(order.customerLat, order.customerLng, address) }
        HomeButton("Call", modifier = Modifier.weight(1f)) { onCallCustomer() }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // locationSharing decides which of the two buttons is shown, and the caller flips it.
        if (state.locationSharing) {
            HomeButton("Stop sharing", outlined = true, modifier = Modifier.weight(1f)) { onStopLocation() }
        } else {
            HomeButton("Share location", modifier = Modifier.weight(1f)) { onShareLocation() }
        }
        HomeButton(
            if (state.overlayEnabled) "Floating card: on" else "Floating card: off",
            outlined = !state.overlayEnabled,
            modifier = Modifier.weight(1f)
        ) { onToggleOverlay() }
    }
    // Unknown statuses offer no next step.
    nextDeliveryStatus(order.deliveryStatus)?.let { next ->
        HomeButton("Mark ${statusLabel(next)}", idle) { onUpdateStatus(next) }
    }
    if (order.otpRequired && !order.otpVerified) {
        // Keyed by orderId, so switching to another order starts with an empty code field.
        var otp by rememberSaveable(order.orderId) { mutableStateOf("") }
        HomeCard {
            Text("Delivery code", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The code goes to onVerifyOtp as typed, with no length check here.
            HomeField(otp, { otp = it }, "Code from the customer", "otp", KeyboardType.Number)
            HomeButton("Verify", idle) { onVerifyOtp(otp) }
        }
    }
    // The card goes away once the server reports the cash as recorded.
    if (order.paymentChoice == "cod" && !order.codReported) {
        var cash by rememberSaveable(order.orderId) { mutableStateOf("") }
        HomeCard {
            Text("Cash collected", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            HomeField(cash, { cash = it }, "Amount in ${order.currency}", "cod", KeyboardType.Decimal)
            // The typed text is converted to minor units with the order's currency only when
            // Record is tapped.
            HomeButton("Record", idle) { onRecordCod(toMinor(order.currency, cash)) }
        }
    }
}

@Composable
private fun SignOutButton(onSignOut: () -> Unit) {
    // Not gated by idle, so the rider can sign out while an action is running.
    HomeButton("Sign out", outlined = true) { onSignOut() }
}
