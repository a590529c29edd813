/*
 * The instance override makes a new default-network callback hear the network that is already up.
 * The companion functions let the test side change connectivity, airplane mode and the radio.
 * network sets the active network info, the default-network flag and the capabilities together, so
 * the answers to activeNetwork and to capability queries agree.
 */
package runner

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTelephonyManager

/**
 * Completes Robolectric's emulated ConnectivityManager as Android's connectivity service does: a
 * newly registered default-network callback hears the current default network at once. The
 * device's default network, airplane mode and radio change as the system changes and announces
 * them.
 */
@Implements(ConnectivityManager::class)
class DeviceNetwork : ShadowConnectivityManager() {
    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerDefaultNetworkCallback(callback, handler)
        // With no active network, nothing is posted.
        val network = activeNetwork ?: return
        // The callback is posted to the caller's handler looper, or to the main looper when no
        // handler is given, so it runs after registration returns, once that looper idles.
        Handler(handler?.looper ?: Looper.getMainLooper()).post { callback.onAvailable(network) }
    }

    companion object {
        private val context get() = RuntimeEnvironment.getApplication()

        /** The default network becomes `wifi` or `cellular` (reaching the internet) or `none`. */
        @Suppress("DEPRECATION")
        fun network(kind: String) {
            val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
            // TYPE_MOBILE and TRANSPORT_CELLULAR are 0, TYPE_WIFI and TRANSPORT_WIFI 1.
            val type = listOf("cellular", "wifi").indexOf(kind)
            // For example, "wifi" gives 1 and "cellular" gives 0. "none", or any other word, gives
            // -1 and only marks the default network inactive.
            if (type < 0) return connectivity.setDefaultNetworkActive(false)
            // The network info is built as CONNECTED, of the chosen type, with subtype 0,
            // available and connected.
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
            connectivity.setDefaultNetworkActive(true)
            // The Network's id is the type itself, and its capabilities pair internet access with
            // the matching transport.
            connectivity.setNetworkCapabilities(
                ShadowNetwork.newInstance(type),
                NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(type).build(),
            )
        }

        /** Airplane mode goes on or off, as the system sets and announces it. */
        fun airplane(on: Boolean) {
            // The setting is written before the broadcast, so a receiver that reads it on hearing
            // the broadcast sees the new value.
            Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (on) 1 else 0)
            context.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on))
        }

        /** The radio's network type (TelephonyManager.NETWORK_TYPE_*) changes; its listeners hear it. */
        fun radio(networkType: Int) = shadowOf(context.getSystemService(TelephonyManager::class.java))
            .setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(networkType, 0))
    }
}
