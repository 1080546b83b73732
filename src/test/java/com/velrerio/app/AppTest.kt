package com.velrerio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.drawToBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private fun Screen.loading() = nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config }
    private fun Screen.centre() = activity.window.decorView.drawToBitmap().let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun launchShowsSplashThenLoading() {
        val screen = Screen()
        screen.advance(100)
        assertEquals(0xFF1E88E5.toInt(), screen.centre())
        assertTrue(!screen.loading())
        screen.advance(2000)
        assertTrue(screen.loading())
        assertNotEquals(0xFF1E88E5.toInt(), screen.centre())
    }
}
