/*
 * Controls the Wi-Fi hotspot by editing WifiManager's soft AP configuration and starting or
 * stopping tethering through TetheringManager. Changes to the SSID, passphrase or band stop a
 * running hotspot first and set restartPending. TetheringStateReceiver, registered by start and
 * removed by stop, starts tethering again when it sees the access point disabled with that flag
 * set. stateListener receives hotspot on and off from the receiver and from setInfoCallback, while
 * telephonyListener is paired with a telephony callback for availability. Each configuration edit
 * copies the current SoftApConfiguration and writes it back, so edits build on the last applied
 * value.
 */
package app.garvemex

import android.content.Context
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import app.installer.ValueHandler
import app.text.StringChecks
import app.function.NullaryFunction
import launcher.HotspotControl

class TetheringController(private val context: Context) : HotspotControl {

    /**
     * The !! makes construction throw NullPointerException if any of the three services is
     * unavailable.
     */
    internal val wifiManager = context.getSystemService(WifiManager::class.java)!!
    private val telephonyManager = context.getSystemService(TelephonyManager::class.java)!!
    internal val tetheringManager = context.getSystemService(TetheringManager::class.java)!!

    /**
     * Set when a running hotspot was stopped to apply a change; TetheringStateReceiver clears it
     * and restarts tethering once the access point reports disabled.
     */
    internal var restartPending = false
    /**
     * Whether 2.4 GHz is forced, read by applyChannel; it starts false, so 5 GHz is used where
     * supported.
     */
    private var enabled = false
    @JvmField internal var stateListener: ValueHandler? = null
    @JvmField internal var telephonyListener: ValueHandler? = null
    internal val tetheringCallback = TetheringCallback(this)
    private val telephonyCallback = ServiceStateCallback(this, 0)
    private val wifiStateReceiver = TetheringStateReceiver(this, context)

    companion object {
        fun applySsid(
            config: SoftApConfiguration,
            ssid: String,
            controller: TetheringController
        ) {
            val newConfig = SoftApConfiguration.Builder(config)
                .setSsid(ssid)
                .build()
            controller.wifiManager.softApConfiguration = newConfig
        }

        fun applyPassphrase(
            config: SoftApConfiguration,
            passphrase: String,
            controller: TetheringController
        ) {
            val builder = SoftApConfiguration.Builder(config)
            // A blank passphrase makes the hotspot open with a null passphrase, as the open
            // security type requires; anything else uses WPA2-PSK.
            if (StringChecks.isBlank(passphrase)) {
                builder.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
            } else {
                builder.setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            }
            controller.wifiManager.softApConfiguration = builder.build()
        }
    }

    /**
     * The receiverRegistered check means repeated calls register the receiver only once.
     */
    override fun start() {
        if (!wifiStateReceiver.receiverRegistered) {
            val filter = IntentFilter("android.net.conn.TETHER_STATE_CHANGED")
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            wifiStateReceiver.context.registerReceiver(wifiStateReceiver, filter)
            wifiStateReceiver.receiverRegistered = true
        }
    }

    /**
     * Falls back to a fixed name when the configuration has no SSID.
     */
    override val ssid: String
        get() = wifiManager.softApConfiguration.ssid ?: "CarCarAP"

    /**
     * A non-null listener registers the telephony callback on the main executor and gets the
     * current isAvailable at once; null unregisters it.
     */
    override fun setStateCallback(listener: ValueHandler?) {
        telephonyListener = listener
        val callback = telephonyCallback
        if (listener != null) {
            val executor = context.mainExecutor
            telephonyManager.registerTelephonyCallback(executor, callback)
            telephonyListener!!.invoke(value1 = isAvailable)
        } else {
            telephonyManager.unregisterTelephonyCallback(callback)
        }
    }

    /**
     * Enabling counts as enabled, so a hotspot that is still starting reports true.
     */
    override fun isHotspotEnabled(): Boolean {
            val state = wifiManager.wifiApState
            return state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING
        }

    override fun stop() {
        if (wifiStateReceiver.receiverRegistered) {
            wifiStateReceiver.context.unregisterReceiver(wifiStateReceiver)
            wifiStateReceiver.receiverRegistered = false
        }
    }

    override fun setSsid(ssid: String) {
        val config = wifiManager.softApConfiguration
        // An unchanged SSID returns early, so a running hotspot is not restarted.
        if (config.ssid == ssid) return
        restartThenRun(SoftApConfigUpdate(config, ssid, this, 1))
    }

    /**
     * Does nothing without a SIM or tethering support. A running hotspot is stopped without
     * setting restartPending, so the receiver reports it off rather than restarting it; the call
     * below starts it with the new channel and auto-shutdown disabled.
     */
    override fun enableTethering() {
        if (!isAvailable) return
        if (isHotspotEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        applyChannel()
        val oldConfig = wifiManager.softApConfiguration
        val newConfig = SoftApConfiguration.Builder(oldConfig)
            .setAutoShutdownEnabled(false)
            .build()
        wifiManager.softApConfiguration = newConfig
        tetheringManager.startTethering(
            TetheringManager.TETHERING_WIFI,
            context.mainExecutor,
            tetheringCallback
        )
    }

    override fun setPassphrase(passphrase: String) {
        val config = wifiManager.softApConfiguration
        // A null passphrase counts as empty, so setting "" on an open hotspot changes nothing.
        if ((config.passphrase ?: "") == passphrase) return
        restartThenRun(SoftApConfigUpdate(config, passphrase, this, 0))
    }

    override fun stopTethering() {
        if (isHotspotEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
    }

    override val password: String
        get() = wifiManager.softApConfiguration.passphrase ?: ""

    /**
     * An unchanged value returns early. Otherwise a running hotspot is stopped with restartPending
     * set, and the new channel is written before the receiver restarts it.
     */
    override fun setForce24GHz(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        restartPending = isHotspotEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        applyChannel()
    }

    override val isAvailable: Boolean
        get() {
            // Any SIM state other than absent passes, for example a card that still needs its PIN.
            val simState = telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT
            return simState && tetheringManager.isTetheringSupported
        }

    override fun setInfoCallback(listener: ValueHandler?) {
        stateListener = listener
        // Reports the current hotspot state once at registration.
        listener?.invoke(value1 = isHotspotEnabled())
    }

    /**
     * The stop request only starts the shutdown, so action writes the configuration straight after
     * it. The restart is left to TetheringStateReceiver, which acts only because restartPending is
     * set here.
     */
    private fun restartThenRun(action: NullaryFunction) {
        restartPending = isHotspotEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        action.invoke()
    }

    /**
     * Forced mode uses channel 1 on 2.4 GHz. Otherwise channel 36 on 5 GHz is used when the device
     * supports that band, and channel 1 on 2.4 GHz when it does not.
     */
    private fun applyChannel() {
        val oldConfig = wifiManager.softApConfiguration
        val newConfig = SoftApConfiguration.Builder(oldConfig)
        if (enabled) {
            newConfig.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        } else {
            if (wifiManager.is5GHzBandSupported) {
                newConfig.setChannel(36, SoftApConfiguration.BAND_5GHZ)
            } else {
                newConfig.setChannel(1, SoftApConfiguration.BAND_2GHZ)
            }
        }
        wifiManager.softApConfiguration = newConfig.build()
    }
}
