/*
 * Value holder for channel, masked target, optional store details and message.
 */
package com.obtazo.rider

data class RiderOtpRequestResult(
  val channel: String,
  val maskedTarget: String,
  val orgCode: String?,
  val storeName: String?,
  val message: String
)
