/*
 * One Function1 class whose integer kind selects its behaviour: kind 1 builds a PlayerView from a
 * Context, and any kind other than 0 or 1 checks a permission-result map. The companion holds one
 * shared instance for each kind.
 */
package app.discovery

import android.content.Context
import android.util.Log
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class ActionHandler(private val kind: Int) : Function1<Any?, Any?> {
    override operator fun invoke(input: Any?): Any? {
        when (kind) {
            // Status callback that ignores the text it receives.
            0 -> return Unit
            1 -> {
                val ctx = input as Context
                val player = PlayerView(ctx)
                player.useController = false
                player.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                return player
            }
            else -> {
                // Permission request result: logs only when every permission was granted.
                val results = input as Map<*, *>
                // An empty map passes all() and so counts as fully granted, while a value that is
                // not a Boolean throws ClassCastException.
                val allGranted = results.entries.all { it.value as Boolean }
                if (allGranted) {
                    Log.d("HWMON", "Tutti i permessi concessi")
                }
                return Unit
            }
        }
    }

    companion object {
        val STRING_HANDLER = ActionHandler(0)
        val PLAYER_VIEW_FACTORY = ActionHandler(1)
        val PERMISSIONS_CHECKER = ActionHandler(2)
    }
}
