package com.velrerio.app

/**
 * Scheme and host of the playlists; the system property playlist.host replaces them.
 */
val playlistHost: String get() = System.getProperty("playlist.host") ?: "https://playlist.example"

/**
 * Suspends until loadM3U returns.
 */
suspend fun loadIptvPlaylist(): List<Channel> {
    return loadM3U("$playlistHost/list.m3u8")
}
