package app.discovery

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Adds each drag delta to offX/offY, clamps it, and saves the position as fractions under
 * "<key>_percent_x" and "<key>_percent_y".
 */
class SavePositionLambda(
    private val w: Float,
    private val h: Float,
    private val s: Float,
    private val p: SharedPreferences,
    private val offX: MutableFloatState,
    private val offY: MutableFloatState,
    private val key: String,
    private val kind: Int
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, pixels: Offset) {
        when (kind) {
            0 -> {
                // Consumed so other pointer handlers do not also act on this drag.
                change.consume()
                // Example: w=1080, h=200, s=1920 gives offX 0..880, offY 0..1720. Never negative.
                val maxX = (w - h).coerceAtLeast(0f)
                val maxY = (s - h).coerceAtLeast(0f)
                offX.floatValue = (offX.floatValue + pixels.x).coerceIn(0f, maxX)
                offY.floatValue = (offY.floatValue + pixels.y).coerceIn(0f, maxY)

                // Example: offX 540 with w 1080 stores 0.5. A zero w or s stores 0.5f instead of
                // dividing.
                val pX = if (w > 0) (offX.floatValue / w).coerceIn(0f, 1f) else 0.5f
                val pY = if (s > 0) (offY.floatValue / s).coerceIn(0f, 1f) else 0.5f
                p.edit().putFloat("${key}_percent_x", pX).putFloat("${key}_percent_y", pY).apply()
            }
            else -> {
                change.consume()
                val maxX = (w - h).coerceAtLeast(0f)
                val maxY = (s - h).coerceAtLeast(0f)
                offX.floatValue = (offX.floatValue + pixels.x).coerceIn(0f, maxX)
                offY.floatValue = (offY.floatValue + pixels.y).coerceIn(0f, maxY)

                val pX = if (w > 0) (offX.floatValue / w).coerceIn(0f, 1f) else 0.5f
                val pY = if (s > 0) (offY.floatValue / s).coerceIn(0f, 1f) else 0.5f
                p.edit().putFloat("${key}_percent_x", pX).putFloat("${key}_percent_y", pY).apply()
            }
        }
    }
}
