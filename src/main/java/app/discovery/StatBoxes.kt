/*
 * Draws the overlay's draggable stat squares and remembers where they were left. Each public
 * composable sizes its square from the text size and fetches the shared position preferences. It
 * keeps one float state per axis, seeded from a saved fraction of the area or from the caller's
 * place. The offset modifier reads those states, and the pointer handler gets the same states and
 * preferences. As the app test shows, that handler moves the box within the area and saves its
 * place, so a later start with the same key restores it. Both boxes render through StatBox, which
 * differs only in how many value lines it gets.
 */
package app.discovery

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The overlay's stat boxes: Reading shows one reading, Ssd an SSD's usage and temperature. Each is
 * a square of side h that starts at its given place, or at the place last saved for its key, and
 * can be dragged within the area (areaWidth x areaHeight px).
 */
object StatBoxes {
    @Composable
    fun Reading(key: String, label: String, value: String,
                titleColor: Color, dataColor: Color, borderColor: Color, bgColor: Color,
                textSize: Float, alpha: Float,
                x: Float, y: Float, areaWidth: Float, areaHeight: Float) {
        // With text size 14, density 2 and font scale 1, the side is 14 × 5 = 70 sp, or 140 px.
        val h = side(textSize)
        val prefs = positions()
        val offX = place(prefs, key, "x", x, areaWidth)
        val offY = place(prefs, key, "y", y, areaHeight)
        // pointerInput is keyed on the box key, the area and the side, so a new area or text size
        // restarts the drag handler with the new sizes rather than the old ones.
        StatBox(Modifier.offset(OffsetLambda(offX, offY, 0))
            .pointerInput(key, areaWidth, areaHeight, h) {
                savePositionCoroutine(this, areaWidth, h, areaHeight, prefs, offX, offY, key)
            },
            h, label, listOf(value), titleColor, dataColor, borderColor, bgColor, textSize, alpha)
    }

    /** The SSD box stands in the left column (12% of the width) at row y. */
    @Composable
    fun Ssd(key: String, usage: Int, temp: Int,
            titleColor: Color, dataColor: Color, borderColor: Color, bgColor: Color,
            textSize: Float, alpha: Float,
            y: Float, areaWidth: Float, areaHeight: Float) {
        val h = side(textSize)
        val prefs = positions()
        val offX = place(prefs, key, "x", areaWidth * 0.12f, areaWidth)
        val offY = place(prefs, key, "y", y, areaHeight)
        // Unsaved, the box starts at 12% of the width, 129.6 px on a 1080 px area. Its title is
        // the key itself (the app test expects "SSD1"), and the two Ints get "%" and "°" appended,
        // so 40 and 39 show as "40%" and "39°".
        StatBox(Modifier.offset(OffsetLambda(offX, offY, 1))
            .pointerInput(key, areaWidth, areaHeight, h) {
                detectDragGestures(onDrag = SavePositionLambda(areaWidth, h, areaHeight, prefs, offX, offY, key, 1))
            },
            h, key, listOf("$usage%", "$temp°"), titleColor, dataColor, borderColor, bgColor, textSize, alpha)
    }

    /** Five text sizes a side, in px. */
    @Composable
    private fun side(textSize: Float): Float = with(LocalDensity.current) { (textSize * 5).sp.toPx() }

    @Composable
    private fun positions(): SharedPreferences {
        val context = LocalContext.current
        return remember { context.getSharedPreferences("overlay_positions", Context.MODE_PRIVATE) }
    }

    /** A saved fraction under "<key>_percent_<axis>" times the area's size, else start. */
    @Composable
    private fun place(prefs: SharedPreferences, key: String, axis: String, start: Float, size: Float): MutableFloatState =
        remember(key, size) {
            // Every box shares one preferences file, with keys per box and per axis such as
            // FPS_percent_x, so two boxes given the same key would read the same place. A saved
            // 0.25 on a 1080 px wide area starts the box at 270 px.
            val saved = "${key}_percent_$axis"
            // remember is keyed on the area size, so a new size rebuilds the state and rescales
            // the saved fraction to it rather than keeping the old pixel offset.
            mutableFloatStateOf(if (prefs.contains(saved)) prefs.getFloat(saved, 0f) * size else start)
        }

    @Composable
    private fun StatBox(modifier: Modifier, h: Float, label: String, values: List<String>,
                        titleColor: Color, dataColor: Color, borderColor: Color, bgColor: Color,
                        textSize: Float, alpha: Float) {
        val shape = RoundedCornerShape(8.dp)
        // Background and border share one rounded shape so their corners line up. Alpha is applied
        // only to the background colour, so text and border stay opaque.
        Column(
            modifier = modifier
                .size(with(LocalDensity.current) { h.toDp() })
                .background(bgColor.copy(alpha = alpha), shape)
                .border(1.dp, borderColor, shape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Line heights follow the text size, so the SSD box's three lines fit its side.
            Text(text = label, color = titleColor, fontSize = textSize.sp, lineHeight = (textSize * 1.25f).sp)
            // One value gets the larger size; the SSD box's two share the label's size.
            val valueSize = if (values.size == 1) textSize * 1.6f else textSize
            for (value in values) {
                Text(text = value, color = dataColor, fontSize = valueSize.sp, lineHeight = (valueSize * 1.25f).sp)
            }
        }
    }
}
