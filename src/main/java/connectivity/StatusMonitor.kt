/*
 * start stores the sender in the holder and builds one SDK-specific set of network callback,
 * broadcast receivers and, from API 30, a telephony listener. It then registers them all against
 * the holder's activity; those platform objects call into the holder when connectivity, Wi-Fi,
 * airplane mode or display info change. stop unregisters each and clears the sender. Calls must
 * alternate start then stop, since stop only undoes what the last start stored.
 */
package connectivity

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import app.descriptor.ActivityHolder
import app.report.StateReporter

/**
 * Registers the release's network callback, broadcast receivers (Wi-Fi state and airplane mode)
 * and telephony display-info listener, whose tasks send the holder's status through the sender
 * given to start.
 */
class StatusMonitor(private val holder: ActivityHolder) {
    /**
     * Kept so stop can unregister exactly what start registered; null before start and after stop.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var displayInfoListener: PhoneStateListener? = null
    /**
     * Only receivers that were registered are added, so stop never unregisters one that was not
     * registered.
     */
    private val receivers = ArrayList<BroadcastReceiver>()

    fun start(sender: StateReporter) {
        // Set before anything is registered, so the holder has its sender by the time the first
        // callback can fire.
        holder.setSender(sender)
        val wifiState = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        val airplaneMode = IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        val filters: List<Pair<BroadcastReceiver, IntentFilter>>
        // Each SDK level uses its own package of classes; API 33 and every unlisted level, above
        // or below, fall to the else branch.
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> {
                // LISTEN_DISPLAY_INFO_CHANGED exists from API 30, so API 29 leaves
                // displayInfoListener null and registers no telephony listener.
                networkCallback = app.display2.NetworkChangeCallback(holder)
                filters = listOf(
                    app.display2.WifiStateReceiver(holder) to wifiState,
                    app.display2.AirplaneModeReceiver(holder) to airplaneMode,
                )
            }
            Build.VERSION_CODES.R -> {
                networkCallback = app.garvemex.system.NetworkStateCallback(holder)
                displayInfoListener = app.garvemex.system.DisplayInfoListener(holder)
                // On API 30 one BroadcastListener takes both actions, so the Wi-Fi filter also
                // gets the airplane-mode action.
                wifiState.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
                filters = listOf(app.garvemex.system.BroadcastListener(holder) to wifiState)
            }
            Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> {
                networkCallback = app.display3.NetworkStateCallback(holder)
                displayInfoListener = app.display3.DisplayInfoListener(holder)
                filters = listOf(
                    app.display3.WifiStateReceiver(holder) to wifiState,
                    app.display3.AirplaneModeReceiver(holder) to airplaneMode,
                )
            }
            else -> {
                networkCallback = app.garvemex.NetworkAvailabilityCallback(holder)
                displayInfoListener = app.garvemex.DisplayInfoListener(holder)
                filters = listOf(
                    app.garvemex.WifiStateReceiver(holder) to wifiState,
                    app.garvemex.AirplaneModeReceiver(holder) to airplaneMode,
                )
            }
        }
        val context = holder.activity
        // Every branch sets networkCallback, so the non-null assertion always holds here.
        context.getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(networkCallback!!)
        for ((receiver, filter) in filters) {
            context.registerReceiver(receiver, filter)
            receivers.add(receiver)
        }
        displayInfoListener?.let {
            @Suppress("DEPRECATION")
            context.getSystemService(TelephonyManager::class.java)!!.listen(it, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    fun stop() {
        val context = holder.activity
        // Each part is unregistered only when present, so stop before start, or stop twice, only
        // clears the sender.
        networkCallback?.let { context.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        networkCallback = null
        receivers.forEach { context.unregisterReceiver(it) }
        receivers.clear()
        displayInfoListener?.let {
            @Suppress("DEPRECATION")
            context.getSystemService(TelephonyManager::class.java)!!.listen(it, PhoneStateListener.LISTEN_NONE)
        }
        displayInfoListener = null
        holder.setSender(null)
    }
}
