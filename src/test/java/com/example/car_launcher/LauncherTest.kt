/*
 * Base of the launcher tests. launch sets Build.VERSION.SDK_INT to the release, resets the
 * emulated device and installs the given packages. It then creates MainActivity, listens on every
 * channel in CHANNELS, and starts, resumes and shows the activity. call polls settle until the
 * Reply is done, and every event is kept per channel name for events. launch must run before
 * anything reads activity, because controller is lateinit.
 */
package com.example.car_launcher

import android.os.Build
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import runner.Device
import runner.DeviceActivityManager
import runner.DeviceWifi
import java.time.Duration

/**
 * Starts MainActivity on an emulated device of [release], as Android does, and plays the Dart
 * side: calls on the app's channels and the events it sends.
 */
abstract class LauncherTest(private val release: Int = 33) {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Events are kept per channel name in arrival order; an error event is stored as "error "
     * followed by its code.
     */
    private val events = HashMap<String, MutableList<Any?>>()

    fun launch(vararg apps: String): MainActivity {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", release)
        // Robolectric runs no @Resetter of the runner's device: each test starts on a new device.
        DeviceActivityManager.resetDevice()
        DeviceWifi.resetDevice()
        apps.forEach { Device.install(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        for (name in CHANNELS) {
            // Listeners are set after create and before start, so events sent while the activity
            // starts are caught.
            activity.flutterEngine.dartExecutor.listen("com.example.car_launcher/$name", null, Sink(name))
        }
        controller.start().resume().visible()
        settle()
        return activity
    }

    fun events(channel: String): List<Any?> = events[channel].orEmpty()

    /** Calls [method] on a channel of the app and waits for its answer. */
    fun call(method: String, arguments: Any? = null, channel: String = "MainActivity"): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.invokeMethod("com.example.car_launcher/$channel", method, arguments, reply)
        // After five seconds the loop gives up, and the Reply is returned with done still false.
        val deadline = System.currentTimeMillis() + 5000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            settle()
            Thread.sleep(5)
        }
        // One more settle after the answer records events that were sent along with it.
        settle()
        return reply
    }

    /** Lets the main thread run, and the device give surfaces and tasks to what the app starts. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Device.showSurfaces(activity.window.decorView)
        // Each activity the app started for result is handed to a task on its launch display. The
        // loop stops at the first one that has no package, belongs to this app, or has no launch
        // display, and that one stays queued.
        while (true) {
            val started = shadowOf(activity).peekNextStartedActivityForResult() ?: break
            // This is -1 when no options or launch display were given, which ends the loop.
            val display = started.options?.let { android.app.ActivityOptions.fromBundle(it).launchDisplayId } ?: -1
            val pkg = started.intent.component?.packageName
            if (pkg == null || pkg == activity.packageName || display < 0) break
            shadowOf(activity).nextStartedActivityForResult
            DeviceActivityManager.showTask(pkg, display)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }
    }

    private inner class Sink(val name: String) : EventChannel.EventSink {
        override fun success(event: Any?) {
            events.getOrPut(name) { ArrayList() }.add(event)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            events.getOrPut(name) { ArrayList() }.add("error $errorCode")
        }

        override fun endOfStream() {}
    }

    companion object {
        val CHANNELS = listOf(
            "Time24", "Packages", "InstallerSession", "HotspotEnabled", "HotspotAvailable", "MediaMetadata",
            "MediaPlayback", "MediaSession", "HomeButton", "ActivityObserver", "AppState", "Connectivity",
            "EarlyBoot", "Boot",
        )
    }
}
