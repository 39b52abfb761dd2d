package com.obtazo.rider

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HomeTabTitles = listOf("Pick", "Active", "History", "Wallet", "Account")

/** Signed-in home: header, messages, saved-update lines, the five tabs and the open tab. */
@Composable
fun HomeSignedInScreen(
    state: SharedRiderUiState,
    onSelectTab: (tab: Int) -> Unit,
    onToggleDuty: (onDuty: Boolean) -> Unit,
    onDiscardFailedUpdates: () -> Unit,
    onSelectScope: (scope: String, orgCode: String?) -> Unit,
    onClaimOrder: (RiderPoolOrder) -> Unit,
    onSelectActiveOrder: (orgCode: String, orderId: String) -> Unit,
    onAdvanceStatus: (orgCode: String, orderId: String, nextStatus: String) -> Unit,
    onVerifyCustomerOtp: (orgCode: String, orderId: String, otp: String) -> Unit,
    onSaveProof: (orgCode: String, orderId: String, recipient: String?, strokes: List<List<RiderSignaturePoint>>, onSaved: () -> Unit) -> Unit,
    onReportCod: (orgCode: String, orderId: String, majorText: String, reason: String) -> Unit,
    onSaveBankAndUpi: (orgCode: String, holder: String, accountNumber: String, ifsc: String, upiVpa: String) -> Unit,
    onUpdateProfile: (name: String, vehicleType: String, vehicleNumber: String) -> Unit,
    onUpdatePin: (pin: String) -> Unit,
    onJoinStore: (orgCode: String, pin: String) -> Unit,
    onToggleLocation: (enable: Boolean) -> Unit,
    onSyncLocation: () -> Unit,
    onToggleOverlay: (enable: Boolean, order: RiderPoolOrder?) -> Unit,
    onLoadDevices: () -> Unit,
    onRevokeDevice: (sessionId: String) -> Unit,
    onOpenLinkScreen: () -> Unit,
    onSignOut: () -> Unit,
    onOpenTrip: (riderShareToken: String?) -> Unit,
    onOpenMaps: (lat: Double?, lng: Double?, label: String?) -> Unit,
    onCall: (phone: String?) -> Unit,
    onWhatsApp: (phone: String?, text: String?) -> Unit,
) {
    HomePage {
        val rider = state.feed?.rider
        val onDuty = rider?.onDuty ?: false
        HomeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(rider?.name ?: "Rider", color = RiderInk, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(
                        (if (onDuty) "On duty" else "Off duty") + " · " + (if (state.isOnline) "Online" else "Offline"),
                        color = if (onDuty && state.isOnline) RiderLeaf else RiderMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                if (rider != null) {
                    HomeButton(if (onDuty) "Go off duty" else "Go on duty", !state.busy, outlined = onDuty, Modifier) { onToggleDuty(!onDuty) }
                }
            }
            if (!state.isOnline) HomeNote("No connection. Delivery updates are saved and sent when you are back online.")
        }
        if (state.busy || state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        HomeMessages(state.notice, state.error)
        state.availableUpdate?.let { update ->
            val uriHandler = LocalUriHandler.current
            HomeCard(Color(0xFFFFF3E0)) {
                Text("Version ${update.versionName} is available", color = RiderInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Download update",
                    color = RiderGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { runCatching { uriHandler.openUri(update.downloadUrl) } }
                )
            }
        }
        HomeSavedUpdates(state, onDiscardFailedUpdates)
        Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
            Row(Modifier.fillMaxWidth().padding(4.dp)) {
                HomeTabTitles.forEachIndexed { index, title ->
                    val selected = state.activeTab == index
                    Text(
                        title,
                        color = if (selected) Color.White else RiderInk,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        modifier = Modifier
                            .weight(1f)
                            .background(if (selected) RiderGreen else Color.Transparent, RoundedCornerShape(10.dp))
                            .selectable(selected, role = Role.Tab) { onSelectTab(index) }
                            .padding(vertical = 10.dp)
                    )
                }
            }
        }
        when (state.activeTab) {
            0 -> HomePickTab(state, onSelectScope, onClaimOrder, onOpenMaps)
            1 -> HomeActiveTab(
                state, onSelectActiveOrder, onAdvanceStatus, onVerifyCustomerOtp, onSaveProof, onReportCod,
                onToggleOverlay, onOpenTrip, onOpenMaps, onCall, onWhatsApp
            )
            2 -> HomeHistoryTab(state)
            3 -> HomeWalletTab(state, onSaveBankAndUpi)
            else -> HomeAccountTab(
                state, onUpdateProfile, onUpdatePin, onJoinStore, onToggleLocation, onSyncLocation,
                onLoadDevices, onRevokeDevice, onOpenLinkScreen, onSignOut
            )
        }
    }
}

@Composable
private fun HomeSavedUpdates(state: SharedRiderUiState, onDiscardFailedUpdates: () -> Unit) {
    val pending = state.pendingStatusCount
    val failed = state.failedStatusCount
    val queueError = state.offlineQueueError?.takeIf { it.isNotBlank() }
    if (pending == 0 && failed == 0 && state.otherSavedStatusCount == 0 && !state.syncingStatusQueue && queueError == null) return
    HomeCard(Color(0xFFF0F8FF)) {
        if (pending > 0 || state.syncingStatusQueue) {
            HomeNote(
                "$pending saved delivery update${if (pending == 1) "" else "s"} waiting to send" +
                    if (state.syncingStatusQueue) " · sending now…" else "",
                RiderInk
            )
        }
        if (failed > 0) {
            HomeNote(
                "$failed update${if (failed == 1) "" else "s"} rejected by the server" +
                    state.failedStatusMessage?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty(),
                HomeRed
            )
            HomeButton("Discard rejected updates", !state.busy, outlined = true, onClick = onDiscardFailedUpdates)
        }
        queueError?.let { HomeNote(it, HomeRed) }
        if (state.otherSavedStatusCount > 0) {
            HomeNote("${state.otherSavedStatusCount} saved update(s) belong to another account or server.")
        }
    }
}

@Composable
private fun HomeAmountRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = RiderInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(value, color = RiderLeaf, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HomeHistoryTab(state: SharedRiderUiState) {
    if (state.history.isEmpty()) HomeNote("No past deliveries yet.")
    state.history.forEach { item ->
        HomeCard {
            HomeAmountRow("${item.storeName} · #${item.orderNo}", formatMoney(item.currency, item.earningMinor))
            HomeNote("Drop: ${item.dropAddress ?: item.dropArea ?: "Customer address"}")
            HomeNote(statusLabel(item.deliveryStatus) + item.completedAt.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), RiderInk)
        }
    }
}

/** Tab 3: totals, store wallets, the bank & UPI form, ledger entries and COD items. */
@Composable
private fun HomeWalletTab(
    state: SharedRiderUiState,
    onSaveBankAndUpi: (orgCode: String, holder: String, accountNumber: String, ifsc: String, upiVpa: String) -> Unit,
) {
    val wallet = state.wallet ?: return HomeNote("Loading wallet…")
    val cur = wallet.currency
    HomeCard {
        HomeTitle("Wallet")
        if (!wallet.walletEnabled) HomeNote("Wallet is paused.", HomeRed)
        if (wallet.pausedStoreCount > 0) HomeNote("${wallet.pausedStoreCount} store wallet(s) paused.")
        HomeAmountRow("Available", formatMoney(cur, wallet.totalAvailableMinor))
        HomeAmountRow("COD assigned", formatMoney(cur, wallet.totalAssignedCodMinor))
        HomeAmountRow("COD to hand over", formatMoney(cur, wallet.totalCollectedCodPendingMinor))
        HomeAmountRow("COD variance", formatMoney(cur, wallet.totalCodVarianceMinor))
    }
    wallet.storeWallets.forEach {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
            WalletBankUpiCardContent(it)
        }
    }
    var holder by rememberSaveable { mutableStateOf("") }
    var account by rememberSaveable { mutableStateOf("") }
    var ifsc by rememberSaveable { mutableStateOf("") }
    var upi by rememberSaveable { mutableStateOf("") }
    HomeCard {
        HomeTitle("Bank & UPI")
        val bank = wallet.bankAccount
        HomeNote(bank?.let { "${it.holder} · ••${it.last4} · ${it.ifsc} · ${it.status}" } ?: "No payout account saved yet.", RiderInk)
        bank?.upiMasked?.let { HomeNote("UPI $it") }
        HomeField(holder, { holder = it }, "Account holder", "bankHolder")
        HomeField(account, { account = it.trim() }, "Account number", "bankAccount", KeyboardType.Number)
        HomeField(ifsc, { ifsc = it.trim().uppercase() }, "IFSC", "bankIfsc")
        HomeField(upi, { upi = it.trim() }, "UPI ID (optional)", "bankUpi", KeyboardType.Email)
        HomeButton("Save bank & UPI", !state.busy) {
            onSaveBankAndUpi(wallet.storeWallets.firstOrNull()?.orgCode ?: "", holder.trim(), account, ifsc, upi)
        }
    }
    if (wallet.entries.isNotEmpty()) HomeCard {
        HomeTitle("Ledger")
        wallet.entries.forEach { e ->
            HomeAmountRow("${e.entryType.replace('_', ' ')} · ${e.storeName}", formatMoney(e.currency, e.amountMinor))
            HomeNote(listOfNotNull(e.reason, e.createdAt.ifBlank { null }).joinToString(" · "))
        }
    }
    if (wallet.codItems.isNotEmpty()) HomeCard {
        HomeTitle("Cash on delivery")
        wallet.codItems.forEach { c ->
            HomeAmountRow("#${c.orderNo} · ${c.storeName}", statusLabel(c.status))
            HomeNote(
                "Expected ${formatMoney(c.currency, c.expectedMinor)} · collected " +
                    (c.collectedMinor?.let { formatMoney(c.currency, it) } ?: "—") +
                    " · remaining ${formatMoney(c.currency, c.remainingMinor)}"
            )
        }
    }
}
