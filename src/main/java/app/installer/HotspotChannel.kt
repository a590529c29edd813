package app.installer

import app.bridge.BinaryMessenger
import app.channel.EventChannel
import app.channel.EventSink
import app.channel.EventStreamHandler
import app.channel.StreamSink
import com.example.car_launcher.MainActivity

/**
 * A kind of 1 registers on the HotspotEnabled channel; any other value registers on
 * HotspotAvailable.
 */
class HotspotChannel(
    val activity: MainActivity,
    messenger: BinaryMessenger,
    private val kind: Int,
) : EventStreamHandler {
    /**
     * Non-null only between onListen and onCancel.
     */
    var sink: StreamSink? = null

    init {
        if (kind == 1) {
            EventChannel(messenger, "com.example.car_launcher/HotspotEnabled").setStreamHandler(this)
        } else {
            EventChannel(messenger, "com.example.car_launcher/HotspotAvailable").setStreamHandler(this)
        }
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        sink = events as StreamSink
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
