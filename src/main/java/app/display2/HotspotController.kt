/*
 * Wraps the device's Wi-Fi hotspot behind HotspotControl. The SSID, passphrase and channel live in
 * the WifiManager soft-AP configuration, while tethering is switched on and off through
 * ConnectivityManager. Some changes need the hotspot down first, so they go through restartAndRun
 * or the same stop-first pattern, which records in pendingRestart whether a running hotspot was
 * stopped. start and stop register the receiver for tether and AP state broadcasts, and
 * setStateCallback subscribes to phone service state for availability. setInfoCallback takes the
 * listener that receives on/off values, and the helper objects built below all get this
 * controller, so they share its listeners and flags.
 */
package app.display2

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import app.installer.ValueHandler
import app.function.NullaryFunction
import launcher.HotspotControl
import app.text.StringChecks

class HotspotController(val context: Context) : HotspotControl {
    val wifiManager: WifiManager =
        context.getSystemService(WifiManager::class.java) as WifiManager
    val telephonyManager =
        context.getSystemService(TelephonyManager::class.java) as TelephonyManager
    val connectivityManager: ConnectivityManager =
        context.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
    @JvmField
    var stateListener: ValueHandler? = null
    var activeListener: ValueHandler? = null
    /**
     * Changed only through setForce24GHz and read by applyChannel to pick the channel and band.
     */
    private var force24GHz: Boolean = false
    /**
     * True when a change found the hotspot running and stopped it; clearPendingRestart and each
     * stop-first path reset or rewrite it.
     */
    var pendingRestart: Boolean = false

    val stateReceiver: TetherStateReceiver = TetherStateReceiver(this, context)
    val tetherCallback: TetheringCallback = TetheringCallback(this)
    val phoneStateListener: ServiceStateListener = ServiceStateListener(this, 0)

    override val ssid: String
        get() {
            // Falls back to DEFAULT_SSID when no soft-AP configuration is returned.
            return wifiManager.wifiApConfiguration?.SSID ?: DEFAULT_SSID
        }
    override val password: String
        get() {
            // Without a configuration or a stored key, the getter returns an empty string.
            val wifiConfig = wifiManager.wifiApConfiguration
            if (wifiConfig != null) {
                val pskKey1 = wifiConfig.preSharedKey
                if (pskKey1 != null) {
                    return pskKey1
                }
            }
            return ""
        }
    override val isAvailable: Boolean
        get() =
            telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT && connectivityManager.isTetheringSupported()

    override fun start() {
        // The enabled flag keeps the receiver from being registered twice on repeated start calls.
        if (!stateReceiver.enabled) {
            val filter = IntentFilter("android.net.conn.TETHER_STATE_CHANGED")
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            // Registration uses the receiver's own context, which matches the unregister call in
            // stop.
            stateReceiver.context.registerReceiver(stateReceiver, filter)
            stateReceiver.enabled = true
        }
    }

    override fun setStateCallback(listener: ValueHandler?) {
        stateListener = listener
        if (listener != null) {
            // A non-null listener is told the current availability at once, so it does not wait
            // for a first event.
            telephonyManager.listen(phoneStateListener, 1)
            stateListener?.invoke(isAvailable)
        } else {
            // An event mask of zero stops phone-state callbacks when the listener is cleared.
            telephonyManager.listen(phoneStateListener, 0)
        }
    }

    override fun isHotspotEnabled(): Boolean {
        return when (wifiManager.wifiApState) {
            // ENABLING counts as on, so callers treat a hotspot that is still starting as running.
            WifiManager.WIFI_AP_STATE_ENABLING, WifiManager.WIFI_AP_STATE_ENABLED -> true
            else -> false
        }
    }

    override fun stop() {
        // Guarded like start, so calling stop without a prior start does nothing.
        if (stateReceiver.enabled) {
            stateReceiver.context.unregisterReceiver(stateReceiver)
            stateReceiver.enabled = false
        }
    }

    override fun enableTethering() {
        // Does nothing when no SIM is present or tethering is unsupported.
        if (!isAvailable) {
            return
        }
        val enabled = isHotspotEnabled()
        // If the hotspot was on, it is only stopped here and pendingRestart stays true.
        // startTethering below runs only when it was off, so this call never starts a hotspot it
        // has just stopped.
        pendingRestart = enabled
        if (enabled) {
            connectivityManager.stopTethering(0)
        }
        // Turns off the soft-AP timeout setting before applyChannel rewrites the configuration.
        Settings.Global.putInt(context.getContentResolver(), "soft_ap_timeout_enabled", 0)
        applyChannel()
        if (!enabled) {
            val handler = Handler(Looper.getMainLooper())
            // Tethering callbacks are delivered on the main looper.
            connectivityManager.startTethering(0, false, tetherCallback, handler)
        }
    }

    override fun setPassphrase(password: String) {
        // An unchanged passphrase skips the stop-and-apply cycle; a missing stored key is compared
        // as empty.
        if ((wifiManager.wifiApConfiguration.preSharedKey ?: "") != password) {
            restartAndRun(StringTask(this, password, 0))
        }
    }

    override fun stopTethering() {
        if (isHotspotEnabled()) {
            connectivityManager.stopTethering(0)
        }
    }

    override fun setForce24GHz(enabled: Boolean) {
        // A repeated value returns early, so a running hotspot is not stopped for nothing.
        if (force24GHz != enabled) {
            force24GHz = enabled
            // Like enableTethering, this only stops a running hotspot and does not start tethering
            // again.
            pendingRestart = isHotspotEnabled()
            if (pendingRestart) {
                connectivityManager.stopTethering(0)
            }
            applyChannel()
        }
    }

    override fun setSsid(ssid: String) {
        // Compared against the stored SSID, so setting the current name is a no-op.
        if (wifiManager.wifiApConfiguration.SSID != ssid) {
            restartAndRun(StringTask(this, ssid, 1))
        }
    }

    override fun setInfoCallback(listener: ValueHandler?) {
        activeListener = listener
        if (listener != null) {
            // The new listener gets the current on/off state straight away.
            listener.invoke(isHotspotEnabled())
        }
    }

    fun clearPendingRestart() {
        pendingRestart = false
    }

    // Stops a running hotspot before applying the change.
    fun restartAndRun(action: NullaryFunction) {
        // The action runs synchronously after the stop request, whether or not the hotspot was
        // running.
        pendingRestart = isHotspotEnabled()
        if (pendingRestart) {
            connectivityManager.stopTethering(0)
        }
        action.invoke()
    }

    fun isDualBandSupported(): Boolean {
        // Dual-band is reported only when the hardware supports it and a country code is set.
        return wifiManager.isDualBandSupported && wifiManager.countryCode != null
    }

    fun applyChannel() {
        val wifiConfig = wifiManager.wifiApConfiguration
        // Forced mode and devices without dual-band both get channel 1 with band 0, while
        // dual-band devices that are not forced get channel 36 with band 1. Example: force24GHz
        // false with isDualBandSupported true writes 36 and 1.
        if (force24GHz) {
            wifiConfig.apChannel = 1
            wifiConfig.apBand = 0
        } else {
            if (isDualBandSupported()) {
                wifiConfig.apChannel = 36
                wifiConfig.apBand = 1
            } else {
                wifiConfig.apChannel = 1
                wifiConfig.apBand = 0
            }
        }
        wifiManager.setWifiApConfiguration(wifiConfig)
    }

    companion object {
        private const val DEFAULT_SSID = "CarCarAP"

        @JvmStatic
        fun getActiveListener(controller: HotspotController): ValueHandler? = controller.activeListener

        @JvmStatic
        fun applySsid(controller: HotspotController, value: String) {
            val wifiConfig = controller.wifiManager.wifiApConfiguration
            // A blank value resets the name to the default rather than saving it blank.
            wifiConfig.SSID = if (StringChecks.isBlank(value)) "CarCarAP" else value
            controller.wifiManager.setWifiApConfiguration(wifiConfig)
        }

        @JvmStatic
        fun applyPassword(controller: HotspotController, value: String) {
            val wifiConfig = controller.wifiManager.wifiApConfiguration
            // Clearing first means exactly one key-management bit is set afterwards.
            wifiConfig.allowedKeyManagement.clear()
            if (StringChecks.isBlank(value)) {
                // A blank passphrase makes the hotspot open, with no key management and an empty
                // key.
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.preSharedKey = ""
            } else {
                // WPA2-PSK
                wifiConfig.allowedKeyManagement.set(4)
                wifiConfig.preSharedKey = value
            }
            controller.wifiManager.setWifiApConfiguration(wifiConfig)
        }
    }
}
