/*
 * Acts as both a broadcast receiver and an event-channel stream handler: each broadcast becomes an
 * event pushed to the sink while a Flutter listener is attached, and is dropped otherwise. Each
 * public constructor fixes kind together with target's type, and the branches cast target back to
 * that type. Only the clock constructor registers its own channel; AppManager registers the
 * package variant.
 */
package app.installer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import app.gms.GmsServiceHandle
import services.ServiceHolder
import com.example.car_launcher.MainActivity

// One receiver for three jobs, chosen by [kind]: 0 = package changes,
// 1 = the 12/24-hour clock setting, 2 = Google Play services changes.
class SystemEventReceiver private constructor(
    private val kind: Int,
    private val target: Any,
) : BroadcastReceiver(), EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel; only the latest listener receives events.
     */
    var sink: EventChannel.EventSink? = null

    constructor(appManager: AppManager) : this(0, appManager)

    constructor(context: MainActivity, messenger: BinaryMessenger) : this(1, context) {
        EventChannel(messenger, "com.example.car_launcher/Time24").setStreamHandler(this)
    }

    constructor(holder: ServiceHolder) : this(2, holder)

    /**
     * True only when the stored value is exactly "24"; an unset (null) value or "12" gives false.
     */
    var is24HourFormat: Boolean
        get() {
            val fmt = Settings.System.getString((target as MainActivity).contentResolver, Settings.System.TIME_12_24)
            return fmt == "24"
        }
        set(value) {
            // Writing system settings needs the WRITE_SETTINGS permission; without it putString
            // throws SecurityException.
            val fmt = if (value) "24" else "12"
            Settings.System.putString((target as MainActivity).contentResolver, Settings.System.TIME_12_24, fmt)
            // As the system's settings do, tell the clocks, and this receiver, that the format changed.
            (target as MainActivity).sendBroadcast(
                Intent(Intent.ACTION_TIME_CHANGED)
                    .putExtra(Intent.EXTRA_TIME_PREF_24_HOUR_FORMAT, if (value) 1 else 0)
            )
        }

    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                var action = when (intent.action) {
                    Intent.ACTION_PACKAGE_ADDED -> SessionChangeType.ADDED
                    Intent.ACTION_PACKAGE_REMOVED -> SessionChangeType.REMOVED
                    else -> SessionChangeType.UNKNOWN
                }
                if (action == SessionChangeType.UNKNOWN) return
                // An update arrives as a replacing REMOVED followed by a replacing ADDED. Dropping
                // the first and renaming the second to UPDATED yields one event per update.
                val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                if (replacing) {
                    if (action == SessionChangeType.REMOVED) return
                    else action = SessionChangeType.UPDATED
                }

                // The package name comes from the intent's "package:" data URI; events about this
                // app itself are ignored.
                val packageName = intent.data?.encodedSchemeSpecificPart
                if (packageName == null || packageName == context.packageName) return

                // "action" carries the SessionChangeType ordinal, so reordering that enum changes the
                // values the listener receives.
                val payload = mutableMapOf<String, Any>(
                    "action" to action.ordinal,
                    "packageName" to packageName
                )

                // Removed packages carry no "app" entry, and a package already gone by lookup time
                // is still reported without one.
                if (action != SessionChangeType.REMOVED) {
                    try {
                        val applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
                        payload["app"] = (target as AppManager).describe(applicationInfo)
                    } catch (_: PackageManager.NameNotFoundException) {
                    }
                }
                sink?.success(payload)
            }

            1 -> {
                // Reports the setting as read now, not the intent's extra.
                sink?.success(is24HourFormat)
            }

            else -> {
                val data = intent.data
                if ("com.google.android.gms" == data?.schemeSpecificPart) {
                    (target as ServiceHolder).gmsHandle as GmsServiceHandle
                    throw NullPointerException()
                }
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
