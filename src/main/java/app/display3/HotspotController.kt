/*
 * Drives the device Wi-Fi hotspot through WifiManager and TetheringManager, reporting availability
 * (SIM present and tethering supported) to one listener and hotspot on/off to another. A change to
 * the SSID, passphrase or band first stops a running hotspot and sets wasTethering.
 * TetheringStateReceiver, registered by start() and removed by stop(), sees the hotspot go down,
 * clears the flag and starts tethering again with startCallback. The companion exposes private
 * fields and the SoftApConfiguration rewrites to those helper classes.
 */
package app.display3

import android.content.Context
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import app.garvemex.ServiceStateCallback
import app.function.NullaryFunction
import app.installer.ValueHandler
import launcher.HotspotControl
import app.text.StringChecks

class HotspotController(private val context: Context) : HotspotControl {

    private val startCallback = HotspotTetheringCallback(this)
    private val telephonyCallback = ServiceStateCallback(this, 1)
    private val stateReceiver = TetheringStateReceiver(this, context)

    /**
     * All three services are fetched at construction, and the non-null assertion throws there if
     * the platform returns none.
     */
    private val wifiManager = context.getSystemService(WifiManager::class.java)!!
    private val telephonyManager = context.getSystemService(TelephonyManager::class.java)!!
    private val tetheringManager = context.getSystemService(TetheringManager::class.java)!!

    private var listener: ValueHandler? = null
    private var stateListener: ValueHandler? = null
    private var forceTwoGhz = false
    /**
     * Set just before a settings change stops the hotspot; the receiver reads and clears it to
     * decide whether a shutdown should restart tethering.
     */
    private var wasTethering = false

    /**
     * The receiver's flag guards this, so repeated calls register only once and stop
     * undoes exactly one registration.
     */
    override fun start() {
        if (!stateReceiver.registered) {
            val filter = IntentFilter("android.net.conn.TETHER_STATE_CHANGED")
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            stateReceiver.context.registerReceiver(stateReceiver, filter)
            stateReceiver.registered = true
        }
    }

    /**
     * Passing a listener registers the telephony callback and reports current availability at
     * once; passing null unregisters it.
     */
    override fun setStateCallback(value: ValueHandler?) {
        listener = value
        if (value != null) {
            telephonyManager.registerTelephonyCallback(context.mainExecutor, telephonyCallback)
            listener!!.invoke(isAvailable)
        } else {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback)
        }
    }

    override fun isHotspotEnabled(): Boolean {
        val state = wifiManager.wifiApState
        // ENABLING also counts, so a hotspot that is still starting is reported as on.
        return state == WifiManager.WIFI_AP_STATE_ENABLING || state == WifiManager.WIFI_AP_STATE_ENABLED
    }

    override fun stop() {
        if (stateReceiver.registered) {
            stateReceiver.context.unregisterReceiver(stateReceiver)
            stateReceiver.registered = false
        }
    }

    override fun enableTethering() {
        // Returns silently when there is no SIM or no tethering support.
        if (!isAvailable) return
        // wasTethering is not set for this stop, so the receiver does not restart tethering for
        // it; the startTethering call below does that.
        if (isHotspotEnabled()) tetheringManager.stopTethering(0)

        applyChannel()

        val config = wifiManager.softApConfiguration
        val builder = SoftApConfiguration.Builder(config)
        // Auto shutdown is turned off so a hotspot with no connected clients stays up.
        builder.setAutoShutdownEnabled(false)
        wifiManager.setSoftApConfiguration(builder.build())
        tetheringManager.startTethering(0, context.mainExecutor, startCallback)
    }

    override fun setPassphrase(value: String) {
        val config = wifiManager.softApConfiguration
        // A null passphrase compares as empty, so setting "" on an open network changes nothing.
        val current = config.passphrase ?: ""
        if (current == value) return
        runWithTetheringStopped(SoftApConfigTask(config, value, this, 1))
    }

    override fun stopTethering() {
        if (isHotspotEnabled()) tetheringManager.stopTethering(0)
    }

    override val password: String get() {
        return wifiManager.softApConfiguration.passphrase ?: ""
    }

    override fun setForce24GHz(enabled: Boolean) {
        if (forceTwoGhz == enabled) return
        forceTwoGhz = enabled
        // Records whether the hotspot was running, so the receiver restarts it after the stop
        // takes effect, using the channel set below.
        wasTethering = isHotspotEnabled()
        if (wasTethering) tetheringManager.stopTethering(0)
        applyChannel()
    }

    override val isAvailable: Boolean get() {
        // Any SIM state except absent passes, including locked or not-ready cards.
        return telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT &&
                tetheringManager.isTetheringSupported
    }

    override val ssid: String get() {
        return wifiManager.softApConfiguration.ssid ?: "CarCarAP"
    }

    override fun setInfoCallback(listener: ValueHandler?) {
        stateListener = listener
        listener?.invoke(isHotspotEnabled())
    }

    override fun setSsid(value: String) {
        val config = wifiManager.softApConfiguration
        if (config.ssid == value) return
        runWithTetheringStopped(SoftApConfigTask(config, value, this, 0))
    }

    // Stops a running hotspot before applying a change; the state receiver restarts it afterwards.
    private fun runWithTetheringStopped(action: NullaryFunction) {
        wasTethering = isHotspotEnabled()
        if (wasTethering) tetheringManager.stopTethering(0)
        action.invoke()
    }

    private fun applyChannel() {
        // The forced flag wins. Otherwise 5 GHz support picks the setChannel(36, 2) branch, and
        // every other case gets setChannel(1, 1). For example, forceTwoGhz false on a 5 GHz
        // capable device yields (36, 2).
        val config = wifiManager.softApConfiguration
        val builder = SoftApConfiguration.Builder(config)
        if (forceTwoGhz) {
            builder.setChannel(1, 1)
        } else if (wifiManager.is5GHzBandSupported) {
            builder.setChannel(36, 2)
        } else {
            builder.setChannel(1, 1)
        }
        wifiManager.setSoftApConfiguration(builder.build())
    }

    companion object {
        @JvmStatic
        fun applySsid(config: SoftApConfiguration, value: String, controller: HotspotController) {
            val builder = SoftApConfiguration.Builder(config)
            builder.setSsid(value)
            controller.wifiManager.setSoftApConfiguration(builder.build())
        }

        @JvmStatic
        fun applyPassphrase(config: SoftApConfiguration, value: String, controller: HotspotController) {
            val builder = SoftApConfiguration.Builder(config)
            // An empty passphrase makes the network open with no passphrase; any other value uses
            // WPA2-PSK.
            if (StringChecks.isNullOrEmpty(value)) {
                builder.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
            } else {
                builder.setPassphrase(value, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            }
            controller.wifiManager.setSoftApConfiguration(builder.build())
        }

        /**
         * These accessors let the receiver and task objects reach private state; clearWasTethering
         * is how the receiver consumes a pending restart.
         */
        fun getWasTethering(controller: HotspotController): Boolean = controller.wasTethering
        fun getStartCallback(controller: HotspotController): HotspotTetheringCallback = controller.startCallback
        fun getTetheringManager(controller: HotspotController): TetheringManager = controller.tetheringManager
        @JvmStatic fun getStateListener(controller: HotspotController): ValueHandler? = controller.stateListener
        @JvmStatic fun getListener(controller: HotspotController): ValueHandler? = controller.listener
        fun getWifiManager(controller: HotspotController): WifiManager = controller.wifiManager
        fun clearWasTethering(controller: HotspotController) { controller.wasTethering = false }
    }
}
