/*
 * Holds an app version's code, name and download URL.
 */
package com.obtazo.rider

data class RiderAppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
)
