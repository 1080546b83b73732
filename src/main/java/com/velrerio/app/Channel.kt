/*
 * Holds one channel entry; the DRM key and user agent default to null.
 */
package com.velrerio.app

data class Channel(
    val name: String,
    val logo: String,
    val url: String,
    val group: String,
    val drmKey: String? = null,
    val userAgent: String? = null
)
