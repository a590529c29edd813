/*
 * Runs a script as a single Robolectric test. run sets the SDK level, installs the apps, starts
 * MainActivity, hooks the Dart end with listen, and runs each step from split, catching a step's
 * failure so that the later steps still run. A method step parses its JSON through parse and
 * value, sends it through the DartExecutor, and steps time until its Reply is done. After every
 * step, settle idles the looper, gives surfaces, and drains the activities and services the app
 * started. Started activities become tasks, and a chooser is remembered for choose and back.
 */
package runner

import android.content.Intent
import android.os.Build
import android.os.Looper
import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Plays the Dart side: starts MainActivity on an emulated device of release -Drelease (29 to 33,
 * 33 by default) with the apps of -Dapps installed, listens on the app's event channels, runs the
 * steps of -Dsteps (separated by ';' or new lines) and prints every reply and event.
 *
 * Steps: `method {json}` calls the main channel; `Channel.method {json}` calls
 * com.example.car_launcher/Channel; `install pkg`, `update pkg`, `remove pkg` change the device's
 * apps; `recreate` starts MainActivity anew, as after a restart; `task pkg displayId` brings the app's task to the front of a display and `crash pkg`
 * crashes it, as the system reports them; `home` sends a HOME intent; `pause`, `resume`, `stop`,
 * `start` drive the activity; `wait ms` lets that much time pass. `store store pkg`: the installed
 * app store installs pkg through an installer session, which finishes, with pkg installed, once
 * 100 ms pass on the device; `play pkg title`: the installed app pkg
 * plays title in a media session that prints each command it hears; `choose pkg` and `back`: the
 * user picks pkg in the chooser the app showed, or backs out of it. `boot` boots the device;
 * `airplane on|off`, `network wifi|cellular|none` and `radio networkType` change airplane mode, the
 * default network and the radio's network type, as the system announces them.
 *
 * While it waits for a reply, time passes on the device, as it does for the Dart side; the wait
 * ends too when the app shows the user a chooser.
 */
@RunWith(RobolectricTestRunner::class)
class Runner {
    /**
     * Each name is listened on as com.example.car_launcher/<name>, and the same name labels every
     * printed event.
     */
    private val channels = listOf(
        "Time24", "Packages", "InstallerSession", "HotspotEnabled", "HotspotAvailable", "MediaMetadata",
        "MediaPlayback", "MediaSession", "HomeButton", "ActivityObserver", "AppState", "Connectivity",
        "EarlyBoot", "Boot",
    )

    /** The chooser the app last showed the user. */
    private var chooser: Intent? = null

    @Test
    fun run() {
        // SDK_INT is overwritten before the activity is built, so the app's version checks see
        // -Drelease; for example, -Drelease=30 gives 30. A value that is not a number throws here,
        // before any step runs.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", System.getProperty("release", "33").toInt())
        // -Dapps=a,b installs a and b without broadcasts, because no activity is running yet to
        // hear them.
        System.getProperty("apps", "").split(',').filter { it.isNotBlank() }.forEach { install(it.trim()) }
        var controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // The Dart end is hooked after create and before start, so it is in place before the
        // activity starts.
        var dart = listen(controller.get())
        controller.start().resume().visible()
        settle(controller.get())
        for (step in split(System.getProperty("steps", ""))) {
            println("> $step")
            try {
                // Appending "" guarantees a second element: "home" gives head "home" and rest "",
                // and "task com.a 2" gives head "task" and rest "com.a 2".
                val (head, rest) = (step.split(Regex("\\s+"), 2) + "").let { it[0] to it[1].trim() }
                when (head) {
                    "install" -> { install(rest); Device.announce(Intent.ACTION_PACKAGE_ADDED, rest, false) }
                    "update" -> { Device.announce(Intent.ACTION_PACKAGE_REMOVED, rest, true); Device.announce(Intent.ACTION_PACKAGE_ADDED, rest, true) }
                    "remove" -> Device.remove(rest)
                    "store" -> rest.split(' ').let { println("device: ${it[0]} opened installer session ${Device.store(it[0], it[1])}") }
                    "play" -> rest.split(' ', limit = 2).let { (pkg, title) -> Device.play(pkg, title) { println("device: $pkg heard $it") } }
                    "choose" -> Device.choose(controller.get(), chooser!!, rest)
                    "back" -> Device.choose(controller.get(), chooser!!, null)
                    "task" -> rest.split(' ').let { DeviceActivityManager.showTask(it[0], it[1].toInt()) }
                    "crash" -> DeviceActivityManager.crash(rest)
                    "home" -> controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                    "pause" -> controller.pause()
                    "resume" -> controller.resume()
                    "stop" -> controller.stop()
                    "start" -> controller.restart() // after stop, as Android starts a stopped activity
                    "recreate" -> {
                        // The old activity is torn down in lifecycle order. The new one's executor
                        // gets its own Dart end and sinks before it starts.
                        controller.pause().stop().destroy()
                        controller = Robolectric.buildActivity(MainActivity::class.java).create()
                        dart = listen(controller.get())
                        controller.start().resume().visible()
                    }
                    "boot" -> Device.boot()
                    "airplane" -> DeviceNetwork.airplane(rest == "on")
                    "network" -> DeviceNetwork.network(rest)
                    "radio" -> DeviceNetwork.radio(rest.toInt())
                    "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
                    else -> {
                        // "Apps.list {}" calls method list on com.example.car_launcher/Apps, while
                        // a bare "getThing" goes to the MainActivity channel.
                        val channel = if ('.' in head) head.substringBefore('.') else "MainActivity"
                        val reply = Reply("$channel.${head.substringAfter('.')}")
                        dart.invokeMethod("com.example.car_launcher/$channel", head.substringAfter('.'), parse(rest), reply)
                        // The chooser is remembered by identity, so the wait ends when settle
                        // records a different chooser intent.
                        val shown = chooser
                        val deadline = System.currentTimeMillis() + 5000
                        // Each round settles the app, sleeps 10 ms of real time so other threads,
                        // such as an installer's status sender, can run, and then advances the
                        // device by 10 ms. The wait gives up after 5 s of real time.
                        while (!reply.done && chooser === shown && System.currentTimeMillis() < deadline) {
                            settle(controller.get())
                            Thread.sleep(10)
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                        }
                        if (!reply.done) println("${reply.label}: " + if (chooser === shown) "no reply" else "waits for the user's choice")
                    }
                }
            } catch (e: Throwable) {
                // The failure is printed and the script goes on to the next step.
                println("$step threw $e")
            }
            settle(controller.get())
        }
    }

    /** Lets the main thread run, then does what the device would: surfaces, started apps' tasks. */
    private fun settle(activity: MainActivity) {
        try {
            idle()
            // Surfaces are given after idling, so views that were created while the looper ran get
            // theirs too.
            Device.showSurfaces(activity.window.decorView)
        } catch (e: Throwable) {
            println("device: the app threw $e")
        }
        while (true) {
            // Each started activity is taken from the shadow once, so the loop ends when none is
            // left.
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            if (started.intent.action == Intent.ACTION_CHOOSER) chooser = started.intent
            // An activity started without options counts as display -1.
            val display = started.options?.let { android.app.ActivityOptions.fromBundle(it).launchDisplayId } ?: -1
            println("device: started ${started.intent.component ?: started.intent.action} on display $display")
            val pkg = started.intent.component?.packageName
            // Only another app's activity with a launch display becomes a task; the app's own
            // activities and undirected starts are only printed.
            if (pkg != null && pkg != activity.packageName && display >= 0) DeviceActivityManager.showTask(pkg, display)
        }
        while (true) {
            val service = shadowOf(activity.application).nextStartedService ?: break
            println("device: started service $service")
        }
        // Idling again lets anything that the task callbacks posted run before the step counts as
        // done.
        idle()
    }

    /** The Dart side's end of the engine: it hears the app's calls and listens on its streams. */
    private fun listen(activity: MainActivity): io.flutter.embedding.engine.dart.DartExecutor {
        val dart = activity.flutterEngine.dartExecutor
        dart.setDartEnd { channel, call, _ -> println("to Dart $channel ${call.method}: ${show(call.arguments)}") }
        for (name in channels) {
            // Each stream is listened on with null arguments, and its events print under its
            // channel name.
            dart.listen("com.example.car_launcher/$name", null, Sink(name))
        }
        return dart
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun install(pkg: String) = Device.install(pkg)

    /**
     * Separators inside braces, brackets or quotes are kept: `a {"x":";"}; b` splits into `a
     * {"x":";"}` and `b`. Blank steps are dropped.
     */
    private fun split(steps: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var quoted = false
        val current = StringBuilder()
        for (c in steps) {
            when {
                c == '"' -> quoted = !quoted
                !quoted && (c == '{' || c == '[') -> depth++
                !quoted && (c == '}' || c == ']') -> depth--
            }
            if (!quoted && depth == 0 && (c == ';' || c == '\n')) {
                out.add(current.toString().trim())
                current.clear()
            } else {
                current.append(c)
            }
        }
        out.add(current.toString().trim())
        return out.filter { it.isNotEmpty() }
    }

    /** JSON as the Flutter codec would hand it over: maps, lists, Int, Long, Double, String. */
    private fun parse(json: String): Any? = if (json.isEmpty()) null else value(JSONTokener(json).nextValue())

    /**
     * Whole numbers that fit an Int become Int and larger ones stay Long, so 5 arrives as Int and
     * 3000000000 as Long. JSONObject.NULL becomes null, and objects and arrays become HashMap and
     * ArrayList.
     */
    private fun value(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }.toMap(HashMap())
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }.toCollection(ArrayList())
        is Long -> if (json in Int.MIN_VALUE..Int.MAX_VALUE) json.toInt() else json
        JSONObject.NULL -> null
        else -> json
    }

    /**
     * Byte arrays print as their size only; maps and lists print recursively.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    /**
     * run's wait loop reads done after each round of time, and any of the three answers sets it.
     */
    private inner class Reply(val label: String) : MethodChannel.Result {
        var done = false

        override fun success(result: Any?) = finish("$label -> ${show(result)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            finish("$label -> error $errorCode: $errorMessage")

        override fun notImplemented() = finish("$label -> not implemented")

        private fun finish(line: String) {
            println(line)
            done = true
        }
    }

    /**
     * Every stream event, error and end prints under the channel name it was registered with.
     */
    private inner class Sink(val name: String) : EventChannel.EventSink {
        override fun success(event: Any?) = println("event $name: ${show(event)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("event $name: error $errorCode: $errorMessage")

        override fun endOfStream() = println("event $name: end")
    }
}
