/*
 * Runs a drag-gesture detector on the given pointer scope; each drag step moves the offsets inside
 * the area and saves them under key as fractions of the area.
 */
package app.discovery

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun savePositionCoroutine(
    scope: PointerInputScope,
    areaWidth: Float,
    side: Float,
    areaHeight: Float,
    prefs: SharedPreferences,
    offX: MutableFloatState,
    offY: MutableFloatState,
    key: String
) {
    scope.detectDragGestures(onDrag = SavePositionLambda(areaWidth, side, areaHeight, prefs, offX, offY, key, 0))
}
