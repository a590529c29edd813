/*
 * Callers set the two callbacks and bracket the broadcast following with start and stop. ssid and
 * password read back what setSsid and setPassphrase set. HotspotChannels forwards its enabling,
 * SSID, password and 2.4 GHz calls straight to these members.
 */
package launcher

import app.installer.ValueHandler

/**
 * One release's control of the Wi-Fi hotspot (soft AP) and its tethering.
 */
interface HotspotControl {
    val ssid: String

    val password: String

    /** A SIM is present and the platform supports tethering. */
    val isAvailable: Boolean

    fun isHotspotEnabled(): Boolean

    /** Starts following the AP state broadcasts. */
    fun start()

    fun stop()

    /** Told the availability now and on every change; null stops the telephony listener. */
    fun setStateCallback(listener: ValueHandler?)

    /** Told whether the hotspot is on, now and on every change. */
    fun setInfoCallback(listener: ValueHandler?)

    fun setSsid(ssid: String)

    fun setPassphrase(passphrase: String)

    /** Starts the hotspot, restarting it when it already runs. */
    fun enableTethering()

    /**
     * The counterpart of enableTethering; HotspotChannels.setEnabled chooses between the two.
     */
    fun stopTethering()

    /** Keeps the hotspot on 2.4 GHz channel 1, which every client can join. */
    fun setForce24GHz(enabled: Boolean)
}
