/*
 * Holds the sink for one Flutter event channel and pushes maps through it; onListen stores the
 * sink and onCancel clears it, so sends before listen or after cancel are dropped.
 */
package app.installer

import io.flutter.plugin.common.EventChannel

class MediaEventStreamHandler(val kind: Int) : EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    override fun onCancel(arguments: Any?) {
        // Every value of kind, including unlisted ones, clears the sink in the same way.
        when (kind) {
            0 -> { sink = null }
            1 -> { sink = null }
            2 -> { sink = null }
            else -> { sink = null }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        when (kind) {
            0 -> { sink = events }
            1 -> { sink = events }
            2 -> { sink = events }
            else -> { sink = events }
        }
    }

    /**
     * Because of the safe call, toMap is not even evaluated when no listener is attached.
     */
    fun sendEvent(event: SessionSource) { sink?.success(event.toMap()) }

    /**
     * Sends a named report, such as "--car/app-start", with its arguments.
     */
    fun send(name: String, arguments: Any?) {
        sink?.success(mapOf("name" to name, "arguments" to arguments))
    }

    fun sendAppState(viewId: Int, packageName: String, appStarted: Boolean, crashed: Boolean) {
        sink?.success(mapOf("viewId" to viewId, "packageName" to packageName,
            "appStarted" to appStarted, "crashed" to crashed))
    }
}
