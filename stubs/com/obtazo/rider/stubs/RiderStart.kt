// The start, not a test of anything: Robolectric is the Android host here, so this launcher runs
// under its JUnit runner. It starts the stub rider backend, opens the launcher activity
// (RiderHomeActivity), signs in through the sign-in screen's server field against the stub, and
// writes PNGs of its first screen (sign-in), the signed-in home screen and the rider-link screen
// (MainActivity) under target/.
// Run: mvn -B test -Dtest=RiderStart -Dsurefire.failIfNoSpecifiedTests=false
package com.obtazo.rider.stubs

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obtazo.rider.MainActivity
import com.obtazo.rider.RiderHomeActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class RiderStart {
    @get:Rule
    val compose = createAndroidComposeRule<RiderHomeActivity>()

    @Test
    fun start() {
        RiderHost.install()
        RiderHost.connectNetwork(compose.activity)
        val server = RiderStubServer().start()
        println("Stub rider backend: ${server.baseUrl}")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        shot(compose.activity, "rider-sign-in.png")
        compose.onNodeWithTag("baseUrl").performTextReplacement(server.baseUrl)
        compose.onNodeWithTag("mobile").performTextInput(RiderStubServer.RIDER_MOBILE)
        compose.onNodeWithText("Send WhatsApp code").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.lastOtp(RiderStubServer.RIDER_MOBILE) != null }
        compose.onNodeWithTag("otpCode").performScrollTo().performTextInput(server.lastOtp(RiderStubServer.RIDER_MOBILE)!!)
        compose.onNodeWithText("Verify code").performScrollTo().performClick()
        waitFor("Take Order")
        shot(compose.activity, "rider-home.png")

        compose.onAllNodesWithText("Take Order").onFirst().performScrollTo().performClick()
        waitFor("Open trip")
        compose.onNodeWithText("Open trip").performScrollTo().performClick()
        val link = shadowOf(compose.activity).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        waitFor("Live")
        shot(main, "rider-link.png")
        server.stop()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target", name).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written: $file")
    }
}
