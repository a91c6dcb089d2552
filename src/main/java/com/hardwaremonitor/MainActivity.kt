/*
 * Builds the overlay and starts the client in the lifecycle scope on create, then stops the
 * client's loops on destroy.
 */
package com.hardwaremonitor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.discovery.ClientStartLambda
import app.discovery.HardwareMonitorClient
import app.discovery.OverlayContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Shows the overlay full screen and runs discovery and the stats stream while it lives; each
 * stats object received is put into stats.
 */
class MainActivity : ComponentActivity() {
    val client = HardwareMonitorClient(this)
    /**
     * The defaults show every box with zero readings until a server line arrives. Tests set this
     * value before setup to render other stats first.
     */
    val stats = MutableStateFlow(HardwareStats())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val overlay = OverlayContent(this)
        // The overlay is created once, outside setContent, so recomposition reuses the same
        // instance.
        setContent { overlay() }
        lifecycleScope.launch { ClientStartLambda(this@MainActivity)() }
    }

    override fun onDestroy() {
        // Ends the discovery loop and the stream loop, which check this flag.
        client.running = false
        super.onDestroy()
    }
}
