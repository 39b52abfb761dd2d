/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A new token is passed
 * to push registration. A delivery_offer message with non-blank orgCode and orderId posts a local
 * alert and emits an in-app event. All other messages are ignored.
 */
package com.obtazo.rider

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RiderFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        RiderPushRegistration.sync(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] != "delivery_offer") return

        val orgCode = data["orgCode"]?.trim().orEmpty()
        val orderId = data["orderId"]?.trim().orEmpty()
        if (orgCode.isBlank() || orderId.isBlank()) return

        RiderPlatform.postAlert(
            context = applicationContext,
            title = "Nearby delivery available",
            body = "Open Example Courier to review the delivery offer.",
            orgCode = orgCode,
            orderId = orderId,
        )
        RiderPushEvents.emit(orgCode = orgCode, orderId = orderId)
    }
}
