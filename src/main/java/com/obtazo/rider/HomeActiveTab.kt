package com.obtazo.rider

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tab 1: the rider's active orders, one selected, with its detail and delivery steps. */
@Composable
internal fun HomeActiveTab(
    state: SharedRiderUiState,
    onSelectActiveOrder: (String, String) -> Unit,
    onAdvanceStatus: (String, String, String) -> Unit,
    onVerifyCustomerOtp: (String, String, String) -> Unit,
    onSaveProof: (String, String, String?, List<List<RiderSignaturePoint>>, () -> Unit) -> Unit,
    onReportCod: (String, String, String, String) -> Unit,
    onToggleOverlay: (Boolean, RiderPoolOrder?) -> Unit,
    onOpenTrip: (String?) -> Unit,
    onOpenMaps: (Double?, Double?, String?) -> Unit,
    onCall: (String?) -> Unit,
    onWhatsApp: (String?, String?) -> Unit,
) {
    val active = state.feed?.activeOrders.orEmpty()
    if (active.isEmpty()) HomeNote("No active deliveries. Take an order from the Pick tab.")
    active.forEach { order ->
        val selected = state.selectedOrderKey == "${order.orgCode}:${order.orderId}"
        HomeCard(color = if (selected) RiderMint else Color.White) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onSelectActiveOrder(order.orgCode, order.orderId) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("${order.storeName} · #${order.orderNo}", color = RiderInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(statusLabel(order.deliveryStatus), color = RiderLeaf, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    val key = state.selectedOrderKey ?: return
    val order = active.firstOrNull { "${it.orgCode}:${it.orderId}" == key }
    val orgCode = order?.orgCode ?: key.substringBefore(':')
    val detail = state.selectedOrderDetail?.takeIf { it.orderId == key.substringAfter(':') }
    val phone = detail?.customerPhone ?: order?.customerPhone
    val orderNo = detail?.orderNo ?: order?.orderNo.orEmpty()
    HomeCard {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HomeRowButton("Navigate") {
                onOpenMaps(
                    detail?.customerLat ?: order?.dropLat,
                    detail?.customerLng ?: order?.dropLng,
                    detail?.address?.display()?.ifBlank { null } ?: order?.dropAddress ?: order?.dropArea
                )
            }
            HomeRowButton("Call") { onCall(phone) }
            HomeRowButton("WhatsApp") { onWhatsApp(phone, "Hi, this is your delivery rider for order #$orderNo.") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HomeRowButton("Open trip") { onOpenTrip(order?.riderShareToken) }
            HomeRowButton(if (state.overlayEnabled) "Floating card off" else "Floating card on") {
                onToggleOverlay(!state.overlayEnabled, order)
            }
        }
    }
    if (detail == null) {
        HomeNote("Loading order details…")
    } else {
        HomeOrderDetail(state, orgCode, detail, order, onAdvanceStatus, onVerifyCustomerOtp, onReportCod)
        HomeProofCard(state.busy, detail) { recipient, strokes, onSaved -> onSaveProof(orgCode, detail.orderId, recipient, strokes, onSaved) }
    }
}

@Composable
private fun RowScope.HomeRowButton(label: String, onClick: () -> Unit) =
    HomeButton(label, outlined = true, modifier = Modifier.weight(1f), onClick = onClick)

@Composable
private fun HomeOrderDetail(
    state: SharedRiderUiState,
    orgCode: String,
    detail: RiderDeliveryView,
    order: RiderPoolOrder?,
    onAdvanceStatus: (String, String, String) -> Unit,
    onVerifyCustomerOtp: (String, String, String) -> Unit,
    onReportCod: (String, String, String, String) -> Unit,
) {
    HomeCard {
        HomeTitle("Order #${detail.orderNo} · ${detail.shopName}")
        Text("Status: ${statusLabel(detail.deliveryStatus)}", color = RiderLeaf, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        HomeNote("Pickup: ${detail.outletName}", RiderInk)
        HomeNote("Customer: ${detail.customerName ?: "—"}${detail.customerPhone?.let { " · $it" }.orEmpty()}", RiderInk)
        HomeNote("Address: ${detail.address?.display()?.ifBlank { null } ?: order?.dropAddress ?: order?.dropArea ?: "—"}")
        detail.deliveryGuide?.let { HomeNote("Note: $it") }
        detail.items.forEach { item ->
            HomeNote("${item.quantity} × ${item.name}${item.note?.let { " ($it)" }.orEmpty()}", RiderInk)
        }
        HomeNote("Total ${formatMoney(detail.currency, detail.totalMinor)} · Balance ${formatMoney(detail.currency, detail.balanceMinor)}")
        nextDeliveryStatus(detail.deliveryStatus)?.let { next ->
            HomeButton("Mark ${statusLabel(next).lowercase()}", !state.busy) { onAdvanceStatus(orgCode, detail.orderId, next) }
        }
    }
    if (detail.otpRequired && !detail.otpVerified) {
        var otp by rememberSaveable(detail.orderId) { mutableStateOf("") }
        HomeCard {
            HomeTitle("Customer delivery code")
            HomeField(otp, { otp = it.filter(Char::isDigit) }, "Code from the customer", "customerOtp", KeyboardType.NumberPassword)
            HomeButton("Verify customer code", !state.busy) { onVerifyCustomerOtp(orgCode, detail.orderId, otp.trim()) }
        }
    }
    if ((detail.paymentChoice ?: order?.paymentChoice) == "cod") {
        var amount by rememberSaveable(detail.orderId) { mutableStateOf("") }
        var reason by rememberSaveable(detail.orderId) { mutableStateOf("") }
        HomeCard {
            HomeTitle("Cash on delivery")
            HomeNote(
                if (detail.codReported) "Cash collection already reported."
                else "Collect ${formatMoney(detail.currency, detail.balanceMinor)} from the customer."
            )
            HomeField(amount, { amount = it }, "Cash collected (${detail.currency})", "codAmount", KeyboardType.Decimal)
            HomeField(reason, { reason = it }, "Reason if the amount differs", "codReason")
            HomeButton("Report cash collected", !state.busy) { onReportCod(orgCode, detail.orderId, amount.trim(), reason.trim()) }
        }
    }
}

/** Recipient name and a signature pad; strokes are sent scaled to 0..1 of the pad. */
@Composable
private fun HomeProofCard(
    busy: Boolean,
    detail: RiderDeliveryView,
    onSave: (String?, List<List<RiderSignaturePoint>>, () -> Unit) -> Unit,
) {
    var recipient by rememberSaveable(detail.orderId) { mutableStateOf("") }
    val strokes = remember(detail.orderId) { mutableStateListOf<List<Offset>>() }
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    HomeCard {
        HomeTitle("Proof of delivery")
        detail.deliveryProof?.let { HomeNote("Proof saved${it.recipientName?.let { name -> " · received by $name" }.orEmpty()}", RiderLeaf) }
        HomeField(recipient, { recipient = it }, "Recipient name", "recipient")
        HomeNote("Signature")
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(Color(0xFFF7FAF8), RoundedCornerShape(12.dp))
                .border(1.dp, RiderMuted.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .onSizeChanged { padSize = it }
                .testTag("signaturePad")
                .pointerInput(detail.orderId) {
                    detectDragGestures(onDragStart = { strokes.add(listOf(it)) }) { change, _ ->
                        change.consume()
                        strokes[strokes.lastIndex] = strokes.last() + change.position
                    }
                }
        ) {
            strokes.forEach { stroke ->
                val path = Path().apply {
                    moveTo(stroke[0].x, stroke[0].y)
                    stroke.forEach { lineTo(it.x, it.y) }
                }
                drawPath(path, RiderInk, style = Stroke(width = 3.dp.toPx()))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HomeRowButton("Clear signature") { strokes.clear() }
            HomeButton("Save proof", !busy, modifier = Modifier.weight(1f)) {
                val w = padSize.width.coerceAtLeast(1).toDouble()
                val h = padSize.height.coerceAtLeast(1).toDouble()
                val scaled = strokes.map { stroke ->
                    stroke.map { RiderSignaturePoint((it.x / w).coerceIn(0.0, 1.0), (it.y / h).coerceIn(0.0, 1.0)) }
                }
                onSave(recipient.trim().ifBlank { null }, scaled) { strokes.clear() }
            }
        }
    }
}
