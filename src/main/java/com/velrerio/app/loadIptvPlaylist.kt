package com.velrerio.app

/**
 * Suspends until loadM3U returns; the playlist address is fixed.
 */
suspend fun loadIptvPlaylist(): List<Channel> {
    return loadM3U("https://playlist.example/list.m3u8")
}
