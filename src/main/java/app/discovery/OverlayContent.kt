/*
 * Draws a full-screen black overlay driven by the activity's stats state: an optional YouTube
 * player or network image, an optional looping background VideoView, the hardware stats content,
 * and a watermark bar when the state is not premium. Colors, text size and alpha are parsed from
 * the state on each recomposition, with fixed colors used when parsing fails. The YouTube view and
 * the prepared MediaPlayer are kept in remembered holders. This lets the media effect pause the
 * background video and lets disposal release the player. On Android 13 and later it asks for
 * notification permission when first composed.
 */
package app.discovery

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.hardwaremonitor.MainActivity
import com.hardwaremonitor.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Wraps the host activity so the whole overlay can be drawn by invoking this object as a
 * composable; every setting it shows comes from activity.stats.
 */
class OverlayContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Each read of sVal.value below subscribes this composable, so any change to the stats
        // state recomposes the overlay.
        val sVal = activity.stats.collectAsState()
        val context = LocalContext.current
        // The result callback is empty, so granting or denying the permission changes nothing
        // here.
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // Keyed on Unit, so the permission check runs once when this composable enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // parseColor throws on a string it cannot read, so each color falls back to a fixed
        // default; for example titleColor "#FF0000" gives red, while an unreadable value gives
        // white.
        val txtColor = try { Color(android.graphics.Color.parseColor(sVal.value.titleColor)) } catch (_: Exception) { Color.White }
        val dataColor = try { Color(android.graphics.Color.parseColor(sVal.value.dataColor)) } catch (_: Exception) { Color.DarkGray }
        val bdrColor = try { Color(android.graphics.Color.parseColor(sVal.value.boxBorderColor)) } catch (_: Exception) { Color.Gray }
        val bgColor = try { Color(android.graphics.Color.parseColor(sVal.value.boxBgColor)) } catch (_: Exception) { Color.Black }
        val txtSize = sVal.value.size
        // Alpha is stored as a percentage: 80 becomes 0.8f, which is used for both the image and
        // the stats content.
        val txtAlpha = sVal.value.alpha / 100f
        
        val lifecycleOwner = LocalLifecycleOwner.current
        // These holders are shared by the player factory, the update callbacks and disposal; they
        // stay null until a YouTube view is created or a MediaPlayer is prepared.
        val youTubeView = remember { mutableStateOf<YouTubePlayerView?>(null) }
        val videoPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
        // When the lifecycle owner changes or this composable leaves composition, the YouTube
        // player is released and both holders are cleared.
        DisposableEffect(lifecycleOwner) {
            onDispose {
                youTubeView.value?.release()
                youTubeView.value = null
                videoPlayer.value = null
            }
        }
        // Built once and kept across recompositions; API 28 and later decode animated images with
        // ImageDecoder, older versions with the GIF decoder, so animated GIFs play on both.
        val imageLoader = remember {
            ImageLoader.Builder(context)
                .components {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
                    else add(GifDecoder.Factory())
                }
                .build()
        }

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            val currentMediaUrl = sVal.value.mediaUrl
            val currentMediaType = sVal.value.mediaType
            val currentVideoUrl = sVal.value.videoUrl
            val currentVideoCmd = sVal.value.videoCommand
            val currentVideoVol = sVal.value.videoVolume

            // Pause the background video whenever a new media item is shown
            LaunchedEffect(currentMediaUrl) {
                // Restarts each time the media URL changes; an empty URL leaves the background
                // video playing. Exceptions from pause, such as calling it in a wrong player
                // state, are ignored.
                if (currentMediaUrl.isNotEmpty()) {
                    try {
                        videoPlayer.value?.pause()
                    } catch (_: Exception) {}
                }
            }
            // A fresh false flag is created for each media URL and handed to the fallback
            // listener.
            val ytFallback = remember(currentMediaUrl) { mutableStateOf(false) }

            if (currentMediaUrl.isNotEmpty()) {
                val videoId = (if (currentMediaUrl.lowercase().contains("youtube.com") || currentMediaUrl.lowercase().contains("youtu.be")) {
                    when {
                        currentMediaUrl.lowercase().contains("youtu.be/") -> currentMediaUrl.substringAfter("youtu.be/").substringBefore("?").substringBefore("&")
                        currentMediaUrl.lowercase().contains("youtube.com/watch") -> currentMediaUrl.substringAfter("v=").substringBefore("&")
                        currentMediaUrl.lowercase().contains("youtube.com/embed/") -> currentMediaUrl.substringAfter("embed/").substringBefore("?").substringBefore("&")
                        else -> null
                    }?.takeIf { it.isNotBlank() }
                } else null) ?: ""

                // A mediaType of "youtube" selects the player even when no id was found; the empty
                // id is then passed on as it is.
                val isActuallyYoutube = videoId.isNotBlank() || currentMediaType.equals("youtube", ignoreCase = true)

                if (isActuallyYoutube) {
                    AndroidView(
                        factory = { ctx ->
                            YouTubePlayerView(ctx).apply {
                                // Added here and removed in onRelease, so each view observes the
                                // lifecycle only while it is composed.
                                lifecycleOwner.lifecycle.addObserver(this)
                                // Mutes on ready; on a player error opens the video once in the
                                // YouTube app, else in the browser.
                                addYouTubePlayerListener(YouTubeFallbackListener(videoId, ctx, currentMediaUrl, ytFallback))
                                // Stored so both the DisposableEffect and onRelease can release
                                // this view.
                                youTubeView.value = this
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        // Leaving composition (the URL turns into an image or empty) releases the
                        // player and stops it observing the lifecycle.
                        onRelease = { view ->
                            lifecycleOwner.lifecycle.removeObserver(view)
                            youTubeView.value?.release()
                            youTubeView.value = null
                        },
                        update = { view ->
                            // Only load when the video id actually changed
                            if (view.tag != videoId) {
                                // The tag remembers the last id handed to the player; update can
                                // run again on later recompositions, and this check keeps a stats
                                // change from reloading the same video.
                                view.tag = videoId
                                // The id is handed to the load callback only once the player
                                // reports it is ready.
                                view.getYouTubePlayerWhenReady(YouTubeLoadCallback(videoId))
                            }
                        }
                    )
                } else {
                    // .webm and .3gp files are not shown as images unless explicitly typed as image
                    val isVideoFile = !currentMediaType.equals("image", ignoreCase = true) &&
                                      currentMediaUrl.lowercase().let { it.endsWith(".webm") || it.endsWith(".3gp") }

                    // Files matched as video render nothing in this branch; any other URL, such as
                    // one ending in ".gif" or ".png", goes to the image loader.
                    if (!isVideoFile) {
                        // With both caches disabled, every new request is fetched from the network
                        // again; a desktop-browser User-Agent header is sent with each fetch.
                        val networkRequest = ImageRequest.Builder(context)
                            .data(currentMediaUrl)
                            .diskCachePolicy(CachePolicy.DISABLED)
                            .memoryCachePolicy(CachePolicy.DISABLED)
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .crossfade(false)
                            .build()

                        // isFullscreen crops the image to fill the screen; otherwise the whole
                        // image is fitted inside it.
                        AsyncImage(
                            model = networkRequest,
                            contentDescription = null,
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = if (sVal.value.isFullscreen) ContentScale.Crop else ContentScale.Fit,
                            alpha = txtAlpha
                        )
                    }
                }
            }

            // The background video is independent of the media item above and is shown whenever
            // videoUrl is non-empty.
            if (currentVideoUrl.isNotEmpty()) {
                AndroidView(
                    factory = { ctx -> VideoView(ctx) },
                    modifier = Modifier.fillMaxSize(),
                    update = { v: VideoView ->
                        if (v.tag != currentVideoUrl) {
                            // The tag holds the URL that is currently set, so a new URI is set
                            // only when videoUrl changes; STOP clears it so the next pass sets the
                            // URI again.
                            v.tag = currentVideoUrl
                            // On preparation the player loops, is stored for the pause and volume
                            // calls, and gets the volume; for example videoVolume 50 gives 0.5f on
                            // both channels.
                            v.setOnPreparedListener { mp ->
                                mp.isLooping = true
                                videoPlayer.value = mp
                                mp.setVolume(currentVideoVol / 100f, currentVideoVol / 100f)
                            }
                            v.setVideoURI(Uri.parse(currentVideoUrl))
                        }
                        try {
                            // The volume is applied again on every update, so a volume change
                            // takes effect without reloading the video.
                            videoPlayer.value?.setVolume(currentVideoVol / 100f, currentVideoVol / 100f)
                            val isPlaying = v.isPlaying
                            // START plays the video if it is not playing. Any other command first
                            // pauses a playing video. Only when the video is already paused does
                            // STOP stop playback and clear the tag.
                            if (currentVideoCmd.equals("START", ignoreCase = true)) {
                                if (!isPlaying) v.start()
                            } else {
                                if (isPlaying) v.pause()
                                else if (currentVideoCmd.equals("STOP", ignoreCase = true)) {
                                    v.stopPlayback()
                                    v.tag = null
                                }
                            }
                        } catch (_: Exception) {}
                    }
                )
            }

            // clipToBounds cuts off anything the stats content draws outside this screen-sized
            // box.
            BoxWithConstraints(modifier = Modifier.fillMaxSize().clipToBounds()) {
                // The stats content gets the parsed colors, size and alpha along with the state
                // itself, so it reads the same stats as the rest of the overlay.
                with(HardwareStatsOverlay(txtColor, dataColor, bdrColor, bgColor, txtSize, txtAlpha, sVal)) { Content() }
            }

            // When not premium, a bar is pinned to the bottom. The modifier order gives 24dp outer
            // spacing, then a translucent black background, then inner padding around the text.
            if (!sVal.value.isPremium) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(24.dp)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.watermark_free),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF00BFFF),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
