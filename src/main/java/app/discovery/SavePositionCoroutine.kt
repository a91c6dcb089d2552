package app.discovery

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Suspends, handling drags with kind 0, until the pointer input scope is cancelled.
 */
suspend fun savePositionCoroutine(
    scope2: PointerInputScope,
    w: Float,
    h: Float,
    s: Float,
    p: SharedPreferences,
    offX: MutableFloatState,
    offY: MutableFloatState,
    key: String
) {
    scope2.detectDragGestures(onDrag = SavePositionLambda(w, h, s, p, offX, offY, key, 0))
}
