/*
 * Suspends while a DiscoveryWorker runs on the IO dispatcher with the activity's client, a new
 * ServerConnector and a callback forwarding its argument to ActionHandler.STRING_HANDLER.
 */
package app.discovery

import app.ServerConnector
import com.hardwaremonitor.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClientStartLambda(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val client = activity.client
        val serverConnector = ServerConnector(25, activity)
        
        withContext(Dispatchers.IO) { DiscoveryWorker(client, { ActionHandler.STRING_HANDLER(it) }, serverConnector).run() }
    }
}
