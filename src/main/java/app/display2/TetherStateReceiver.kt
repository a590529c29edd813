/*
 * Turns hotspot broadcasts into a boolean for the owner's activeListener and restarts tethering
 * when a restart is pending. The two handled actions run the same logic and differ only in where
 * the state comes from: the intent's wifi_state extra or the owner's wifiManager. State 11 either
 * triggers the pending restart or reports false. States 12 and 13 report true, and any other state
 * reports false. Other actions are ignored.
 */
package app.display2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.installer.ValueHandler

class TetherStateReceiver(
    private val owner: HotspotController,
    val context: Context,
) : BroadcastReceiver() {
    var enabled: Boolean = false

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val action = intent.action
        when {
            action == "android.net.wifi.WIFI_AP_STATE_CHANGED" -> {
                val tetherState = intent.getIntExtra("wifi_state", 0)
                // The pending flag is cleared before tethering starts again, so a later state-11
                // broadcast reports false instead of restarting a second time.
                if (tetherState == 11) {
                    if (owner.pendingRestart) {
                        owner.clearPendingRestart()
                        // The tether callback is delivered through a handler on the main looper.
                        owner.connectivityManager.startTethering(
                            0,
                            false,
                            owner.tetherCallback,
                            Handler(Looper.getMainLooper()),
                        )
                    } else {
                        val handler = owner.activeListener
                        // activeListener must be a ValueHandler, or the cast throws. A null
                        // listener means nothing is reported.
                        if (handler != null) {
                            (handler as ValueHandler).invoke(false)
                        }
                    }
                    return
                }
                val isEnabled = tetherState == 13 || tetherState == 12
                val handler = owner.activeListener
                if (handler != null) {
                    (handler as ValueHandler).invoke(isEnabled)
                }
            }

            action == "android.net.conn.TETHER_STATE_CHANGED" -> {
                // This branch reads the current state from wifiManager instead of from the intent.
                val tetherState = owner.wifiManager.wifiApState
                if (tetherState == 11) {
                    if (owner.pendingRestart) {
                        owner.clearPendingRestart()
                        owner.connectivityManager.startTethering(
                            0,
                            false,
                            owner.tetherCallback,
                            Handler(Looper.getMainLooper()),
                        )
                    } else {
                        val handler = owner.activeListener
                        if (handler != null) {
                            (handler as ValueHandler).invoke(false)
                        }
                    }
                    return
                }
                val isEnabled = tetherState == 13 || tetherState == 12
                val handler = owner.activeListener
                if (handler != null) {
                    (handler as ValueHandler).invoke(isEnabled)
                }
            }
        }
    }
}
