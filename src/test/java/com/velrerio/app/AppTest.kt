/*
 * Drives the whole app under Robolectric against a MockWebServer that stands in as the playlist
 * host, checking what the user sees and what the app requests. Each test starts MainActivity
 * through Screen, which reads Compose semantics and sends clicks, keys and drags while stepping
 * the main looper's clock. The dispatcher records each request's User-Agent by path in agents, so
 * tests can wait for logos and streams to be fetched. The setup sets served and the playlist.host
 * property, and the teardown undoes them. The shared PlayerEngine.player shows which stream and
 * DRM scheme the player was given.
 */
package com.velrerio.app

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.drawToBitmap
import com.google.android.exoplayer2.C
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * One server per test instance; JUnit makes a new instance for each test, so agents and served
     * start fresh too.
     */
    private val server = MockWebServer()
    /**
     * The server's base URL without its trailing slash, so "$host/a.m3u8" has a single slash;
     * calling url also starts the server.
     */
    private val host get() = server.url("").toString().trimEnd('/')
    /**
     * When false, every request gets a 404, so the playlist load fails until a test sets it back
     * to true.
     */
    private var served = true
    /** The User-Agent of each path that the app requested. */
    private val agents: MutableMap<String, String> = ConcurrentHashMap()
    private val names = listOf("Alpha", "Beta", "Gamma")
    private val list = names.map { Channel(it, "", "http://h/$it", "G") }
    /**
     * The ARGB pixel expected at the screen's centre while the splash shows; the literal is a
     * Long, and toInt wraps it to the signed Int that getPixel returns.
     */
    private val splash = 0xFF1E88E5.toInt()

    @Before
    fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The !! requires every request to carry a path and a User-Agent header; a later
                // request to the same path overwrites the earlier entry.
                agents[request.path!!] = request.getHeader("User-Agent")!!
                // Only /openme.txt gets the playlist, and only while served; logos and streams get
                // 404 but still have their agents recorded. Alpha has a key with a colon and its
                // own User-Agent, Beta has neither, and Gamma's key has no colon.
                return if (served && request.path == "/openme.txt") MockResponse().setBody(
                    """
                    #EXTM3U
                    #EXTINF:-1 tvg-logo="$host/a.png" group-title="News",Alpha
                    #KODIPROP:inputstream.adaptive.license_key=abc:def
                    #KODIPROP:inputstream.adaptive.stream_headers=User-Agent=AlphaAgent
                    $host/a.m3u8
                    #EXTINF:-1 tvg-logo="$host/b.png" group-title="Sport",Beta
                    $host/b.mpd
                    #EXTINF:-1 tvg-logo="$host/c.png",Gamma
                    #KODIPROP:inputstream.adaptive.license_key=nocolon
                    $host/c.m3u8
                    """.trimIndent()
                ) else MockResponse().setResponseCode(404)
            }
        }
        // Set before any Screen starts the activity, so the app loads from this server.
        System.setProperty("playlist.host", host)
    }

    @After
    fun stop() {
        // Activities are destroyed and their player released before the server goes away.
        Screen.closeAll()
        server.shutdown()
        System.clearProperty("playlist.host")
    }

    /**
     * Compose progress indicators carry ProgressBarRangeInfo, so its presence means a loading
     * spinner is shown.
     */
    private fun Screen.loading() = nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config }
    private fun Screen.centre() = activity.window.decorView.drawToBitmap().let { it.getPixel(it.width / 2, it.height / 2) }
    /**
     * Gamma is the last entry, so seeing it means the whole list has loaded; a timeout fails the
     * test here.
     */
    private fun grid() = Screen().apply { assertTrue(until { "Gamma" in texts() }) }
    /**
     * Null when there is no player or no current item.
     */
    private fun playing() = PlayerEngine.player?.currentMediaItem?.localConfiguration

    @Test
    fun launchShowsSplashThenTheApp() {
        val screen = Screen()
        // At 100 ms of app time the centre is still the splash colour, and no spinner shows until
        // the splash has gone.
        screen.advance(100)
        assertEquals(splash, screen.centre())
        assertFalse(screen.loading())
        screen.advance(2000)
        assertTrue(screen.loading())
        assertTrue(splash != screen.centre())
    }

    @Test
    fun loadShowsChannelsInOrderAndRetriesWhileNotServed() {
        served = false
        val screen = Screen()
        // Six seconds of 404s leave the spinner up rather than an empty grid, so a failed load is
        // retried.
        screen.advance(6000)
        assertTrue(screen.loading())
        served = true
        assertTrue(screen.until { "Gamma" in screen.texts() })
        assertFalse(screen.loading())
        // distinct keeps the first appearance of each name, so this checks the cards come in
        // playlist order.
        assertEquals(names, screen.texts().filter { it in names }.distinct())
    }

    @Test
    fun gridShowsCardsAndOpensPlayer() {
        val screen = grid()
        assertEquals("StreamBoxPH", screen.texts()[0])
        // Logos load on other threads, so the test waits until all three paths have been
        // requested.
        assertTrue(screen.until { listOf("/a.png", "/b.png", "/c.png").all { it in agents } })
        screen.click("Beta")
        assertEquals("$host/b.mpd", playing()!!.uri.toString())
    }

    @Test
    fun menuDialogsOpenAndCloseAndDonateComesEveryFiveMinutes() {
        val screen = grid()
        assertFalse("Donate" in screen.texts())
        // Five minutes after the grid appears, the donate dialog opens without any click.
        screen.advance(5 * 60 * 1000L)
        assertTrue("Support this project!\nGCASH: Alex Example - 00000000000" in screen.texts())
        screen.click("OK")
        // Each menu item opens a dialog whose text starts with body, and OK closes it again.
        for ((item, body) in listOf("About This App" to "IP TV App", "About Developer" to "Developer:", "Donate" to "Support")) {
            screen.click("Menu")
            screen.click(item)
            assertTrue(screen.texts().any { it.startsWith(body) })
            screen.click("OK")
            assertFalse(screen.texts().any { it.startsWith(body) })
        }
    }

    @Test
    fun exitAsksFirst() {
        val screen = grid()
        screen.click("Exit App")
        assertTrue("Are you sure you want to exit the app?" in screen.texts())
        screen.click("Cancel")
        assertFalse("Are you sure you want to exit the app?" in screen.texts())
        // Cancel dismisses the dialog and leaves the activity running; only Exit finishes it.
        assertFalse(screen.activity.isFinishing)
        screen.click("Exit App")
        screen.click("Exit")
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun playerRequestsStreamsWithAgentsAndStripSwitchesChannel() {
        val screen = grid()
        screen.click("Alpha")
        assertTrue(screen.until { agents["/a.m3u8"] == "AlphaAgent" })
        // A license key of the form id:key gives the ClearKey scheme.
        assertEquals(C.CLEARKEY_UUID, playing()!!.drmConfiguration!!.scheme)
        assertEquals(names, screen.texts().filter { it in names })
        // The channel strip marks the playing channel in red and the others in white.
        assertEquals(listOf(Color.Red, Color.White, Color.White), names.map(screen::color))
        screen.click("Beta")
        assertEquals("$host/b.mpd", playing()!!.uri.toString())
        assertNull(playing()!!.drmConfiguration)
        // Without a stream_headers entry, the app sends its own User-Agent.
        assertTrue(screen.until { agents["/b.mpd"]?.startsWith("StreamBox/1.9.1 ") == true })
        assertEquals(listOf(Color.White, Color.Red, Color.White), names.map(screen::color))
        screen.click("Gamma")
        // Gamma's key has no colon, so it gets no DRM.
        assertNull(playing()!!.drmConfiguration)
    }

    @Test
    fun dragsAndDpadStepThroughChannelsWithinTheList() {
        val screen = grid()
        screen.click("Alpha")
        val now = { playing()!!.uri.lastPathSegment }
        // DPAD down and a finger moving down both step to the next channel; up and a finger moving
        // up step back. At either end of the list, a step goes nowhere: Alpha to Beta to Gamma,
        // stays on Gamma, back to Beta, then Alpha, and stays on Alpha.
        screen.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("b.mpd", now())
        screen.drag(100f)
        assertEquals("c.m3u8", now())
        screen.drag(100f)
        screen.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("c.m3u8", now())
        screen.drag(-100f)
        assertEquals("b.mpd", now())
        screen.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("a.m3u8", now())
        screen.key(KeyEvent.KEYCODE_DPAD_UP)
        screen.drag(-100f)
        assertEquals("a.m3u8", now())
    }

    @Test
    fun closeButtonAndBackReleaseThePlayerAndShowTheGridAndFinishingReleasesIt() {
        val screen = grid()
        // The close button and the back key are each checked by the same steps.
        for (leave in listOf({ screen.click("Exit") }, { screen.key(KeyEvent.KEYCODE_BACK) })) {
            screen.click("Beta")
            val player = PlayerEngine.player!!
            leave()
            assertNull(PlayerEngine.player)
            // Releasing the player ends its playback thread; join waits up to five seconds of real
            // time for that.
            player.playbackLooper.thread.join(5000)
            assertFalse(player.playbackLooper.thread.isAlive)
            assertTrue("StreamBoxPH" in screen.texts())
            assertFalse(screen.activity.isFinishing)
        }
        screen.click("Gamma")
        val player = PlayerEngine.player!!
        // Destroying the activity with the player still open ends the player's thread too.
        Screen.closeAll()
        player.playbackLooper.thread.join(5000)
        assertFalse(player.playbackLooper.thread.isAlive)
    }

    @Test
    fun channelGridItemShowsNameAndHandsOnClick() {
        val screen = Screen()
        var clicked: Channel? = null
        screen.activity.setContent {
            // The item alone in a two-column grid, with a handler that records what it passes
            // back.
            LazyVerticalGrid(GridCells.Fixed(2)) { items(list.size) { ChannelGridItem(list, it) { clicked = it } } }
        }
        screen.advance(100)
        assertTrue("Gamma" in screen.texts())
        screen.click("Beta")
        // Clicking the second card hands back the second channel of the list.
        assertEquals(list[1], clicked)
    }

    @Test
    fun playerChannelItemIsRedWhenCurrent() {
        val screen = Screen()
        val current = mutableStateOf(0)
        screen.activity.setContent { LazyColumn { items(list.size) { PlayerChannelItem(list, it, current) } } }
        screen.advance(100)
        assertEquals(listOf(Color.Red, Color.White, Color.White), names.map(screen::color))
        // Changing the state recolours the strip on the next frames, so the test advances before
        // checking.
        current.value = 2
        screen.advance(100)
        assertEquals(listOf(Color.White, Color.White, Color.Red), names.map(screen::color))
    }
}
