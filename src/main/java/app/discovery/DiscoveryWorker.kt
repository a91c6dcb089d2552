/*
 * Finds a server on the local network by listening for UDP announcements, then hands its address
 * and port to the client's runConnection. run first takes a multicast lock on the client. It then
 * loops while the client's running flag is set, binding port 8888 and reading datagrams with a 5
 * second timeout. A matching announcement closes the socket and starts the connection. Socket
 * errors are logged and retried after two seconds, and the lock is released when the loop ends or
 * that wait is cancelled.
 */
package app.discovery

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import app.ServerConnector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

class DiscoveryWorker(
    private val discovery: HardwareMonitorClient,
    private val onStatus: (String) -> Unit,
    private val serverTarget: ServerConnector,
) {
    suspend fun run() {
        // A failure getting or acquiring the lock is only logged, so listening goes ahead without
        // it.
        try {
            val wifi = discovery.context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            discovery.multicastLock = wifi.createMulticastLock("coremonitor_discovery")
            discovery.multicastLock?.setReferenceCounted(true)
            discovery.multicastLock?.acquire()
        } catch (e: Exception) {
            Log.e("HWMON", "MULTICAST ERROR: ${e.message}")
        }

        // Listen for UDP broadcast announcements until a server is found or discovery stops.
        while (discovery.running) {
            var socket: DatagramSocket? = null
            try {
                // The socket is created unbound so that reuseAddress can be set before bind.
                socket = DatagramSocket(null)
                socket.apply {
                    reuseAddress = true
                    // The timeout makes receive return every 5000 ms, so the inner loop can
                    // recheck running.
                    soTimeout = 5000
                    bind(InetSocketAddress(8888))
                }
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)
                Log.i("HWMON", "DISCOVERY: In ascolto...")
                onStatus("Ricerca server...")
                while (discovery.running) {
                    try {
                        socket.receive(packet)
                        val msg = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                        if (msg.startsWith("NASA_HWMON_DISCOVERY") || msg.startsWith("COREMANAGER10_DISCOVERY")) {
                            val serverIp = packet.address.hostAddress
                            // Announcement format: "<tag>|<port>", port defaults to 8080.
                            var port = 8080
                            val parts = msg.split("|")
                            if (parts.size > 1) {
                                // For example, "tag|9000" gives port 9000, while "tag|abc" or a
                                // bare tag keeps 8080.
                                val parsed = parts[1].toIntOrNull()
                                if (parsed != null) {
                                    port = parsed
                                }
                            }
                            Log.i("HWMON", "SERVER TROVATO: $serverIp:$port")
                            socket.close()
                            if (serverIp != null) {
                                discovery.runConnection(serverIp, port, serverTarget, onStatus)
                            }
                            // Once runConnection returns, break leaves the inner loop, and the
                            // outer loop opens a new socket if running is still true.
                            break
                        }
                    } catch (e: SocketTimeoutException) {}
                }
            } catch (e: Exception) {
                Log.e("HWMON", "UDP ERROR: ${e.message}")
                // Pauses before rebinding so a persistent socket error does not spin the loop.
                // A cancel here ends run at once, so the multicast lock is released first.
                try {
                    delay(2000L)
                } catch (c: CancellationException) {
                    discovery.releaseMulticastLock()
                    throw c
                }
            } finally {
                socket?.close()
            }
        }
        discovery.releaseMulticastLock()
    }
}
