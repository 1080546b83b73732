package com.velrerio.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity as a device would and reads its windows through Compose semantics. */
class Screen {
    init { ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16)) }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets the main looper's clock run, as app time passes. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the clock in small steps until [done] holds, giving the app's I/O threads real time too. */
    fun until(done: () -> Boolean): Boolean {
        repeat(200) { if (done()) return true; advance(20); Thread.sleep(10) }
        return done()
    }

    private fun composeViews(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v)
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { composeViews((v as ViewGroup).getChildAt(it)) }

    /** Every node of every window, the merged tree (a clickable holds its texts) or the unmerged one. */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val wm = WindowManagerGlobal.getInstance()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return wm.viewRootNames.flatMap { composeViews(wm.getRootView(it)) }.flatMap {
            all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }

    /** The texts and content descriptions on the screen, in order. */
    fun texts(merged: Boolean = true): List<String> = nodes(merged).flatMap {
        (it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } ?: emptyList()) +
            (it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }.distinct()

    fun node(label: String) = nodes().first { label in texts(it) }

    private fun texts(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Taps the clickable that shows [label]. */
    fun click(label: String) {
        nodes().first { SemanticsActions.OnClick in it.config && label in texts(it) }.config[SemanticsActions.OnClick].action!!()
        advance(100)
    }
}
