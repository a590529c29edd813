/*
 * Relays network changes to the main thread by posting an ActivityCallbackRunnable for the owner,
 * built with 0 when a network becomes available and with 1 when one is lost.
 */
package app.garvemex

import android.net.ConnectivityManager
import android.net.Network
import app.descriptor.ActivityHolder

class NetworkAvailabilityCallback(private val owner: ActivityHolder) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.activity.mainThreadHandler.post(ActivityCallbackRunnable(owner, 0))
    }

    override fun onLost(network: Network) {
        owner.activity.mainThreadHandler.post(ActivityCallbackRunnable(owner, 1))
    }
}
