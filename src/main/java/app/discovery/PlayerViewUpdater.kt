package app.discovery

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerViewUpdater(
    private val streamUrl: String,
    private val action: String,
    private val volume: Int,
    private val playerState: MutableState<ExoPlayer?>
) : (PlayerView) -> Unit {

    /**
     * Volume 0..100 is scaled to media3's 0..1 range, so 50 becomes 0.5f.
     */
    override fun invoke(view: PlayerView) {
        val viewTag = (view.tag as? String)
        // The tag holds the last URL bound to this view, so repeated calls with the same URL skip
        // the reset. A non-String tag never matches.
        if (viewTag != streamUrl) {
            view.tag = streamUrl

            // Se c'è già un player, fermalo e resettiamo la sorgente quando cambia lo stream
            playerState.value?.let { player ->
                player.stop()
                // rimuove eventuali MediaItems precedenti
                player.clearMediaItems()
            }

            // The player is created only on first use and reused across stream changes.
            val currentPlayer = playerState.value ?: run {
                val newPlayer = ExoPlayer.Builder(view.context).build()
                playerState.value = newPlayer
                newPlayer
            }

            // associa la view al player (in caso sia il caso che il player sia stato appena creato)
            view.player = currentPlayer

            // Imposta la nuova sorgente e preparala
            val mediaItem = MediaItem.fromUri(streamUrl)
            currentPlayer.setMediaItem(mediaItem)
            // ripeti all'infinito
            currentPlayer.repeatMode = Player.REPEAT_MODE_ALL

            // prepara e avvia la riproduzione della nuova traccia
            currentPlayer.prepare()
            currentPlayer.playWhenReady = true
        }

        // Runs on every call, not only when the URL changes; unknown actions leave playback as it
        // is. "stop" leaves the player idle at position 0 until it is prepared again.
        when (action) {
            "play" -> playerState.value?.play()
            "pause" -> playerState.value?.pause()
            "stop" -> {
                playerState.value?.stop()
                playerState.value?.seekTo(0)
            }
        }

        // Controlla volume (media3 gestisce volume 0..1)
        playerState.value?.volume = volume / 100f
    }

}
