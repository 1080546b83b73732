/*
 * Checks how the playlist loader reads M3U text served by a MockWebServer, with each test
 * enqueueing the single response it needs. An entry with no group gets "General" and one with no
 * logo an empty logo. A KODIPROP line applies only to the next address, while the #EXTINF line
 * carries over to following addresses until the next one. Lines that are not http addresses are
 * skipped, and a failed fetch yields an empty list.
 */
package com.velrerio.app

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LoadM3UTest {
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty("playlist.host")
    }

    @Test
    fun loadIptvPlaylistReadsListFromTheSetHost() {
        server.enqueue(MockResponse().setBody("#EXTINF:-1,One\nhttp://h/1\n"))
        System.setProperty("playlist.host", server.url("").toString().trimEnd('/'))
        // loadIptvPlaylist suspends, so runBlocking waits for it; it fetches /list.m3u8 from the
        // host property.
        assertEquals(listOf(Channel("One", "", "http://h/1", "General")), runBlocking { loadIptvPlaylist() })
        assertEquals("/list.m3u8", server.takeRequest().path)
    }

    @Test
    fun playlistRules() {
        // The CRLF line endings check that the loader does not keep the CR in names or addresses.
        server.enqueue(MockResponse().setBody(listOf(
            "#EXTM3U",
            "#EXTINF:-1 tvg-logo=\"http://h/l.png\" group-title=\"News\",World, Today",
            "#KODIPROP:inputstream.adaptive.license_key=abc:def",
            "#KODIPROP:inputstream.adaptive.stream_headers=User-Agent=Agent/1",
            "http://h/1",
            "http://h/2",
            "#EXTINF:-1",
            "not an address",
            "rtmp://h/x",
            "http://h/3"
        ).joinToString("\r\n")))
        // Text after the first comma is the name, commas included. The second address keeps the
        // name, logo and group, but not the key or agent. A bare #EXTINF gives "Channel", and the
        // two lines that are not http addresses are dropped.
        assertEquals(listOf(
            Channel("World, Today", "http://h/l.png", "http://h/1", "News", "abc:def", "Agent/1"),
            Channel("World, Today", "http://h/l.png", "http://h/2", "News"),
            Channel("Channel", "", "http://h/3", "General")
        ), loadM3U(server.url("/").toString()))
        // With the server stopped, the fetch fails and loadM3U returns an empty list rather than
        // throwing.
        server.shutdown()
        assertEquals(emptyList<Channel>(), loadM3U(server.url("/").toString()))
    }
}
