package com.obtazo.rider

internal data class RiderOtpRequestResult(
  val channel: String,
  val maskedTarget: String,
  val orgCode: String?,
  val storeName: String?,
  val message: String
)
