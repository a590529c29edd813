/*
 * Reacts to hotspot and tethering broadcasts for HotspotController. When the hotspot is down, it
 * either restarts tethering for a pending settings change or reports off; otherwise it reports on
 * only for states 12 and 13. The registered flag is set and cleared by the controller's start and
 * stop.
 */
package app.display3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.display3.HotspotController.Companion.clearWasTethering
import app.display3.HotspotController.Companion.getStartCallback
import app.display3.HotspotController.Companion.getStateListener
import app.display3.HotspotController.Companion.getTetheringManager
import app.display3.HotspotController.Companion.getWasTethering
import app.display3.HotspotController.Companion.getWifiManager

class TetheringStateReceiver(val owner: HotspotController, val context: Context) : BroadcastReceiver(){
    var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any state besides 11, 12 and 13 ends up reported as false.
        var active = true
        val controller = owner
        if (action == "android.net.wifi.WIFI_AP_STATE_CHANGED") {
            // A missing extra reads as 0, which falls into the inactive branch below.
            val apState = intent.getIntExtra("wifi_state", 0)
            if (apState == 11) {
                // The hotspot went down; restart it if it was stopped only to apply new settings.
                if (getWasTethering(controller)) {
                    // The flag is cleared before restarting, so a repeated down broadcast does not
                    // start tethering twice.
                    clearWasTethering(controller)
                    getTetheringManager(controller).startTethering(0, context.mainExecutor, getStartCallback(controller))
                } else {
                    val listener = getStateListener(controller)
                    listener?.invoke(false)
                }
            } else {
                if (apState != 13 && apState != 12) active = false
                val listener = getStateListener(controller)
                listener?.invoke(active)
            }
        } else if (action == "android.net.conn.TETHER_STATE_CHANGED") {
            // The state is read from WifiManager instead of from the intent, then handled exactly
            // like the branch above.
            val apState = getWifiManager(controller).wifiApState
            if (apState == 11) {
                if (getWasTethering(controller)) {
                    clearWasTethering(controller)
                    getTetheringManager(controller).startTethering(0, context.mainExecutor, getStartCallback(controller))
                } else {
                    val listener = getStateListener(controller)
                    listener?.invoke(false)
                }
            } else {
                if (apState != 13 && apState != 12) active = false
                val listener = getStateListener(controller)
                listener?.invoke(active)
            }
        }
    }
}
