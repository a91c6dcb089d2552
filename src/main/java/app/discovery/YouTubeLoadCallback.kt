/*
 * Once the player is available, loads videoId from 0 s and mutes it; a blank id leaves the player
 * untouched, as in YouTubeFallbackListener.onReady.
 */
package app.discovery

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback

class YouTubeLoadCallback(private val videoId: String) : YouTubePlayerCallback {
    override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
        if (videoId.isNotBlank()) {
            youTubePlayer.loadVideo(videoId, 0f)
            youTubePlayer.mute()
        }
    }
}
