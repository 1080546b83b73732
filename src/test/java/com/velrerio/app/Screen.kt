/*
 * Wraps one MainActivity started by Robolectric, and every test's view of the app goes through it.
 * App time only moves when advance steps the paused main looper, so animations, delays and frames
 * run in order, while until also sleeps so network threads can finish. Reads collect Compose
 * semantics from every window, so dialogs count too. Input goes to actions, the activity or the
 * decor view, and each action then advances 100 ms so the resulting frames are drawn. Every Screen
 * joins a shared open list, and closeAll must run after each test to destroy them all.
 */
package com.velrerio.app

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity as a device would, reads its windows through Compose semantics and sends it input. */
class Screen {
    init {
        // Frames come with the main looper's clock, 16 ms apart, as on a device.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible, as a launch
     * does.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Registered so closeAll can destroy it later.
     */
    val activity: MainActivity = controller.get().also { open += this }

    companion object {
        /**
         * Shared across all Screens and tests, so it must be cleared by closeAll.
         */
        private val open = mutableListOf<Screen>()

        /**
         * Destroys the activities, forgets the player that they released and lets their last frames run:
         * Compose's main-thread dispatcher outlives a test, and a frame that it awaits when
         * Robolectric clears the looper never comes.
         */
        fun closeAll() {
            // The activities are destroyed before the player is forgotten, and the frames run
            // before the list is cleared, because advance needs a remaining Screen.
            open.forEach { it.controller.pause().stop().destroy() }
            PlayerEngine.player = null
            open.firstOrNull()?.advance(1000)
            open.clear()
        }
    }

    /** Lets the main looper's clock run, as app time passes: idleFor jumps, so it goes in steps. */
    fun advance(ms: Long) {
        // For example, 120 ms runs as steps of 50, 50 and 20.
        for (t in 0 until ms step 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(50, ms - t)))
    }

    /** Runs the clock in small steps until [done] holds, giving the app's I/O threads real time too. */
    fun until(done: () -> Boolean): Boolean {
        // At most 500 rounds, which is 10 s of app time and at least 5 s of real time, then one
        // last check decides.
        repeat(500) { if (done()) return true; advance(20); Thread.sleep(10) }
        return done()
    }

    /**
     * Depth-first search of the view tree for Compose roots; a non-group view without a Compose
     * root adds nothing.
     */
    private fun composeViews(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v)
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { composeViews((v as ViewGroup).getChildAt(it)) }

    /** Every node of every window, of the merged tree (a clickable holds its texts) or the unmerged one. */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val wm = WindowManagerGlobal.getInstance()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Each dialog or popup has its own window root, so walking every root name includes them.
        return wm.viewRootNames.flatMap { composeViews(wm.getRootView(it)) }.flatMap {
            all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }

    private fun labels(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** The texts and content descriptions on the screen, in order. */
    fun texts(merged: Boolean = true) = nodes(merged).flatMap(::labels)

    /** Taps the clickable that shows [label]. */
    fun click(label: String) {
        // Picks the first match in tree order and throws if none is found; it calls the click
        // action directly, with no touch event.
        nodes().first { SemanticsActions.OnClick in it.config && label in labels(it) }.config[SemanticsActions.OnClick].action!!()
        advance(100)
    }

    /** The colour that the text [label] is drawn in. */
    fun color(label: String) = mutableListOf<TextLayoutResult>().also { results ->
        nodes(false).first { label in labels(it) }.config[SemanticsActions.GetTextLayoutResult].action!!(results)
    }[0].layoutInput.style.color

    /** Presses and releases a key, as a remote sends it to the activity. */
    fun key(code: Int) {
        // Dispatching through the activity lets it and focused Compose nodes handle the key as
        // they would a remote's key.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        advance(100)
    }

    /** A finger that touches the middle of the screen and moves [dy] pixels down (up when negative). */
    fun drag(dy: Float) {
        val v = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        // All three events share the down time t and are 10 ms apart, at the screen's horizontal
        // centre, moving from the vertical centre by dy.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy).forEachIndexed { i, (action, d) ->
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, v.width / 2f, v.height / 2f + d, 0))
        }
        advance(100)
    }
}
