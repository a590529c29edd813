/*
 * Drives the device hotspot through WifiManager's stored soft AP configuration and
 * TetheringManager. It reports whether a hotspot is possible to stateListener and whether it is on
 * to resultCallback. start registers the AP-state receiver and stop removes it, while
 * setStateCallback separately subscribes or unsubscribes the phone state listener. Settings
 * changes record in wasTethering whether a hotspot was running and stop it, and only the receiver
 * restarts it on the next shutdown broadcast. A change made while the receiver is unregistered
 * leaves wasTethering set until a shutdown broadcast arrives after start.
 */
package app.garvemex.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import app.display2.ServiceStateListener
import app.function.NullaryFunction
import app.installer.ValueHandler
import app.text.StringChecks
import launcher.HotspotControl

/**
 * Owns the soft AP configuration and tethering on SDK 30, like display3's HotspotController, but
 * follows the SIM through a PhoneStateListener (TelephonyCallback is SDK 31) and the AP state
 * through its own inline receiver. Settings changes stop a running hotspot and depend on that
 * receiver to restart it while wasTethering is set.
 */
class HotspotManager(private val context: Context) : HotspotControl {

    /**
     * One callback object serves every startTethering call here, including the receiver's restart.
     */
    private val startCallback = TetheringCallback(this)
    private val phoneStateListener = ServiceStateListener(this, 1)

    /**
     * Each lookup is asserted with !!, so construction throws NullPointerException when any of the
     * three services is missing.
     */
    private val wifiManager = context.getSystemService(WifiManager::class.java)!!
    private val telephonyManager = context.getSystemService(TelephonyManager::class.java)!!
    private val tetheringManager = context.getSystemService(TetheringManager::class.java)!!

    /** The availability listener; ServiceStateListener reads it. */
    @JvmField
    var stateListener: ValueHandler? = null
    /**
     * The on/off listener, fed by the receiver and by setInfoCallback's initial report.
     */
    private var resultCallback: ValueHandler? = null
    private var force24GHz = false
    /**
     * Set by settings changes when a hotspot was running; read and cleared only by the receiver.
     */
    private var wasTethering = false
    private var registered = false

    /**
     * The twin of the other releases' TetheringStateReceiver: states 12 and 13 report on, 11
     * reports off unless a settings change stopped the hotspot, which restarts it instead. The
     * tether broadcast carries no AP state, so it is read from WifiManager.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both actions reduce to one AP-state integer. A missing extra on the AP broadcast
            // defaults to 0, which is not 11, 12 or 13, so it is reported as off.
            val apState = when (intent.action) {
                "android.net.wifi.WIFI_AP_STATE_CHANGED" -> intent.getIntExtra("wifi_state", 0)
                "android.net.conn.TETHER_STATE_CHANGED" -> wifiManager.wifiApState
                else -> return
            }
            if (apState == 11 && wasTethering) {
                // Cleared before restarting, so only the first shutdown after a settings change
                // restarts the hotspot.
                wasTethering = false
                // Nothing reaches resultCallback for this broadcast; the start outcome goes
                // through startCallback.
                tetheringManager.startTethering(0, context.mainExecutor, startCallback)
            } else {
                resultCallback?.invoke(apState == 13 || apState == 12)
            }
        }
    }

    override val ssid: String
        get() = wifiManager.softApConfiguration.ssid ?: "CarCarAP"

    /**
     * A null passphrase reads as empty; setPassphrase compares with the same fallback.
     */
    override val password: String
        get() = wifiManager.softApConfiguration.passphrase ?: ""

    override val isAvailable: Boolean
        // Needs both a SIM that is not absent and platform tethering support.
        get() = telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT &&
                tetheringManager.isTetheringSupported

    /** The availability, as ServiceStateListener asks for it. */
    fun getState(): Boolean = isAvailable

    override fun isHotspotEnabled(): Boolean {
        // A hotspot that is still enabling counts as on, so stopTethering and settings changes
        // stop it too.
        val state = wifiManager.wifiApState
        return state == WifiManager.WIFI_AP_STATE_ENABLING || state == WifiManager.WIFI_AP_STATE_ENABLED
    }

    override fun start() {
        // The flag keeps the receiver from being registered twice or unregistered when not
        // registered.
        if (!registered) {
            val filter = IntentFilter("android.net.conn.TETHER_STATE_CHANGED")
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            context.registerReceiver(stateReceiver, filter)
            registered = true
        }
    }

    override fun stop() {
        if (registered) {
            context.unregisterReceiver(stateReceiver)
            registered = false
        }
    }

    override fun setStateCallback(listener: ValueHandler?) {
        stateListener = listener
        // Passing null both clears the field and switches the phone state listener to LISTEN_NONE,
        // so it gets no further service-state events.
        if (listener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE)
            // The new listener is told the current availability at once.
            listener.invoke(isAvailable)
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    override fun setInfoCallback(listener: ValueHandler?) {
        resultCallback = listener
        // Reports the current on/off state at once, as setStateCallback does for availability.
        listener?.invoke(isHotspotEnabled())
    }

    override fun setSsid(ssid: String) {
        val config = wifiManager.softApConfiguration
        // An equal SSID returns before anything is stopped, so resending the current name never
        // bounces a running hotspot.
        if (config.ssid == ssid) return
        runWithTetheringStopped(SoftApInvoker(config, ssid, this, 0))
    }

    override fun setPassphrase(passphrase: String) {
        val config = wifiManager.softApConfiguration
        // With the fallback, an empty request on an open network, whose passphrase is null, is a
        // no-op.
        if ((config.passphrase ?: "") == passphrase) return
        runWithTetheringStopped(SoftApInvoker(config, passphrase, this, 1))
    }

    override fun enableTethering() {
        // Without a SIM or tethering support the request is dropped, and no listener is told.
        if (!isAvailable) return
        // A running hotspot is stopped first, so the next start picks up the channel and
        // configuration written below.
        if (isHotspotEnabled()) tetheringManager.stopTethering(0)
        applyChannel()
        val builder = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        // Auto shutdown is disabled so the hotspot stays up when no clients are connected.
        builder.setAutoShutdownEnabled(false)
        wifiManager.setSoftApConfiguration(builder.build())
        tetheringManager.startTethering(0, context.mainExecutor, startCallback)
    }

    override fun stopTethering() {
        if (isHotspotEnabled()) tetheringManager.stopTethering(0)
    }

    override fun setForce24GHz(enabled: Boolean) {
        // A repeated value returns here and leaves wasTethering as it was.
        if (force24GHz == enabled) return
        force24GHz = enabled
        wasTethering = isHotspotEnabled()
        if (wasTethering) tetheringManager.stopTethering(0)
        // The channel is written while the hotspot is stopped, and the receiver's restart then
        // runs on it. With no hotspot running, nothing restarts.
        applyChannel()
    }

    // Stops a running hotspot before applying a change; the state receiver restarts it afterwards.
    private fun runWithTetheringStopped(action: NullaryFunction) {
        wasTethering = isHotspotEnabled()
        if (wasTethering) tetheringManager.stopTethering(0)
        // The action runs right after the stop request, without waiting for the shutdown
        // broadcast.
        action.invoke()
    }

    // Channel 36 on 5 GHz only when 2.4 GHz is not forced and the radio supports 5 GHz, else channel 1.
    private fun applyChannel() {
        // Starting from the stored configuration keeps the SSID, passphrase and other settings;
        // only the channel and band change.
        val builder = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        if (!force24GHz && wifiManager.is5GHzBandSupported) {
            builder.setChannel(36, SoftApConfiguration.BAND_5GHZ)
        } else {
            builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        }
        wifiManager.setSoftApConfiguration(builder.build())
    }

    companion object {
        /** Applies [value] as SSID (SoftApInvoker kind 0). */
        @JvmStatic
        fun applyConfiguration(config: SoftApConfiguration, value: String, manager: HotspotManager) {
            // Builds on the passed config, not on a fresh read from WifiManager.
            val builder = SoftApConfiguration.Builder(config)
            builder.setSsid(value)
            manager.wifiManager.setSoftApConfiguration(builder.build())
        }

        /** Applies [value] as passphrase; a blank one makes the hotspot open, any other uses WPA2-PSK. */
        @JvmStatic
        fun updateConfiguration(config: SoftApConfiguration, value: String, manager: HotspotManager) {
            val builder = SoftApConfiguration.Builder(config)
            if (StringChecks.isBlank(value)) {
                // The open type takes no passphrase, so null is passed.
                builder.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
            } else {
                builder.setPassphrase(value, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            }
            manager.wifiManager.setSoftApConfiguration(builder.build())
        }

        /** The hotspot on/off listener, which TetheringCallback tells the start outcome. */
        @JvmStatic
        fun getResultCallback(manager: HotspotManager): ValueHandler? = manager.resultCallback
    }
}
