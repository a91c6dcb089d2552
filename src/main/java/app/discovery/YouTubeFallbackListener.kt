/*
 * A YouTube player listener that starts videoId muted once the player is ready. On the first
 * player error it opens fallbackUrl in the YouTube app, or in any app that handles the URL when
 * that app is absent. The shared fallbackOpened flag limits this to one attempt until someone
 * resets it.
 */
package app.discovery

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.net.toUri
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class YouTubeFallbackListener(
    private val videoId: String,
    private val context: Context,
    private val fallbackUrl: String,
    private val fallbackOpened: MutableState<Boolean>
) : AbstractYouTubePlayerListener() {

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        // in caso di errore, apri l'app YouTube (una sola volta)
        if (!fallbackOpened.value) {
            // Set before starting anything so further errors from the same player open nothing
            // more.
            fallbackOpened.value = true
            val intent = Intent(Intent.ACTION_VIEW, fallbackUrl.toUri()).apply {
                // tentativo di aprire l'app YouTube direttamente
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage("com.google.android.youtube")
            }
            // Null means no installed activity in that package resolves the intent.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                // se l'app non è installata, apri il browser
                    context.startActivity(Intent(Intent.ACTION_VIEW, fallbackUrl.toUri()).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
            }
        }
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        if (videoId.isNotBlank()) {
            // avvia il video muto
            youTubePlayer.loadVideo(videoId, 0f)
            youTubePlayer.mute()
        }
    }
}
