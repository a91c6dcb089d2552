/*
 * Robolectric unit tests for the client's stream loop, the shared callbacks, and the player and
 * alignment helpers. The stream helper serves one connection from a thread on a free port: it
 * reads the client's handshake line, then writes each line after its pause. runConnection runs
 * meanwhile on the test thread, and joining the writer afterwards means the helper returns only
 * once every line was written.
 */
package app.discovery

import android.text.Layout
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.layout.TextAlignments
import com.hardwaremonitor.HardwareStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The stream's rules, the callbacks and the public calls. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PartsTest {
    private val client = HardwareMonitorClient(RuntimeEnvironment.getApplication())

    /** Streams the lines from a server of the test's, each after the pause before it (ms). */
    private fun stream(host: String, vararg lines: Pair<Long, String>): Pair<List<HardwareStats>, List<String>> {
        val stats = mutableListOf<HardwareStats>()
        val statuses = mutableListOf<String>()
        ServerSocket(0).use { server ->
            val writer = thread {
                server.accept().use { socket ->
                    socket.getInputStream().bufferedReader().readLine()
                    for ((pause, line) in lines) {
                        Thread.sleep(pause)
                        socket.getOutputStream().write("$line\n".toByteArray())
                    }
                }
            }
            client.runConnection(host, server.localPort, { stats += it }, { statuses += it })
            writer.join()
        }
        return stats to statuses
    }

    @Test
    fun streamResolvesMediaUrlsThrottlesAndSkipsBadLines() {
        val (stats, statuses) = stream("localhost",
            0L to """{"mediaUrl":"clip.gif","cpuTemp":50.5,"extra":1}""",
            200L to """{"mediaUrl":"C:\\media\\pic.png"}""",
            0L to """{"mediaUrl":"dropped.gif"}""",
            200L to """{"mediaUrl":"httt://127.0.0.1:8081/a.png"}""",
            200L to """{"mediaUrl":"https://example.org/b.png"}""",
            200L to "not json")
        assertEquals(listOf("Connesso"), statuses)
        assertEquals(listOf("http://localhost:8081/clip.gif", "http://localhost:8081/pic.png",
            "http://localhost:8081/a.png", "https://example.org/b.png"), stats.map { it.mediaUrl })
        assertEquals(50.5f, stats[0].cpuTemp)
    }

    @Test
    fun refusedConnectionReportsAnError() {
        // Binding and then closing a socket yields a port with no listener, so the connection is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        val statuses = mutableListOf<String>()
        client.runConnection("127.0.0.1", port, {}, { statuses += it })
        assertEquals(listOf("Errore connessione"), statuses)
    }

    @Test
    fun callbacksIgnoreStatusesAndLogOnlyWhenEveryPermissionIsGranted() {
        // STRING_HANDLER is expected to return Unit for any status. The permission callback should
        // log its message under tag HWMON only when every entry in the map is true, and once per
        // such call.
        assertEquals(Unit, ActionHandler.STRING_HANDLER("Connesso"))
        ActionHandler.PERMISSIONS_CHECKER(mapOf("a" to true, "b" to false))
        assertTrue(ShadowLog.getLogsForTag("HWMON").none { it.msg == "Tutti i permessi concessi" })
        ActionHandler.PERMISSIONS_CHECKER(mapOf("a" to true, "b" to true))
        assertEquals(1, ShadowLog.getLogsForTag("HWMON").count { it.msg == "Tutti i permessi concessi" })
    }

    @Test
    fun playerViewReusesOnePlayerAcrossStreams() {
        val view = ActionHandler.PLAYER_VIEW_FACTORY(RuntimeEnvironment.getApplication()) as PlayerView
        val state = mutableStateOf<ExoPlayer?>(null)
        // The second call is expected to reuse the first call's player and load the new URI. It
        // should also reset the position from 1000 to 0 on stop and map volume percent to a
        // fraction: 50 to 0.5, 20 to 0.2.
        PlayerViewUpdater("file:///streams/a.mp4", "play", 50, state)(view)
        val player = state.value!!
        try {
            assertSame(player, view.player)
            assertEquals(0.5f, player.volume)
            player.seekTo(1000)
            PlayerViewUpdater("file:///streams/b.mp4", "stop", 20, state)(view)
            assertSame(player, state.value)
            assertEquals("file:///streams/b.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertEquals(0L, player.currentPosition)
            assertEquals(0.2f, player.volume)
        } finally {
            player.release()
        }
    }

    @Test
    fun textAlignmentsResolveTheHiddenConstants() {
        // ALIGN_LEFT and ALIGN_RIGHT are Layout.Alignment values that the public SDK hides. LEFT
        // must not be ALIGN_NORMAL.
        assertEquals("ALIGN_LEFT", TextAlignments.LEFT_ALIGNMENT.name)
        assertEquals("ALIGN_RIGHT", TextAlignments.RIGHT_ALIGNMENT.name)
        assertTrue(TextAlignments.LEFT_ALIGNMENT != Layout.Alignment.ALIGN_NORMAL)
    }
}
