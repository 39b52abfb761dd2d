/*
 * Renders the body of one pool-order card: a tag pill with optional distance, the store and order
 * number, pickup and drop lines, a cash-on-delivery pill with optional earnings, a navigation
 * panel and a full-width claim button. Values flow one way from the order and shared state into
 * text. Navigation inputs are passed on to PickOrdersActions, and a claim goes out through
 * onClaimOrder.
 */
package com.obtazo.rider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
internal fun ColumnScope.PickOrdersCardContent(
    order: RiderPoolOrder,
    state: SharedRiderUiState,
    onClaimOrder: (RiderPoolOrder) -> Unit,
    onNavigate: (Double, Double, String) -> Unit,
    inAppNavOrder: MutableState<RiderPoolOrder>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 999.dp radius makes a fully rounded pill: mint for shared pool orders, light
            // grey otherwise.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = if (order.isSharedPoolOrder) RiderMint else Color(0xFFEDF2F7)
            ) {
                PickOrdersTag(order)
            }
            // The weighted spacer pushes the distance to the row's right edge.
            Spacer(Modifier.weight(1f))
            // Distance shows only when present, formatted with Locale.US so the decimal mark stays
            // a dot, e.g. 3.46 becomes "3.5 km".
            order.distanceKm?.let { distance ->
                Text("${String.format(Locale.US, "%.1f", distance)} km", color = RiderMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text("${order.storeName} · #${order.orderNo}", color = RiderInk, fontSize = 16.sp, fontWeight = FontWeight.Black)
        // Pickup falls back to storeName when outletName is null, and the " · address" suffix
        // appears only when outletAddress is non-null.
        Text(
            "Store Pickup: ${order.outletName ?: order.storeName}${order.outletAddress?.let { " · $it" }.orEmpty()}",
            color = RiderInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Drop prefers the full address, then the area, then a fixed placeholder, and is cut to
        // two lines.
        Text(
            "Customer Drop: ${order.dropAddress ?: order.dropArea ?: "Customer address"}",
            color = RiderMuted,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Amber when any cash is due (codDueMinor above zero), mint otherwise.
            Surface(shape = RoundedCornerShape(8.dp), color = if (order.codDueMinor > 0L) Color(0xFFFFF3E0) else RiderMint) {
                PickOrdersCodTag(order)
            }
            // The earnings label is hidden unless the estimate is above zero.
            if (order.estimatedEarningMinor > 0L) {
                Text("Earn ${formatMoney(order.currency, order.estimatedEarningMinor)}", color = RiderLeaf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF0F8FF)) {
            PickOrdersActions(
                order = order,
                onNavigate = onNavigate,
                inAppNavOrder = inAppNavOrder
            )
        }
        // The button is disabled while state.busy is true, so it cannot be tapped during that
        // time.
        Button(
            onClick = { onClaimOrder(order) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp)
        ) {
            Text("Take Order", fontWeight = FontWeight.Bold)
        }
    }
}
