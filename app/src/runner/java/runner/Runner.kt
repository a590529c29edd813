package runner

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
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
 * apps; `home` sends a HOME intent; `pause`, `resume`, `stop`, `start` drive the activity;
 * `wait ms` lets that much time pass.
 */
@RunWith(RobolectricTestRunner::class)
class Runner {
    private val channels = listOf(
        "Time24", "Packages", "InstallerSession", "HotspotEnabled", "HotspotAvailable", "MediaMetadata",
        "MediaPlayback", "MediaSession", "HomeButton", "ActivityObserver", "AppState", "Connectivity",
        "EarlyBoot", "Boot",
    )

    @Test
    fun run() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", System.getProperty("release", "33").toInt())
        System.getProperty("apps", "").split(',').filter { it.isNotBlank() }.forEach { install(it.trim()) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val dart = controller.get().flutterEngine.dartExecutor
        dart.setDartEnd { channel, call, _ -> println("to Dart $channel ${call.method}: ${show(call.arguments)}") }
        for (name in channels) {
            dart.listen("com.example.car_launcher/$name", null, Sink(name))
        }
        controller.start().resume().visible()
        idle()
        for (step in split(System.getProperty("steps", ""))) {
            println("> $step")
            val (head, rest) = (step.split(Regex("\\s+"), 2) + "").let { it[0] to it[1].trim() }
            when (head) {
                "install" -> { install(rest); broadcast(Intent.ACTION_PACKAGE_ADDED, rest, false) }
                "update" -> { broadcast(Intent.ACTION_PACKAGE_REMOVED, rest, true); broadcast(Intent.ACTION_PACKAGE_ADDED, rest, true) }
                "remove" -> { shadowOf(context().packageManager).removePackage(rest); broadcast(Intent.ACTION_PACKAGE_REMOVED, rest, false) }
                "home" -> controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "stop" -> controller.stop()
                "start" -> controller.start()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
                else -> {
                    val channel = if ('.' in head) head.substringBefore('.') else "MainActivity"
                    val reply = Reply("$channel.${head.substringAfter('.')}")
                    try {
                        dart.invokeMethod("com.example.car_launcher/$channel", head.substringAfter('.'), parse(rest), reply)
                    } catch (e: RuntimeException) {
                        println("${reply.label} threw $e")
                        reply.done = true
                    }
                    val deadline = System.currentTimeMillis() + 5000
                    while (!reply.done && System.currentTimeMillis() < deadline) {
                        idle()
                        Thread.sleep(10)
                    }
                    if (!reply.done) println("${reply.label}: no reply")
                }
            }
            idle()
        }
    }

    private fun context() = org.robolectric.RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Installs an app with one launcher activity, as a store would. */
    private fun install(pkg: String) {
        val pm = shadowOf(context().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            lastUpdateTime = System.currentTimeMillis()
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                flags = ApplicationInfo.FLAG_INSTALLED
                enabled = true
            }
        })
        val activity = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun broadcast(action: String, pkg: String, replacing: Boolean) =
        context().sendBroadcast(Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing))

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

    private fun value(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }.toMap(HashMap())
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }.toCollection(ArrayList())
        is Long -> if (json in Int.MIN_VALUE..Int.MAX_VALUE) json.toInt() else json
        JSONObject.NULL -> null
        else -> json
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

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

    private inner class Sink(val name: String) : EventChannel.EventSink {
        override fun success(event: Any?) = println("event $name: ${show(event)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("event $name: error $errorCode: $errorMessage")

        override fun endOfStream() = println("event $name: end")
    }
}
