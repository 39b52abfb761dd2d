/*
 * Relays an offer's org code and order id to one listener on the main thread; a null listener
 * drops it.
 */
package com.obtazo.rider

import android.os.Handler
import android.os.Looper

object RiderPushEvents {
    @Volatile
    var onDeliveryOffer: ((String, String) -> Unit)? = null

    fun emit(orgCode: String, orderId: String) {
        Handler(Looper.getMainLooper()).post {
            onDeliveryOffer?.invoke(orgCode, orderId)
        }
    }
}
