package app.installer

import app.plugin.HotspotChannels
import app.plugin.MethodResult
import io.appmetrica.analytics.impl.Hn

// [kind] selects the action: 0 = hotspot availability, 1 = hotspot status, else = answer a result with an Int.
class ValueHandler(private val kind: Int, private val arg: Any?) : (Any?) -> Any? {
    /**
     * The two hotspot cases differ only in the channel and the last argument to Hn. Both post the
     * work to the UI thread.
     */
    override fun invoke(enabled: Any?): Any? {
        when (kind) {
            0 -> {
                val channel = (arg as HotspotChannels).hotspotAvailableChannel
                // Throws ClassCastException unless the value is a Boolean.
                val enabled2 = enabled as Boolean
                val activity = channel.activity
                activity.runOnUiThread(Hn(channel, enabled2, 1))
                return Unit
            }

            1 -> {
                val channel = (arg as HotspotChannels).hotspotStatusChannel
                val enabled2 = enabled as Boolean
                val activity = channel.activity
                activity.runOnUiThread(Hn(channel, enabled2, 2))
                return Unit
            }
            else -> {
                val result = arg as MethodResult
                // Throws ClassCastException unless the value is an Int.
                result.success(enabled as Int)
                return Unit
            }
        }
    }
}
