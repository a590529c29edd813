/*
 * Registers itself as stream handler on one of two hotspot channels and keeps the listener's sink
 * so other code can push events to it; the sink is null while nobody listens.
 */
package app.installer

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import com.example.car_launcher.MainActivity

class HotspotChannel(
    val activity: MainActivity,
    messenger: BinaryMessenger,
    private val kind: Int,
) : EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    init {
        // Only 1 selects the enabled channel; any other value selects the availability one.
        if (kind == 1) {
            EventChannel(messenger, "com.example.car_launcher/HotspotEnabled").setStreamHandler(this)
        } else {
            EventChannel(messenger, "com.example.car_launcher/HotspotAvailable").setStreamHandler(this)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
