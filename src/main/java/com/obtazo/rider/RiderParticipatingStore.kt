/*
 * Immutable value pairing a store's org code and name with a linked flag.
 */
package com.obtazo.rider

data class RiderParticipatingStore(
  val orgCode: String,
  val storeName: String,
  val linked: Boolean
)
