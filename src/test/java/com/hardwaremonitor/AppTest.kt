/*
 * End-to-end tests that start MainActivity under Robolectric and check what it draws and does as
 * stats change or arrive over the network. Text is found by walking the unmerged semantics tree of
 * the window's single Compose root. Every activity a test starts is recorded so it can be
 * destroyed afterwards.
 */
package com.hardwaremonitor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.LifecycleRegistry
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration

/** The app as it runs: MainActivity started by Robolectric, stats put in or streamed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    // Idled after destroying too: runnables that Robolectric drops at a test's end would leave
    // Compose's shared main dispatcher waiting for them in the next test.
    @After
    fun destroy() {
        controllers.forEach { it.destroy() }
        idle()
    }

    private fun start(stats: HardwareStats = HardwareStats()): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controllers += controller
        // Set before setup so the first composition already renders these stats rather than the
        // defaults.
        controller.get().stats.value = stats
        controller.setup()
        idle()
        return controller.get()
    }

    /**
     * Advances the main looper's clock by 100 ms and runs what falls due, letting Compose frames
     * and posted work run. Threads outside the looper are not waited for.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun compose(activity: MainActivity) = views(activity.window.decorView, ViewRootForTest::class.java).single()

    /**
     * Depth first, each view before its children, so matches come in tree order.
     */
    private fun <T> views(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

    /** Each composed text with its node. */
    private fun texts(activity: MainActivity): Map<String, SemanticsNode> {
        val found = mutableMapOf<String, SemanticsNode>()
        fun walk(node: SemanticsNode) {
            // A later node with the same text replaces an earlier one, so for a duplicate such as
            // the two "CPU" labels the map keeps the last node found.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { found[it.text] = node }
            node.children.forEach(::walk)
        }
        walk(compose(activity).semanticsOwner.unmergedRootSemanticsNode)
        return found
    }

    @Test
    fun startShowsTheOverlayWithTheWatermarkUntilPremium() {
        val activity = start()
        // The watermark is expected while isPremium has its default false and should vanish once a
        // stats value sets it.
        val watermark = activity.getString(R.string.watermark_free)
        assertTrue(watermark in texts(activity))
        activity.stats.value = HardwareStats(isPremium = true)
        idle()
        assertFalse(watermark in texts(activity))
    }

    @Test
    fun notificationPermissionIsRequested() {
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun announcementLeadsToTheServerWhoseStatsReachTheActivity() {
        val activity = start()
        ServerSocket(0).use { server ->
            server.soTimeout = 300
            // The payload is the fixed prefix, a bar and this test's TCP port. It goes to loopback
            // port 8888, where the app is expected to listen.
            val announce = "COREMANAGER10_DISCOVERY|${server.localPort}".toByteArray()
            var handshake = ""
            val udp = DatagramSocket()
            val end = System.currentTimeMillis() + 20_000
            // Announces until the app connects; a connection from an earlier test's closing worker
            // is served too, and its stats go nowhere.
            while (activity.stats.value.mediaUrl.isEmpty() && System.currentTimeMillis() < end) {
                udp.send(DatagramPacket(announce, announce.size, InetAddress.getLoopbackAddress(), 8888))
                try {
                    // Each accept waits at most 300 ms, so with the sleep the test announces about
                    // every 400 ms. A connecting client's first line is kept as the handshake, and
                    // it gets one stats line back.
                    server.accept().use { socket ->
                        socket.soTimeout = 2000
                        handshake = socket.getInputStream().bufferedReader().readLine()
                        socket.getOutputStream().write("{\"cpuTemp\":45.6,\"mediaUrl\":\"clip.gif\"}\n".toByteArray())
                    }
                } catch (_: SocketTimeoutException) {}
                Thread.sleep(100)
            }
            // The client is expected to hold a multicast lock while it listens for announcements.
            assertTrue(activity.client.multicastLock!!.isHeld)
            // The handshake must be a JSON object that starts with device_id and also carries
            // device_name.
            assertTrue(handshake, handshake.startsWith("{\"device_id\":\"") && "\"device_name\":\"" in handshake)
            assertEquals(45.6f, activity.stats.value.cpuTemp)
            // A bare media name is expected to resolve to port 8081 of the host the stats came
            // from, here 127.0.0.1.
            assertEquals("http://127.0.0.1:8081/clip.gif", activity.stats.value.mediaUrl)
        }
        controllers.removeAt(0).destroy()
        // The worker sees running=false within its 5 s receive timeout and releases the lock.
        val end = System.currentTimeMillis() + 10_000
        while (activity.client.multicastLock != null && System.currentTimeMillis() < end) Thread.sleep(100)
        assertNull(activity.client.multicastLock)
    }

    @Test
    fun boxesShowEachEnabledStatRounded() {
        // Readings are expected to show as whole numbers: 45.6 as 46°, 12.4 as 12%, 143.7 as 144.
        // The hidden GPU usage of 99 and SSD2 must not appear, and an unparseable title colour
        // must not stop the boxes rendering.
        val activity = start(HardwareStats(cpuTemp = 45.6f, cpuUsage = 12.4f, gpuTemp = 70.5f, showGpuUsage = false,
            gpuUsage = 99f, ramUsage = 61.2f, fps = 143.7f, ssd1Usage = 40.2f, ssd1Temp = 38.9f, showSsd2 = false,
            labelGpuTemp = "GPU T", titleColor = "not a colour", dataColor = "#FF00FF"))
        val shown = texts(activity).keys
        for (text in listOf("CPU", "46°", "12%", "GPU T", "71°", "MB", "SOCKET", "RAM", "61%", "FPS", "144", "SSD1", "40%", "39°")) {
            assertTrue("$text in $shown", text in shown)
        }
        assertFalse("99%" in shown)
        assertFalse("SSD2" in shown)
    }

    private fun drag(activity: MainActivity, from: SemanticsNode, dx: Float, dy: Float) {
        val view = compose(activity).view
        val start = from.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int, x: Float, y: Float) {
            // All events share one down time and are 20 ms apart. Idling after each lets Compose
            // handle it before the next.
            val event = MotionEvent.obtain(down, down + step * 20L, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, 0, start.x, start.y)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step, start.x + dx * step / 10, start.y + dy * step / 10)
        send(MotionEvent.ACTION_UP, 11, start.x + dx, start.y + dy)
    }

    @Test
    fun draggingABoxMovesItWithinTheAreaAndItsPlaceIsKept() {
        val activity = start()
        val prefs = activity.getSharedPreferences("overlay_positions", Context.MODE_PRIVATE)
        val before = texts(activity).getValue("FPS").boundsInRoot
        drag(activity, texts(activity).getValue("FPS"), 30f, 20f)
        val moved = texts(activity).getValue("FPS").boundsInRoot
        // The thresholds sit well below the 30 by 20 px drag to leave room for the touch slop that
        // drag detection absorbs before the first move.
        assertTrue("$before -> $moved", moved.left > before.left + 10 && moved.top > before.top + 5)
        val savedX = prefs.getFloat("FPS_percent_x", -1f)
        assertTrue(savedX in 0f..1f && prefs.getFloat("FPS_percent_y", -1f) in 0f..1f)

        // A 5000 px drag overshoots the screen, so the box must stop at the right and bottom edges
        // and its saved x fraction can only grow, up to 1.
        drag(activity, texts(activity).getValue("FPS"), 5000f, 5000f)
        val root = compose(activity).semanticsOwner.unmergedRootSemanticsNode.boundsInRoot
        val clamped = texts(activity).getValue("FPS").boundsInRoot
        assertTrue("$clamped in $root", clamped.right <= root.right && clamped.bottom <= root.bottom && clamped.left > moved.left)
        assertTrue(prefs.getFloat("FPS_percent_x", -1f) in savedX..1f)

        // A new start places the box where it was left.
        controllers.removeAt(0).destroy()
        // Exact equality holds because the new activity has the same area size, so fraction times
        // size gives back the same pixels.
        assertEquals(clamped, texts(start()).getValue("FPS").boundsInRoot)
    }

    @Test
    fun imageLayerDrawsTheServedImage() {
        // A solid red 32 px PNG, so any drawn pixel of the image is exactly red.
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        // Bound to loopback on a free port; a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/red.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size().toLong())
            exchange.responseBody.use { it.write(png.toByteArray()) }
        }
        server.start()
        try {
            val activity = start(HardwareStats(mediaUrl = "http://127.0.0.1:${server.address.port}/red.png"))
            val decor = activity.window.decorView
            val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            // Left of the boxes, half way down: the image fitted to the width covers it.
            var pixel = 0
            val end = System.currentTimeMillis() + 15_000
            // Polled for up to 15 s because the image arrives over HTTP off the main thread. Each
            // pass idles so the loaded image is composed before drawing.
            while (pixel != android.graphics.Color.RED && System.currentTimeMillis() < end) {
                Thread.sleep(100)
                idle()
                decor.draw(Canvas(picture))
                pixel = picture.getPixel(4, decor.height / 2)
            }
            assertEquals(Integer.toHexString(android.graphics.Color.RED), Integer.toHexString(pixel))
        } finally {
            // stop(0) closes the server at once, without waiting for exchanges in progress.
            server.stop(0)
        }
    }

    @Test
    fun youTubeLinkPlaysInThePlayerAndAnErrorOpensTheBrowserOnce() {
        val url = "https://www.youtube.com/watch?v=abc123&list=x"
        val activity = start(HardwareStats(mediaUrl = url))
        val player = views(activity.window.decorView, YouTubePlayerView::class.java).single()
        // As a device does on registration, reports the network that the player waits for.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        idle()
        // The player renders in one WebView, whose JavaScript bridge the test calls directly to
        // raise errors as the page would.
        val webView = views(player, WebView::class.java).single()
        val bridge = shadowOf(webView).getJavascriptInterface("YouTubePlayerBridge")
        // Two errors are sent, yet only one browser intent is expected, so a repeated error must
        // not open the link again.
        repeat(2) {
            bridge.javaClass.getMethod("sendError", String::class.java).invoke(bridge, "100")
            idle()
        }
        // No YouTube app is installed, so the link goes to the browser, once.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()
        // nextStartedActivity is drained until null. A null package means the intent targets no
        // particular app, so any handler such as a browser can take it.
        assertEquals(1, opened.size)
        assertEquals(url, opened[0].dataString)
        assertNull(opened[0].`package`)

        // With the link gone, the player is released and no longer observes the activity's lifecycle.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        // A default HardwareStats has an empty mediaUrl. Counting observers beforehand checks that
        // exactly one, the player's, is removed.
        activity.stats.value = HardwareStats()
        idle()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(observers - 1, (activity.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun videoStartsOnStartAndStopsOnStopOncePaused() {
        val activity = start(HardwareStats(videoUrl = "http://127.0.0.1:8081/loop.mp4", videoCommand = "START"))
        val video = views(activity.window.decorView, VideoView::class.java).single()
        assertTrue(video.isPlaying)
        activity.stats.value = activity.stats.value.copy(videoCommand = "STOP")
        idle()
        assertFalse(video.isPlaying)
        // After STOP the view is paused but keeps its URL as its tag. The next update, here only a
        // volume change, is expected to clear that tag.
        assertEquals("http://127.0.0.1:8081/loop.mp4", video.tag)
        activity.stats.value = activity.stats.value.copy(videoVolume = 50)
        idle()
        assertNull(video.tag)
    }
}
