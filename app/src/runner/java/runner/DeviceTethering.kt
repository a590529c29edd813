/*
 * Two shadows share the access-point state held in DeviceWifi's companion: tethering's start and
 * stop only call DeviceWifi.setApState, and getWifiApState reads the state back. setApState
 * broadcasts WIFI_AP_STATE_CHANGED with the new state, and setWifiEnabled broadcasts
 * WIFI_STATE_CHANGED only when the switch changed something. The companion's state is static, so
 * resetDevice is what returns a test to a disabled access point with a fresh configuration.
 */
package runner

import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import runner.DeviceWifi.Companion.AP_DISABLED
import runner.DeviceWifi.Companion.AP_ENABLED
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager
import java.util.concurrent.Executor

/**
 * Completes Robolectric's emulated device with Wi-Fi tethering, which it lacks (its
 * TetheringManager waits forever for a service): tethering is supported, and starting or stopping
 * it switches the access point, which the device announces as Android does.
 */
@Implements(TetheringManager::class)
class DeviceTethering {
    /**
     * Both overloads answer true, whatever the caller.
     */
    @Implementation
    protected fun isTetheringSupported(): Boolean = true

    @Implementation
    protected fun isTetheringSupported(callerPackage: String?): Boolean = true

    @Implementation
    protected fun startTethering(type: Int, executor: Executor, callback: TetheringManager.StartTetheringCallback) {
        DeviceWifi.setApState(AP_ENABLED)
        executor.execute { callback.onTetheringStarted() }
    }

    @Implementation
    protected fun startTethering(
        request: TetheringManager.TetheringRequest,
        executor: Executor,
        callback: TetheringManager.StartTetheringCallback,
    ) = startTethering(request.tetheringType, executor, callback)

    @Implementation
    protected fun stopTethering(type: Int) = DeviceWifi.setApState(AP_DISABLED)
}

/**
 * Robolectric's WifiManager with the access point of a device: its state, and its configuration
 * (Android 10's WifiConfiguration, or a SoftApConfiguration); switching Wi-Fi is announced as
 * Android does.
 */
@Implements(WifiManager::class)
class DeviceWifi : ShadowWifiManager() {
    @Implementation
    protected fun getWifiApState(): Int = apState

    @Implementation
    override fun setWifiEnabled(enabled: Boolean): Boolean {
        // The old state is read before super changes it. Enabling Wi-Fi that is already enabled
        // therefore sends no broadcast, and neither does a switch that super reports as failed.
        val changed = isWifiEnabled != enabled
        // wifi_state: WIFI_STATE_ENABLED 3 or WIFI_STATE_DISABLED 1 (the compile-time shape lacks them).
        return super.setWifiEnabled(enabled).also {
            if (it && changed) {
                RuntimeEnvironment.getApplication().sendBroadcast(
                    Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", if (enabled) 3 else 1)
                )
            }
        }
    }

    /** A device always has a soft AP configuration (API 30+); Robolectric starts with none. */
    override fun getSoftApConfiguration(): Any = super.getSoftApConfiguration() ?: SoftApConfiguration.Builder().build()

    @Implementation
    override fun getWifiApConfiguration(): WifiConfiguration = apConfiguration

    @Implementation
    override fun setWifiApConfiguration(configuration: WifiConfiguration): Boolean {
        apConfiguration = configuration
        return true
    }

    companion object {
        // WifiManager's access-point states (the app's compile-time WifiManager shape lacks them).
        const val AP_DISABLED = 11
        const val AP_ENABLED = 13
        /**
         * Static, so every WifiManager instance sees the same state until resetDevice runs.
         */
        private var apState = AP_DISABLED
        private var apConfiguration = WifiConfiguration()

        /** A new device's access point: off, with a fresh configuration. */
        fun resetDevice() {
            apState = AP_DISABLED
            apConfiguration = WifiConfiguration()
        }

        fun setApState(state: Int) {
            // The state is set before the broadcast, so a receiver that calls getWifiApState on
            // hearing it gets the new value.
            apState = state
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state)
            )
        }
    }
}
