/*
 * Turns access-point and tethering broadcasts into hotspot state for a TetheringController. When
 * the access point is disabled, it either restarts tethering, if the controller set restartPending
 * after stopping it for a change, or reports false to stateListener. Enabled or enabling reports
 * true, and any other state reports false. Access-point broadcasts carry the state as an extra,
 * while tethering broadcasts read it from WifiManager. The controller's start and stop keep
 * receiverRegistered current so the receiver is registered at most once.
 */
package app.garvemex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.TetheringManager
import android.net.wifi.WifiManager

class TetheringStateReceiver(
    private val controller: TetheringController,
    val context: Context
) : BroadcastReceiver() {

    var receiverRegistered: Boolean = false

    // Access point states: 11 disabled, 12 enabling, 13 enabled.
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action

        if (action == "android.net.wifi.WIFI_AP_STATE_CHANGED") {
            // A missing extra defaults to 0, which matches none of the named states and so reports
            // false.
            val state = intent.getIntExtra("wifi_state", 0)
            when (state) {
                WifiManager.WIFI_AP_STATE_DISABLED -> {
                    // restartPending is cleared before tethering starts, so a later disabled
                    // broadcast reports off instead of restarting again.
                    if (controller.restartPending) {
                        controller.restartPending = false
                        controller.tetheringManager.startTethering(
                            TetheringManager.TETHERING_WIFI,
                            ctx.mainExecutor,
                            controller.tetheringCallback
                        )
                    } else {
                        controller.stateListener?.invoke(value1 = false)
                    }
                }
                WifiManager.WIFI_AP_STATE_ENABLED, WifiManager.WIFI_AP_STATE_ENABLING -> controller.stateListener?.invoke(value1 = true)
                else -> controller.stateListener?.invoke(value1 = false)
            }
        } else if (action == "android.net.conn.TETHER_STATE_CHANGED") {
            // A tethering broadcast is handled by reading the access point's current state from
            // WifiManager; the handling then matches the branch above.
            when (controller.wifiManager.wifiApState) {
                WifiManager.WIFI_AP_STATE_DISABLED -> {
                    if (controller.restartPending) {
                        controller.restartPending = false
                        controller.tetheringManager.startTethering(
                            TetheringManager.TETHERING_WIFI,
                            ctx.mainExecutor,
                            controller.tetheringCallback
                        )
                    } else {
                        controller.stateListener?.invoke(value1 = false)
                    }
                }
                WifiManager.WIFI_AP_STATE_ENABLED, WifiManager.WIFI_AP_STATE_ENABLING -> controller.stateListener?.invoke(value1 = true)
                else -> controller.stateListener?.invoke(value1 = false)
            }
        }
    }
}
