/*
 * Runs the real app under Robolectric against a playlist host given on the command line, for
 * inspection rather than assertion. Its loop alternates app time and real time so downloads can
 * finish, then it dumps what the screen shows as text and as an image.
 */
package com.velrerio.app

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, for -Dseconds of app time (default 5), then
 * prints the texts on the screen and saves it as target/screen.png. Its name keeps it out of the
 * default test run: `mvn -q test -Dtest=RunApp -Dplaylist.host=http://127.0.0.1:8000`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val screen = Screen()
        // Each 100 ms of app time gets 50 ms of real time for the downloads.
        repeat(System.getProperty("seconds", "5").toInt() * 10) { screen.advance(100); Thread.sleep(50) }
        // The unmerged tree lists each text node on its own line instead of grouping texts under
        // their clickable.
        screen.texts(merged = false).forEach(::println)
        File("target/screen.png").outputStream().use {
            // PNG is lossless, so Android ignores the quality of 100.
            screen.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
