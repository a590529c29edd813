/*
 * Adapts a one-argument Callback to three outputs. The hotspot branches cast value1 to Boolean and
 * run an Hn, built from the matching channel, the flag and 1 or 2, on that channel's UI thread.
 * The last branch answers a method-channel result.
 */
package app.installer

import app.function.Callback
import bridge.HotspotChannels
import io.flutter.plugin.common.MethodChannel
import io.appmetrica.analytics.impl.Hn

// [kind] selects the action: 0 = hotspot availability, 1 = hotspot status, else = answer a result with an Int.
class ValueHandler(private val kind: Int, private val arg: Any?) : Callback {
    override fun invoke(value1: Any?): Any? {
        when (kind) {
            0 -> {
                val channel = (arg as HotspotChannels).hotspotAvailableChannel
                val enabled = value1 as Boolean
                channel.activity.runOnUiThread(Hn(channel, enabled, 1))
                return Unit
            }

            1 -> {
                val channel = (arg as HotspotChannels).hotspotStatusChannel
                val enabled = value1 as Boolean
                channel.activity.runOnUiThread(Hn(channel, enabled, 2))
                return Unit
            }
            else -> {
                val result = arg as MethodChannel.Result
                // A value1 that is not an Int throws ClassCastException before the result is
                // answered.
                result.success(value1 as Int)
                return Unit
            }
        }
    }
}
