package com.obtazo.rider

/** One point of a signature stroke, scaled to 0..1 of the pad's width and height. */
data class RiderSignaturePoint(
    val x: Double,
    val y: Double,
)
