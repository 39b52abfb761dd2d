/*
 * Drives the three sign-in paths of RiderHomeActivity through its Compose UI against the stub
 * backend, all inside Robolectric. Each test points the server field at the stub, fills fields
 * found by test tag, and taps buttons found by label. It then waits for text that can only appear
 * after the backend round trip has finished. The rule chain starts the backend before the activity
 * launches, so the activity starts with the stub's base URL already saved.
 */
package com.obtazo.rider

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obtazo.rider.stubs.RiderStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSignInTest {
    /**
     * Outer rule. Its before() starts the stub server, grants permissions and saves the base URL
     * before the compose rule launches the activity. Its after() stops the server once the
     * activity is gone.
     */
    private val backend = StubBackendRule()
    private val compose = createAndroidComposeRule<RiderHomeActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * The base URL is replaced rather than appended, because the field can already hold the saved
     * URL. This helper adds a trailing slash and createRiderAccount omits it, so both forms are
     * used.
     */
    private fun typeServerAndMobile(mobile: String) {
        compose.onNodeWithTag("baseUrl").performTextReplacement(backend.server.baseUrl + "/")
        compose.onNodeWithTag("mobile").performTextInput(mobile)
    }

    // H1
    @Test
    fun signInByWhatsAppCode() {
        typeServerAndMobile(RiderStubServer.RIDER_MOBILE)
        compose.onNodeWithText("Send WhatsApp code").performScrollTo().performClick()
        // The code reaches the stub asynchronously. The test polls for the last code issued to
        // this mobile for up to ten seconds, and this wait is what makes the !! on the next line
        // hold.
        compose.waitUntil(10_000) { backend.server.lastOtp(RiderStubServer.RIDER_MOBILE) != null }
        compose.onNodeWithTag("otpCode").performScrollTo().performTextInput(backend.server.lastOtp(RiderStubServer.RIDER_MOBILE)!!)
        compose.onNodeWithText("Verify code").performScrollTo().performClick()
        compose.waitForText("Go off duty")
        compose.waitForText("Take Order")
    }

    // H2
    @Test
    fun signInByPinAndWrongPinIsRefused() {
        typeServerAndMobile(RiderStubServer.RIDER_MOBILE)
        // A wrong PIN goes first and must produce the refusal text. The same field is then
        // replaced with the seeded PIN, so the second tap shows that a refused attempt leaves the
        // form usable.
        compose.onNodeWithTag("pin").performScrollTo().performTextInput("0000")
        compose.onNodeWithText("Sign in with PIN").performScrollTo().performClick()
        compose.waitForText("Mobile number or PIN is not right.")
        compose.onNodeWithTag("pin").performScrollTo().performTextReplacement(RiderStubServer.RIDER_PIN)
        compose.onNodeWithText("Sign in with PIN").performScrollTo().performClick()
        compose.waitForText("Go off duty")
    }

    // H3
    @Test
    fun createRiderAccount() {
        // No trailing slash here, unlike typeServerAndMobile.
        compose.onNodeWithTag("baseUrl").performTextReplacement(backend.server.baseUrl)
        compose.onNodeWithTag("signupName").performScrollTo().performTextInput("Meera Das")
        compose.onNodeWithTag("signupMobile").performScrollTo().performTextInput("9000011111")
        compose.onNodeWithTag("signupPin").performScrollTo().performTextInput("2468")
        compose.onNodeWithTag("signupVehicleType").performScrollTo().performTextInput("bike")
        compose.onNodeWithTag("signupVehicleNumber").performScrollTo().performTextInput("ka01 ab12")
        compose.onNodeWithTag("signupStoreCode").performScrollTo().performTextInput("blr01")
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        // The greeting contains the name typed into signupName, so it can only appear once the
        // server has accepted this form.
        compose.waitForText("Welcome Meera Das!")
    }
}
