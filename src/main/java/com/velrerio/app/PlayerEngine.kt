/*
 * A process-wide mutable slot for one ExoPlayer, null by default.
 */
package com.velrerio.app

import com.google.android.exoplayer2.ExoPlayer

/**
 * Holds the player of the open PlayerScreen, so that IPTVApp's onExit can stop and release it.
 */
object PlayerEngine {
    var player: ExoPlayer? = null
}
