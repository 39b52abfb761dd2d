/*
 * Postal address whose parts are all optional.
 */
package com.obtazo.rider

data class RiderAddress(
    val line1: String?,
    val line2: String?,
    val city: String?,
    val state: String?,
    val pincode: String?,
) {
    /**
     * Drops null and whitespace-only parts after trimming, so missing fields leave no stray
     * commas.
     */
    fun display(): String =
        listOfNotNull(line1, line2, city, state, pincode)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(", ")
}
