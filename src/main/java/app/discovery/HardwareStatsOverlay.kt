/*
 * Places up to ten hardware readings on fixed fractions of the space the enclosing
 * BoxWithConstraints offers. The constructor fixes the colours, text size and alpha, and these
 * pass unchanged into every StatBoxes call. The HardwareStats snapshot comes from statsState
 * during composition, so a new value recomposes the grid. Each show flag decides whether its
 * reading is emitted. A reading keeps its slot when a neighbour is hidden.
 */
package app.discovery

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.hardwaremonitor.HardwareStats
import kotlin.math.roundToInt

class HardwareStatsOverlay(private val titleColor: Color,
     private val dataColor: Color,
     private val borderColor: Color,
     private val bgColor: Color,
     private val textSize: Float,
     private val alpha: Float,
     private val statsState: State<HardwareStats>){

   /**
    * Being an extension on BoxWithConstraintsScope, this can only be called inside a
    * BoxWithConstraints, which supplies the constraints read below.
    */
   @Composable
    fun BoxWithConstraintsScope.Content() {
        val density = LocalDensity.current
        // A 10 dp margin on each side, turned into pixels with the current density.
        val outerPadPx = with(density) { 10.dp.toPx() }

        val rawScreenWidthPx = constraints.maxWidth.toFloat()
        // Never below zero when the space is narrower than the two margins.
        val userScreenWidthPx = (rawScreenWidthPx - (outerPadPx * 2f)).coerceAtLeast(0f)
        val rawScreenHeightPx = constraints.maxHeight.toFloat()
        val userScreenHeightPx = (rawScreenHeightPx - (outerPadPx * 2f)).coerceAtLeast(0f)

        // Two columns at 12% and 55% of the usable width, e.g. 120 and 550 px for a width of 1000
        // px.
        val leftX = (userScreenWidthPx * 0.12f)
        val rightX = (userScreenWidthPx * 0.55f)

        // Four rows at 8, 32, 56 and 78% of the usable height, e.g. 48, 192, 336 and 468 px for a
        // height of 600 px.
        val topY = (userScreenHeightPx * 0.08f)
        val secondRowY = (userScreenHeightPx * 0.32f)
        val thirdRowY = (userScreenHeightPx * 0.56f)
        val fourthRowY = (userScreenHeightPx * 0.78f)

        // Reading value here is what subscribes this composable to updates.
        val stats = statsState.value

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

            // Values are rounded with roundToInt, so 64.5 shows as "65°"; temperatures get a
            // degree sign and usages a percent sign.
            if (stats.showCpuTemp) {
                StatBoxes.Reading("CPU_T", stats.labelCpuTemp,
                    "${stats.cpuTemp.roundToInt()}°",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    leftX, topY,
                    userScreenWidthPx, userScreenHeightPx)
            }

            if (stats.showCpuUsage) {
                StatBoxes.Reading("CPU_U", stats.labelCpuUsage,
                    "${stats.cpuUsage.roundToInt()}%",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    rightX, topY,
                    userScreenWidthPx, userScreenHeightPx
                )
            }

            if (stats.showGpuTemp) {
                StatBoxes.Reading("GPU_T", stats.labelGpuTemp,
                    "${stats.gpuTemp.roundToInt()}°",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    leftX, secondRowY,
                    userScreenWidthPx, userScreenHeightPx
                )
            }

            if (stats.showGpuUsage) {
                StatBoxes.Reading("GPU_U", stats.labelGpuUsage,
                    "${stats.gpuUsage.roundToInt()}%",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    rightX, secondRowY,
                    userScreenWidthPx, userScreenHeightPx
                )
            }

            if (stats.showMotherboard) {
                StatBoxes.Reading("MB", stats.labelMb,
                    "${stats.motherboardTemp.roundToInt()}°",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    leftX, thirdRowY,
                    userScreenWidthPx, userScreenHeightPx
                )
            }

            if (stats.showSocket) {
                StatBoxes.Reading("SOCK", stats.labelSocket,
                    "${stats.socketTemp.roundToInt()}°",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    rightX, thirdRowY, userScreenWidthPx, userScreenHeightPx
                )
            }

            if (stats.showRam) {
                // RAM sits halfway between the two columns, e.g. (120 + 550) / 2 = 335 px, sharing
                // the fourth row with FPS at 550 px.
                StatBoxes.Reading("RAM", stats.labelRam,
                    "${stats.ramUsage.roundToInt()}%",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    (leftX + rightX) * 0.5f, fourthRowY, userScreenWidthPx, userScreenHeightPx
                )
            }

            if (stats.showFps) {
                // FPS is shown as a bare number without a unit.
                StatBoxes.Reading("FPS", stats.labelFps,
                    "${stats.fps.roundToInt()}",
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    rightX, fourthRowY, userScreenWidthPx, userScreenHeightPx
                )
            }

            if(stats.showSsd1){
                // Ssd receives no x position, only the fourth-row y shared with RAM and FPS, plus
                // rounded usage and temperature.
                StatBoxes.Ssd("SSD1",
                    stats.ssd1Usage.roundToInt(),
                    stats.ssd1Temp.roundToInt(),
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    fourthRowY, userScreenWidthPx, userScreenHeightPx)
            }

            if(stats.showSsd2){
                // SSD2 sits a fixed 100 px below the fourth row, e.g. 468 + 100 = 568 px, not
                // scaled by density or screen height.
                StatBoxes.Ssd("SSD2",
                    stats.ssd2Usage.roundToInt(),
                    stats.ssd2Temp.roundToInt(),
                    titleColor, dataColor, borderColor, bgColor,
                    textSize, alpha,
                    fourthRowY + 100, userScreenWidthPx, userScreenHeightPx)
            }
        }
    }
}
