package app.layout

import android.text.Layout

/**
 * Resolves the hidden `ALIGN_LEFT` / `ALIGN_RIGHT` constants of
 * `Layout.Alignment` by name, falling back to `ALIGN_NORMAL` when the
 * platform does not provide them.
 */
object TextAlignments {
    /**
     * ALIGN_LEFT is matched by name because the enum does not expose it publicly; if no constant
     * has that name, ALIGN_NORMAL is kept.
     */
    val LEFT_ALIGNMENT: Layout.Alignment = run {
        var resolved: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        for (candidate in Layout.Alignment::class.java.enumConstants) {
            if (candidate.name == "ALIGN_LEFT") {
                resolved = candidate
            }
        }
        resolved
    }

    /**
     * Same lookup for ALIGN_RIGHT.
     */
    val RIGHT_ALIGNMENT: Layout.Alignment = run {
        var resolved: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        for (candidate in Layout.Alignment::class.java.enumConstants) {
            if (candidate.name == "ALIGN_RIGHT") {
                resolved = candidate
            }
        }
        resolved
    }
}
