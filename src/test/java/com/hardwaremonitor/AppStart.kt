/*
 * Runs the real activity for a set time under Robolectric, so that real network threads can
 * deliver stats. Each loop advances the main looper 100 ms and sleeps 100 ms of real time. At the
 * end it snapshots the screen and tears the activity down.
 */
package com.hardwaremonitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, with Robolectric as its Android host; not a test (a plain `mvn test` skips it).
 * `mvn test -Dtest=AppStart [-Dseconds=30]` runs MainActivity for that long, prints each new stats
 * value that reaches it, saves the screen to target/screen.png and destroys the activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        var shown: HardwareStats? = null
        val end = System.currentTimeMillis() + System.getProperty("seconds", "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // Data class equality means a line identical in every field to the last one shown is
            // not printed again.
            if (activity.stats.value != shown) {
                shown = activity.stats.value
                println(shown)
            }
        }
        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
        controller.destroy()
        // Runs the main-thread work that destroying posted before the runner finishes.
        looper.idle()
    }
}
