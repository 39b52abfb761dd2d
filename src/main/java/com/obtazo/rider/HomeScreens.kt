package com.obtazo.rider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val HomeRed = Color(0xFFB3261E)

/** Signed-out screen: WhatsApp code or PIN sign-in, and a create-account form. */
@Composable
fun HomeSignInScreen(
    state: SharedRiderUiState,
    onRequestOtp: (baseUrl: String, mobile: String, orgCode: String) -> Unit,
    onVerifyOtp: (baseUrl: String, mobile: String, code: String, orgCode: String) -> Unit,
    onSignInPin: (baseUrl: String, mobile: String, pin: String, orgCode: String) -> Unit,
    onSignUp: (
        baseUrl: String, name: String, mobile: String, pin: String,
        vehicleType: String, vehicleNumber: String, orgCode: String, sharedPoolOptIn: Boolean,
    ) -> Unit,
) {
    var baseUrl by rememberSaveable { mutableStateOf(state.baseUrl) }
    var mobile by rememberSaveable { mutableStateOf("") }
    var storeCode by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    val idle = !state.busy
    HomePage {
        Text("Rider sign in", color = RiderGreen, fontSize = 24.sp, fontWeight = FontWeight.Black)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        HomeMessages(state.notice, state.error)
        HomeCard {
            HomeField(baseUrl, { baseUrl = it }, "Server URL", "baseUrl", KeyboardType.Uri)
            HomeField(mobile, { mobile = it }, "Mobile number", "mobile", KeyboardType.Phone)
            HomeField(storeCode, { storeCode = it }, "Store code (optional)", "storeCode")
            HomeButton("Send WhatsApp code", idle) { onRequestOtp(baseUrl.trim(), mobile.trim(), storeCode.trim()) }
            state.otpSentMessage?.takeIf { it.isNotBlank() }?.let { HomeNote(it, RiderLeaf) }
            HomeField(code, { code = it.trim() }, "WhatsApp code", "otpCode", KeyboardType.NumberPassword)
            HomeButton("Verify code", idle) { onVerifyOtp(baseUrl.trim(), mobile.trim(), code, storeCode.trim()) }
            HomeField(pin, { pin = it.trim() }, "PIN", "pin", KeyboardType.NumberPassword, secret = true)
            HomeButton("Sign in with PIN", idle, outlined = true) { onSignInPin(baseUrl.trim(), mobile.trim(), pin, storeCode.trim()) }
        }
        var name by rememberSaveable { mutableStateOf("") }
        var newMobile by rememberSaveable { mutableStateOf("") }
        var newPin by rememberSaveable { mutableStateOf("") }
        var vehicleType by rememberSaveable { mutableStateOf("") }
        var vehicleNumber by rememberSaveable { mutableStateOf("") }
        var newStore by rememberSaveable { mutableStateOf("") }
        var sharedPool by rememberSaveable { mutableStateOf(false) }
        HomeCard {
            HomeTitle("New rider? Create an account")
            HomeField(name, { name = it }, "Full name", "signupName")
            HomeField(newMobile, { newMobile = it }, "Mobile number", "signupMobile", KeyboardType.Phone)
            HomeField(newPin, { newPin = it.trim() }, "Choose a PIN", "signupPin", KeyboardType.NumberPassword, secret = true)
            HomeField(vehicleType, { vehicleType = it }, "Vehicle type (bike, scooter…)", "signupVehicleType")
            HomeField(vehicleNumber, { vehicleNumber = it }, "Vehicle number", "signupVehicleNumber")
            HomeField(newStore, { newStore = it }, "Store code (optional)", "signupStoreCode")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Join the shared rider pool", color = RiderInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(sharedPool, { sharedPool = it }, Modifier.testTag("signupSharedPool"))
            }
            HomeButton("Create account", idle) {
                onSignUp(
                    baseUrl.trim(), name.trim(), newMobile.trim(), newPin,
                    vehicleType.trim(), vehicleNumber.trim(), newStore.trim(), sharedPool
                )
            }
        }
    }
}

/** The scrolling page every home screen sits in, kept clear of the system bars and the keyboard. */
@Composable
internal fun HomePage(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Canvas)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
internal fun HomeCard(color: Color = Color.White, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = color, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun HomeTitle(text: String) = Text(text, color = RiderInk, fontSize = 16.sp, fontWeight = FontWeight.Black)

@Composable
internal fun HomeNote(text: String, color: Color = RiderMuted) = Text(text, color = color, fontSize = 12.sp)

@Composable
internal fun HomeButton(
    label: String,
    enabled: Boolean = true,
    outlined: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val padding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
    val text = @Composable { Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
    if (outlined) {
        OutlinedButton(onClick, modifier, enabled, shape, contentPadding = padding) { text() }
    } else {
        Button(onClick, modifier, enabled, shape, contentPadding = padding) { text() }
    }
}

/** Notice in green, error in red; nothing when both are empty. */
@Composable
internal fun HomeMessages(notice: String?, error: String?) {
    listOf(notice to RiderLeaf, error to HomeRed).forEach { (text, color) ->
        if (!text.isNullOrBlank()) {
            Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.1f), modifier = Modifier.fillMaxWidth()) {
                Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(12.dp))
            }
        }
    }
}

/** A single-line outlined field that tests find by [tag]. */
@Composable
internal fun HomeField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}
