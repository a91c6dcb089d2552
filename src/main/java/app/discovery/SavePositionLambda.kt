/*
 * Handles one drag step. It consumes the pointer change and moves two float offsets by the drag
 * delta. The offsets are clamped so a square of size side stays inside the area, then both are
 * written to SharedPreferences as fractions of the area size. Both kind branches run the same
 * steps.
 */
package app.discovery

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * kind only selects a branch; savePositionCoroutine passes 0.
 */
class SavePositionLambda(
    private val areaWidth: Float,
    private val side: Float,
    private val areaHeight: Float,
    private val prefs: SharedPreferences,
    private val offX: MutableFloatState,
    private val offY: MutableFloatState,
    private val key: String,
    private val kind: Int
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, pixels: Offset) {
        when (kind) {
            0 -> {
                // Consuming the change keeps other pointer handlers from acting on the same drag
                // movement.
                change.consume()
                // Example: areaWidth=1080, side=200, areaHeight=1920 gives offX 0..880, offY
                // 0..1720. Never negative.
                val maxX = (areaWidth - side).coerceAtLeast(0f)
                val maxY = (areaHeight - side).coerceAtLeast(0f)
                offX.floatValue = (offX.floatValue + pixels.x).coerceIn(0f, maxX)
                offY.floatValue = (offY.floatValue + pixels.y).coerceIn(0f, maxY)

                // Example: offX 540 with areaWidth 1080 stores 0.5. A zero areaWidth or areaHeight
                // stores 0.5f instead of dividing.
                val pX = if (areaWidth > 0) (offX.floatValue / areaWidth).coerceIn(0f, 1f) else 0.5f
                val pY = if (areaHeight > 0) (offY.floatValue / areaHeight).coerceIn(0f, 1f) else 0.5f
                // apply writes in the background without blocking each drag step; for key "box"
                // the values land under "box_percent_x" and "box_percent_y".
                prefs.edit().putFloat("${key}_percent_x", pX).putFloat("${key}_percent_y", pY).apply()
            }
            else -> {
                // These are the same steps as kind 0: consume, clamp, then save the fractions.
                change.consume()
                val maxX = (areaWidth - side).coerceAtLeast(0f)
                val maxY = (areaHeight - side).coerceAtLeast(0f)
                offX.floatValue = (offX.floatValue + pixels.x).coerceIn(0f, maxX)
                offY.floatValue = (offY.floatValue + pixels.y).coerceIn(0f, maxY)

                val pX = if (areaWidth > 0) (offX.floatValue / areaWidth).coerceIn(0f, 1f) else 0.5f
                val pY = if (areaHeight > 0) (offY.floatValue / areaHeight).coerceIn(0f, 1f) else 0.5f
                prefs.edit().putFloat("${key}_percent_x", pX).putFloat("${key}_percent_y", pY).apply()
            }
        }
    }
}
