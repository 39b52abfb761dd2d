/*
 * Immutable line item with a name, an Int quantity and an optional note.
 */
package com.obtazo.rider

data class RiderItem(
    val name: String,
    val quantity: Int,
    val note: String?
)
