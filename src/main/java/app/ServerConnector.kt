/*
 * Each call overwrites the activity's StateFlow value. Collectors see only the latest object, and
 * an object equal by fields to the current one emits nothing.
 */
package app

import com.hardwaremonitor.HardwareStats
import com.hardwaremonitor.MainActivity

/**
 * The stream's onStats callback: puts each received stats object into activity.stats. kind is the
 * callback's id, as in ActionHandler; this class serves one.
 */
class ServerConnector(private val kind: Int, private val activity: MainActivity) : (HardwareStats) -> Unit {
    override fun invoke(stats: HardwareStats) {
        activity.stats.value = stats
    }
}
