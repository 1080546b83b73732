/*
 * Runs the whole app as one screen. The activity shows a splash image, then loads a playlist over
 * the network, parses it into channels and shows them as a grid. Picking a channel opens a player
 * screen that streams it with ExoPlayer, optionally through a ClearKey DRM session built from a
 * key in the playlist. Screen state lives in IPTVApp: an empty channel list means still loading,
 * and a null selection means the grid is showing. The player is also stored in PlayerEngine, so
 * the exit callback created in IPTVApp can stop and release the player that PlayerScreen created.
 */
package com.velrerio.app

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import coil.compose.AsyncImage

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Hosts the Compose tree. All navigation between splash, grid and player is done by state inside
 * IPTVRoot and IPTVApp, not by separate activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { IPTVRoot() }
    }
}

// ----------------- Splash + Main App -----------------
@Composable
fun IPTVRoot() {
    // Held with remember rather than rememberSaveable, so recreating the activity shows the splash
    // again.
    var splash by remember { mutableStateOf(true) }

    if (splash) {
        // Keyed on Unit, so the effect starts once while the splash branch is composed. After 2000
        // ms it clears the flag, which removes this branch and cancels the effect.
        LaunchedEffect(Unit) { delay(2000); splash = false }
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(id = R.drawable.splashlogo), // splash image
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    } else IPTVApp()
}

// ----------------- Main App -----------------
@Composable
fun IPTVApp() {
    val context = LocalContext.current
    // Stays empty until a load returns at least one channel. The loading branch below tests for
    // exactly this.
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // Null shows the grid and non-null shows the player. Clearing it in onExit is the only way
    // back to the grid.
    var selectedChannel by remember { mutableStateOf<Channel?>(null) }
    var showAbout by remember { mutableStateOf(false) }
    var showDev by remember { mutableStateOf(false) }
    var showDonate by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }

    // Auto donate popup every 5 min
    LaunchedEffect(Unit) { while (true) { delay(5 * 60 * 1000); showDonate = true } }

    // Load M3U, again every 10 seconds while it gives no channels
    LaunchedEffect(Unit) {
        // The loop condition rereads state on each pass. For example, if the first call fails and
        // returns an empty list, the loop waits 10 s and tries again. The first non-empty result
        // ends the loop, so the playlist is never fetched again after that.
        while (channels.isEmpty()) {
            // loadM3U blocks on a network call, so it runs on the IO dispatcher. The assignment to
            // the state happens back on the effect's context.
            channels = withContext(Dispatchers.IO) { loadM3U("$playlistHost/openme.txt") }
            if (channels.isEmpty()) delay(10_000)
        }
    }

    // An empty result also covers a failed download, so the indicator stays up while the load is
    // retried. The early return skips the dialogs, so a donate prompt raised while loading
    // shows only after channels arrive.
    if (channels.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.Red)
        }
        return
    }

    // selectedChannel is a delegated var, so it cannot be smart-cast after this check. That is why
    // the player call uses !!.
    if (selectedChannel == null) {
        ChannelGrid(
            list = channels,
            onChannelClick = { selectedChannel = it },
            onAbout = { showAbout = true },
            onDev = { showDev = true },
            onDonate = { showDonate = true },
            onAppExit = { showExitDialog = true }
        )
    } else {
        // The full list goes to the player so that it can step to neighbouring channels. onExit
        // stops and releases the shared player and clears the reference before it clears the
        // selection. Clearing the selection removes PlayerScreen from composition.
        PlayerScreen(
            channels,
            selectedChannel!!,
            onExit = {
                PlayerEngine.player?.stop()
                PlayerEngine.player?.release()
                PlayerEngine.player = null
                selectedChannel = null
            }
        )
    }

    // Dialogs
    if (showExitDialog) AlertDialog(
        onDismissRequest = { showExitDialog = false },
        confirmButton = { TextButton({ (context as? Activity)?.finish() }) { Text("Exit") } },
        dismissButton = { TextButton({ showExitDialog = false }) { Text("Cancel") } },
        title = { Text("Exit App") },
        text = { Text("Are you sure you want to exit the app?") }
    )

    // Each dialog has its own flag, so more than one can be open at once if their flags are set
    // together.
    if (showAbout) AlertDialog(
        onDismissRequest = { showAbout = false },
        confirmButton = { TextButton({ showAbout = false }) { Text("OK") } },
        title = { Text("About This App") },
        text = { Text("IP TV App\nVersion 1.9.1\nUnofficial Android 5.0+ Compatible player") }
    )

    if (showDev) AlertDialog(
        onDismissRequest = { showDev = false },
        confirmButton = { TextButton({ showDev = false }) { Text("OK") } },
        title = { Text("About Developer") },
        text = { Text("Developer: Alex Example\nContact: Facebook > alex.example") }
    )

    // Also raised by the five-minute timer above, even while the player is showing, because this
    // block runs in both branches.
    if (showDonate) AlertDialog(
        onDismissRequest = { showDonate = false },
        confirmButton = { TextButton({ showDonate = false }) { Text("OK") } },
        title = { Text("Donate") },
        text = { Text("Support this project!\nGCASH: Alex Example - 00000000000") }
    )
}

// ----------------- Channel Grid -----------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelGrid(
    list: List<Channel>,
    onChannelClick: (Channel) -> Unit,
    onAbout: () -> Unit,
    onDev: () -> Unit,
    onDonate: () -> Unit,
    onAppExit: () -> Unit
) {
    // Local to the grid, so the menu closes whenever the grid leaves composition.
    var menuExpanded by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("StreamBoxPH", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Only raises the confirmation flag in IPTVApp. Finishing the activity happens in
                // that dialog's confirm button.
                IconButton(onAppExit) { Icon(Icons.Default.ExitToApp, "Exit App", tint = Color.White) }
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton({ menuExpanded = true }) { Icon(Icons.Default.MoreVert, "Menu", tint = Color.White) }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each item collapses the menu before calling its callback, so the menu is
                        // not left open behind the dialog.
                        DropdownMenuItem(text = { Text("About This App") }, onClick = { menuExpanded = false; onAbout() })
                        DropdownMenuItem(text = { Text("About Developer") }, onClick = { menuExpanded = false; onDev() })
                        DropdownMenuItem(text = { Text("Donate") }, onClick = { menuExpanded = false; onDonate() })
                    }
                }
            }
        }

        // Adaptive fits as many columns of at least 160 dp as the width allows. For example, 360
        // dp minus 16 dp of padding leaves 344 dp, which gives two columns of 172 dp each.
        LazyVerticalGrid(columns = GridCells.Adaptive(160.dp), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
            // Items are addressed by index into the list, so each card captures its own channel
            // for the click.
            items(list.size) { index ->
                val channel = list[index]
                Card(
                    modifier = Modifier.padding(8.dp).fillMaxWidth().clickable { onChannelClick(channel) },
                    colors = CardDefaults.cardColors(containerColor = Color.DarkGray)
                ) {
                    Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        AsyncImage(model = channel.logo, contentDescription = channel.name, modifier = Modifier.size(60.dp))
                        Spacer(Modifier.height(4.dp))
                        // Long names are cut to one line with an ellipsis, so all cards keep the
                        // same height.
                        Text(channel.name, color = Color.White, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

// ----------------- Player Screen -----------------
@Composable
fun PlayerScreen(channels: List<Channel>, start: Channel, onExit: () -> Unit) {
    val context = LocalContext.current
    // indexOf returns -1 when start is not found by equality. Coercing that to 0 plays the first
    // channel instead of indexing out of range.
    var currentIndex by remember { mutableStateOf(channels.indexOf(start).coerceAtLeast(0)) }
    // Built once for this screen's lifetime. The PlayerEngine assignment is what lets IPTVApp's
    // onExit reach this same instance.
    val player = remember { ExoPlayer.Builder(context).build().also { PlayerEngine.player = it } }
    // Leaving composition, as when the activity finishes or is recreated, releases the player too.
    DisposableEffect(player) { onDispose { player.release() } }

    // The screen takes focus so that its key handler receives the D-pad and Back keys.
    val focusRequester = remember { FocusRequester() }
    // Runs once after the first composition, when the focusRequester modifier below is attached.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Reload the stream whenever the selected channel changes
    LaunchedEffect(currentIndex) {
        // The effect is keyed on currentIndex, so every channel change cancels the previous run
        // and rebuilds the media source from scratch.
        val channel = channels[currentIndex]
        // A per-channel User-Agent from the playlist wins. Otherwise a default is built from the
        // context.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(channel.userAgent ?: Util.getUserAgent(context, "StreamBox"))
        val builder = MediaItem.Builder().setUri(channel.url)
        val sourceFactory = DefaultMediaSourceFactory(factory)
        val drmKey = channel.drmKey
        if (drmKey != null) {
            // Only a key with exactly one colon, such as "abc:def", adds a DRM configuration. Any
            // other form plays without one. The key ID and key, in hex, answer the ClearKey
            // session's key requests.
            if (drmKey.split(":").size == 2) {
                // Multi-session lets streams that use several keys open separate sessions under
                // one manager.
                builder.setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).setMultiSession(true).build()
                )
                // Each hex half is turned into bytes and then into unpadded URL-safe Base64, the
                // form ClearKey's JSON key set uses. For example, hex "0102" gives bytes 01 02 and
                // then "AQI".
                val (kid, key) = drmKey.split(":").map {
                    Base64.encodeToString(Util.getBytesFromHexString(it), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                }
                // LocalMediaDrmCallback answers every key request with these same bytes, so only
                // this one key ID and key pair is ever offered.
                val keys = """{"keys":[{"kty":"oct","kid":"$kid","k":"$key"}],"type":"temporary"}"""
                val drm = DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setMultiSession(true).build(LocalMediaDrmCallback(keys.toByteArray()))
                // The provider returns the same manager for any media item created by this
                // factory.
                sourceFactory.setDrmSessionManagerProvider { drm }
            }
        }
        // Setting a new source replaces the one from the previous channel. prepare and play then
        // start loading and playback.
        player.setMediaSource(sourceFactory.createMediaSource(builder.build()))
        player.prepare()
        player.play()
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) {
                // dragAmount is the movement in pixels for a single drag event, not the total
                // drag. A downward move of more than 80 px in one event steps to the next channel,
                // so slow drags may never switch.
                detectVerticalDragGestures { change, dragAmount ->
                    change.consume()
                    // Clamped at both ends, with no wrap: swiping down on the last channel leaves
                    // the index unchanged.
                    if (dragAmount > 80f) currentIndex = (currentIndex + 1).coerceAtMost(channels.lastIndex)
                    if (dragAmount < -80f) currentIndex = (currentIndex - 1).coerceAtLeast(0)
                }
            }
            .onKeyEvent {
                // Only key-down events act, so one press does not step twice when the key is
                // released.
                if (it.type == KeyEventType.KeyDown) {
                    when (it.key) {
                        Key.DirectionDown -> { currentIndex = (currentIndex + 1).coerceAtMost(channels.lastIndex); true }
                        Key.DirectionUp -> { currentIndex = (currentIndex - 1).coerceAtLeast(0); true }
                        // Returning true consumes Back here, so it exits the player rather than
                        // going to the activity.
                        Key.Back -> { onExit(); true }
                        else -> false
                    }
                } else false
            }
            .focusRequester(focusRequester)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // The factory runs once. The view is bound to the remembered player, and its built-in
        // controls are hidden.
        AndroidView(
            factory = {
                val view = PlayerView(it)
                view.player = player
                view.useController = false
                view
            },
            modifier = Modifier.fillMaxSize()
        )

        // Shares onExit with the Back key, so both paths release the player the same way.
        IconButton(
            onClick = onExit,
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) { Icon(Icons.Default.Close, "Exit", tint = Color.White) }

        // Overlays the video at the bottom. Tapping a name sets currentIndex, which restarts the
        // loading effect above.
        LazyRow(
            Modifier.align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.7f)).padding(8.dp)
        ) {
            // The current channel is drawn in red, so it follows swipes, keys and taps alike.
            itemsIndexed(channels) { index, channel ->
                Text(
                    channel.name,
                    color = if (index == currentIndex) Color.Red else Color.White,
                    modifier = Modifier.padding(8.dp).clickable { currentIndex = index }
                )
            }
        }
    }
}

// ----------------- M3U Loader -----------------
fun loadM3U(url: String): List<Channel> {
    // Any exception, from the network or from parsing, yields an empty list. IPTVApp treats that
    // as a reason to retry.
    return try {
        // A missing body becomes empty text, which produces no channels.
        val text = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body?.string() ?: ""
        val list = mutableListOf<Channel>()
        // These values carry over between lines and are overwritten only by the next #EXTINF. A
        // URL with no #EXTINF of its own therefore reuses the previous entry's name, logo and
        // group.
        var name = ""
        var logo = ""
        var group = ""
        var drmKey: String? = null
        var userAgent: String? = null

        // trim also strips the carriage return left by CRLF line endings, so the startsWith checks
        // still match.
        for (rawLine in text.split("\n")) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF")) {
                // Finds the leftmost comma and takes the rest of the line. For example, #EXTINF:-1
                // tvg-logo="a.png",News 24 gives "News 24".
                name = Regex(",(.*)").find(line)?.groupValues?.get(1) ?: "Channel"
                logo = Regex("tvg-logo=\"(.*?)\"").find(line)?.groupValues?.get(1) ?: ""
                group = Regex("group-title=\"(.*?)\"").find(line)?.groupValues?.get(1) ?: "General"
            } else if (line.startsWith("#KODIPROP:inputstream.adaptive.license_key=")) {
                // Keeps only the text after the last '='. For example, "...license_key=abc:def"
                // gives "abc:def", the form PlayerScreen splits on the colon.
                drmKey = line.split("=").lastOrNull()
            } else if (line.startsWith("#KODIPROP:inputstream.adaptive.stream_headers=")) {
                // Captures everything after "User-Agent=" to the end of the line. It is null when
                // the line has no such text.
                userAgent = Regex("User-Agent=(.*)").find(line)?.groupValues?.get(1)
            } else if (line.startsWith("http")) {
                // Any line starting with "http" counts as a stream URL. It is paired with the most
                // recent metadata, passed by position in the Channel constructor.
                list.add(Channel(name, logo, line, group, drmKey, userAgent))
                // DRM key and user agent apply only to the entry they precede
                drmKey = null
                // Resetting both here keeps a key or agent from leaking into the following
                // entries.
                userAgent = null
            }
        }
        list
    } catch (e: Exception) {
        emptyList()
    }
}
