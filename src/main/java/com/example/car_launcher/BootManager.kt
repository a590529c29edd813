/*
 * Everything persistent lives in the mainActivity preferences of device-protected storage, which
 * can be read before the user unlocks. Those preferences hold the boot flags that notifyEarlyBoot
 * and notifyBoot later turn into events. They also hold the component and action that
 * setTargetService saves for checkAndStartTargetService. The two sinks are static, so the receiver
 * instance and the companion helpers see the same listeners.
 */
package com.example.car_launcher

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.installer.NullaryAction
import io.flutter.plugin.common.EventChannel

/**
 * The launcher's boot duties. As the manifest's receiver of the boot broadcasts it reports early
 * (locked) boot and boot completion on the early-boot and boot streams, keeping a flag in
 * device-protected preferences while nothing listens; MainActivity calls it on every start.
 */
class BootManager : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Early boot goes through NullaryAction with kind 0 and the same preferences, not
            // through the inline sink-or-flag step that boot completion uses below.
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> NullaryAction(0, preferences(context)).invoke()
            Intent.ACTION_BOOT_COMPLETED -> {
                val sink = bootSink
                // With no listener the flag stays saved until notifyBoot finds a sink, sends one
                // null event and removes it.
                if (sink != null) sink.success(null)
                else preferences(context).edit().putBoolean("bootCompleted", true).apply()
            }
        }
    }

    /**
     * Starts the service last started through startService again when it is not running.
     */
    fun checkAndStartTargetService(activity: MainActivity) {
        val prefs = preferences(activity)
        // Nothing saved, or a string unflattenFromString cannot parse, returns without starting
        // anything.
        val component = prefs.getString("targetService", null)?.let { ComponentName.unflattenFromString(it) } ?: return
        val manager = activity.getSystemService(ActivityManager::class.java)!!
        @Suppress("DEPRECATION")
        if (manager.getRunningServices(Integer.MAX_VALUE).none { it.service == component }) {
            // The saved action is restored along with the component; when none was saved the
            // intent's action is null and the component alone names the service.
            activity.startService(Intent(prefs.getString("targetServiceAction", null)).setComponent(component))
        }
    }

    /**
     * Remembers the service that startService started, as the target to keep running.
     */
    fun setTargetService(context: Context, intent: Intent) {
        // A null component or action is stored as null, and a later checkAndStartTargetService
        // then finds no target and does nothing.
        preferences(context).edit()
            .putString("targetService", intent.component?.flattenToString())
            .putString("targetServiceAction", intent.action)
            .apply()
    }

    /**
     * When this app is the device's home app but MainActivity was started otherwise (from an app
     * list, say), it is started again as the home screen, so that Android keeps it as home.
     */
    fun goHomeIfNeeded(activity: MainActivity) {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // homeApp is the package HOME resolves to; when it is another package, or nothing
        // resolves, the activity is left alone.
        val homeApp = activity.packageManager.resolveActivity(home, 0)?.activityInfo?.packageName
        if (homeApp == activity.packageName && activity.intent?.hasCategory(Intent.CATEGORY_HOME) != true) {
            home.setPackage(activity.packageName)
            // Replacing the activity's intent first means a second call on the same activity sees
            // the home category and starts nothing more.
            activity.intent = home
            activity.startActivity(home)
        }
    }

    companion object {
        /**
         * null means no listener; notifyEarlyBoot checks it before sending.
         */
        @JvmField
        var earlyBootSink: EventChannel.EventSink? = null

        /**
         * null means no listener; onReceive and notifyBoot check it before sending.
         */
        @JvmField
        var bootSink: EventChannel.EventSink? = null

        /**
         * Locked-boot handling needs storage that is readable before first unlock, so all flags
         * and the target service use the device-protected context.
         */
        @JvmStatic
        fun preferences(context: Context): SharedPreferences =
            context.createDeviceProtectedStorageContext().getSharedPreferences("mainActivity", Context.MODE_PRIVATE)

        /** Reports an early boot that came while nothing listened. */
        @JvmStatic
        fun notifyEarlyBoot(context: Context) = notify(context, "earlyBootCompleted", earlyBootSink)

        /** Reports a boot completion that came while nothing listened. */
        @JvmStatic
        fun notifyBoot(context: Context) = notify(context, "bootCompleted", bootSink)

        private fun notify(context: Context, flag: String, sink: EventChannel.EventSink?) {
            val prefs = preferences(context)
            // Both a listener and a saved flag are needed, and the flag is removed before sending,
            // so each stored boot is reported once: boot completes unheard, the flag is true,
            // Flutter listens, and notifyBoot sends null and clears it.
            if (sink != null && prefs.getBoolean(flag, false)) {
                prefs.edit().remove(flag).apply()
                sink.success(null)
            }
        }
    }
}
