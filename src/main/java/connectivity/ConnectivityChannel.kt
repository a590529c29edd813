/*
 * Property initialisers run in order before init, so the holder is attached and the monitor built
 * before the channel's handler is set. onListen and onCancel only swap sink; while it is null, a
 * status sent through it is dropped.
 */
package connectivity

import app.descriptor.ActivityHolder
import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * MainActivity's connectivity status: the Connectivity event channel and the monitor that feeds
 * it while the activity is started.
 */
class ConnectivityChannel(activity: MainActivity, messenger: BinaryMessenger, holder: ActivityHolder) :
    EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null
    val monitor = StatusMonitor(holder.apply { attach(activity) })

    init {
        EventChannel(messenger, "com.example.car_launcher/Connectivity").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
