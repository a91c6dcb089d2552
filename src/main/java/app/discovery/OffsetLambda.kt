/*
 * Turns two mutable float states into an IntOffset by rounding each current value when invoked;
 * the density argument is not read, and every kind value takes the same path.
 */
package app.discovery

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

class OffsetLambda(private val first: MutableFloatState, private val second: MutableFloatState, private val kind: Int) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return when (kind) {
            0 -> IntOffset(first.floatValue.roundToInt(), second.floatValue.roundToInt())
            else -> IntOffset(first.floatValue.roundToInt(), second.floatValue.roundToInt())
        }
    }
}
