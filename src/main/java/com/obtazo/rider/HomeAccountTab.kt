package com.obtazo.rider

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

/** Tab 4: profile, PIN, store link, live location, signed-in devices and sign-out. */
@Composable
internal fun HomeAccountTab(
    state: SharedRiderUiState,
    onUpdateProfile: (name: String, vehicleType: String, vehicleNumber: String) -> Unit,
    onUpdatePin: (pin: String) -> Unit,
    onJoinStore: (orgCode: String, pin: String) -> Unit,
    onToggleLocation: (enable: Boolean) -> Unit,
    onSyncLocation: () -> Unit,
    onLoadDevices: () -> Unit,
    onRevokeDevice: (sessionId: String) -> Unit,
    onOpenLinkScreen: () -> Unit,
    onSignOut: () -> Unit,
) {
    val rider = state.feed?.rider
    val idle = !state.busy
    var name by rememberSaveable(rider?.id) { mutableStateOf(rider?.name.orEmpty()) }
    var vehicleType by rememberSaveable(rider?.id) { mutableStateOf(rider?.vehicleType.orEmpty()) }
    var vehicleNumber by rememberSaveable(rider?.id) { mutableStateOf(rider?.vehicleNumber.orEmpty()) }
    var pin by rememberSaveable { mutableStateOf("") }
    var joinCode by rememberSaveable { mutableStateOf("") }
    var joinPin by rememberSaveable { mutableStateOf("") }
    HomeCard {
        HomeTitle("Profile and vehicle")
        rider?.phone?.takeIf { it.isNotBlank() }?.let { HomeNote("Mobile $it") }
        HomeField(name, { name = it }, "Name", "profileName")
        HomeField(vehicleType, { vehicleType = it }, "Vehicle type", "profileVehicleType")
        HomeField(vehicleNumber, { vehicleNumber = it }, "Vehicle number", "profileVehicleNumber")
        HomeButton("Save profile", idle) { onUpdateProfile(name.trim(), vehicleType.trim(), vehicleNumber.trim()) }
    }
    HomeCard {
        HomeTitle("Sign-in PIN")
        HomeField(pin, { pin = it.trim() }, "New PIN", "newPin", KeyboardType.NumberPassword, secret = true)
        HomeButton("Update PIN", idle) { onUpdatePin(pin) }
    }
    HomeCard {
        HomeTitle("Link a store")
        state.feed?.stores?.takeIf { it.isNotEmpty() }?.let { stores ->
            HomeNote("Linked: " + stores.joinToString { "${it.storeName} (${it.orgCode.uppercase()})" })
        }
        HomeField(joinCode, { joinCode = it }, "Store code", "joinStoreCode")
        HomeField(joinPin, { joinPin = it.trim() }, "PIN", "joinStorePin", KeyboardType.NumberPassword, secret = true)
        HomeButton("Link store", idle) { onJoinStore(joinCode.trim(), joinPin) }
    }
    HomeCard {
        HomeTitle("Live location")
        HomeNote(if (state.locationEnabled) "Sharing your live location." else "Live location is off.", RiderInk)
        HomeNote(
            if (state.lastLat != null && state.lastLng != null) {
                "Last fix ${state.lastLat}, ${state.lastLng}" + state.lastAcc?.let { " (±$it m)" }.orEmpty()
            } else {
                "No location fix yet."
            }
        )
        HomeButton(if (state.locationEnabled) "Stop sharing location" else "Share live location") {
            onToggleLocation(!state.locationEnabled)
        }
        HomeButton("Sync location now", outlined = true, onClick = onSyncLocation)
    }
    HomeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Signed-in devices", color = RiderInk, fontSize = 16.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            HomeButton("Refresh devices", !state.deviceSessionsLoading, outlined = true, Modifier, onLoadDevices)
        }
        if (state.deviceSessionsLoading) HomeNote("Loading devices…")
        if (state.deviceSessionsLoaded && state.deviceSessions.isEmpty()) HomeNote("No signed-in devices.")
        state.deviceSessions.forEach { session ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(session.deviceName ?: "Unknown device", color = RiderInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    HomeNote("Last seen ${session.lastSeenAt.ifBlank { "—" }}")
                }
                if (session.current) {
                    Text("This device", color = RiderLeaf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else {
                    val revoking = state.revokingDeviceSession == session.sessionId
                    HomeButton(if (revoking) "Revoking…" else "Revoke", state.revokingDeviceSession == null, outlined = true, Modifier) {
                        onRevokeDevice(session.sessionId)
                    }
                }
            }
        }
    }
    HomeButton("Rider link screen", outlined = true, onClick = onOpenLinkScreen)
    HomeButton("Sign out", onClick = onSignOut)
}
