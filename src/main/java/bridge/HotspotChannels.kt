/*
 * attach must run before any other method, since it fills the lateinit hotspot and both channels;
 * calling a getter or setter first throws UninitializedPropertyAccessException. The hotspot
 * implementation is picked once by the running SDK level, and every other method forwards to it
 * one to one.
 */
package bridge

import android.os.Build
import app.display3.HotspotController
import app.garvemex.TetheringController
import app.garvemex.system.HotspotManager
import app.installer.HotspotChannel
import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import launcher.HotspotControl

/**
 * MainActivity's hotspot: the release's HotspotControl and the HotspotEnabled and HotspotAvailable
 * event channels. [kind] is the slot the activity made it with.
 */
class HotspotChannels(val kind: Int) {
    lateinit var hotspot: HotspotControl
    lateinit var hotspotAvailableChannel: HotspotChannel
    lateinit var hotspotStatusChannel: HotspotChannel

    /** Made once the activity has its engine, since the control needs a live context. */
    fun attach(activity: MainActivity, messenger: BinaryMessenger) {
        // Only API 29 through 33 have an implementation; on any other level attach throws before
        // either channel is created.
        hotspot = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> app.display2.HotspotController(activity)
            Build.VERSION_CODES.R -> HotspotManager(activity)
            Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> HotspotController(activity)
            Build.VERSION_CODES.TIRAMISU -> TetheringController(activity)
            else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
        }
        // The same activity and messenger serve both channels; only the last number, 0 here and 1
        // below, sets them apart.
        hotspotAvailableChannel = HotspotChannel(activity, messenger, 0)
        hotspotStatusChannel = HotspotChannel(activity, messenger, 1)
    }

    fun setMaxCompatibility(maxCompatibility: Boolean) = hotspot.setForce24GHz(maxCompatibility)

    /**
     * true goes to enableTethering, which restarts a hotspot that already runs; false stops it.
     */
    fun setEnabled(enabled: Boolean) = if (enabled) hotspot.enableTethering() else hotspot.stopTethering()

    fun isEnabled(): Boolean = hotspot.isHotspotEnabled()

    fun isAvailable(): Boolean = hotspot.isAvailable

    fun getSsid(): String = hotspot.ssid

    fun getPassword(): String = hotspot.password

    fun setSsid(ssid: String) = hotspot.setSsid(ssid)

    fun setPassword(password: String) = hotspot.setPassphrase(password)
}
