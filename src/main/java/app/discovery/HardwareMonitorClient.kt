/*
 * Connects to a host over TCP, sends one newline-terminated JSON handshake, then reads the
 * server's reply line by line. Each line is decoded into HardwareStats, its mediaUrl is rewritten
 * to point at the remote host, and the result goes to onStats on the calling thread. onStatus
 * reports "Connesso" after the handshake attempt and "Errore connessione" when any exception ends
 * the session. The running flag is checked before each read, and lastSendTime keeps its value
 * across calls.
 */
package app.discovery

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.hardwaremonitor.HardwareStats
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.serialization.json.Json

class HardwareMonitorClient(
    val context: Context
) {

    /**
     * Tolerant decoder: extra keys from the server are ignored, lenient syntax is accepted, and
     * invalid values fall back to the property defaults where HardwareStats declares them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Time of the last line that passed the 50 ms throttle.
     */
    private var lastSendTime = 0L

    // Flag per controllare se il client è in esecuzione
    var running = true

    /**
     * A line that fails to decode yields null, and the caller skips it.
     */
    private fun parseStats(raw: String): HardwareStats? {
        return try {
            json.decodeFromString(HardwareStats.serializer(), raw)
        } catch (e: Exception) {
            Log.e("HWMON", "PARSING ERROR: ${e.message} | JSON: $raw")
            null
        }
    }

    /**
     * With no lock held this does nothing; if release throws, the reference stays set because the
     * assignment comes after it.
     */
    fun releaseMulticastLock() {
        try {
            multicastLock?.release()
            multicastLock = null
        } catch (e: Exception) {
            Log.e("HWMON", "MULTICAST RELEASE ERROR: ${e.message}")
        }
    }

    // Funzione principale per avviare il client
    fun runConnection(
        host: String,
        port: Int,
        onStats: (HardwareStats) -> Unit,
        onStatus: (String) -> Unit
    ) {
        try {
            Socket().use { socket ->
                socket.tcpNoDelay = true
                // A read that waits more than 10 s throws, which reaches the outer catch and ends
                // the session.
                socket.soTimeout = 10000

                socket.connect(
                    InetSocketAddress(host, port),
                    5000
                )

                // Invia identificazione al server
                try {
                    // A handshake failure is only logged; the loop still starts and "Connesso" is
                    // still reported.
                    val androidId =
                        try {
                            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                                ?: "unknown"
                        } catch (_: Exception) {
                            "unknown"
                        }
                    val deviceName = Build.MODEL ?: "Android"
                    val handshake = """{"device_id":"$androidId","device_name":"$deviceName"}"""
                    socket.getOutputStream().write((handshake + "\n").toByteArray())
                    socket.getOutputStream().flush()
                    Log.i("HWMON", "HANDSHAKE inviato: id=$androidId name=$deviceName")
                } catch (e: Exception) {
                    Log.e("HWMON", "HANDSHAKE ERROR: ${e.message}")
                }
                onStatus("Connesso")

                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8), 8192)

                // Usa la flag 'running' per controllare il loop
                while (running) {
                    // End of stream leaves the loop normally, so an orderly close sends no status
                    // update.
                    val line = reader.readLine() ?: break
                    val now = System.currentTimeMillis()

                    // Lines arriving under 50 ms after the last accepted one are read and dropped,
                    // e.g. lines at t, t+30 and t+60 ms keep t and t+60. The timestamp moves
                    // before parsing, so an undecodable line still uses up the slot.
                    if (now - lastSendTime >= 50) {
                        lastSendTime = now
                        val stats = parseStats(line) ?: continue
                        // Risolvi mediaUrl se relativo: costruisci URL HTTP completo usando l'host remoto
                        var rawUrl = stats.mediaUrl.trim()

                        // Correggi eventuale prefisso "httt" -> "http"
                        if (rawUrl.startsWith("httt", ignoreCase = true)) {
                            rawUrl = "http" + rawUrl.substring(4)
                        }

                        if (rawUrl.isNotEmpty() && !rawUrl.lowercase().startsWith("http")) {
                            // Se contiene backslash o sembra un path windows, tieni solo il nome del file
                            if (rawUrl.contains("\\") || rawUrl.contains(":")) {
                                rawUrl = rawUrl.substringAfterLast("\\").substringAfterLast("/")
                            }
                            // Server HTTP sul PC porta 8081
                            rawUrl = "http://${host}:8081/${rawUrl.trimStart('/')}"
                        }

                        // Normalizza riferimenti a localhost/127.0.0.1 per usare l'host remoto
                        if (rawUrl.contains("localhost") || rawUrl.contains("127.0.0.1")) {
                            rawUrl = rawUrl.replace("localhost", host).replace("127.0.0.1", host)
                        }

                        onStats(stats.copy(mediaUrl = rawUrl))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HWMON", "TCP ERROR: ${e.message}")
            onStatus("Errore connessione")
        }
    }
}
