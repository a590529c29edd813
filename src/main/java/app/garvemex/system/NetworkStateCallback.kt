/*
 * Turns network changes into main-thread work: onAvailable and onLost each post a
 * MainActivityRunnable for the owner, and only the integer argument differs between them.
 */
package app.garvemex.system

import android.net.ConnectivityManager
import android.net.Network
import app.descriptor.ActivityHolder

class NetworkStateCallback(
    private val owner: ActivityHolder,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.activity.mainThreadHandler.post(MainActivityRunnable(owner, 1))
    }

    override fun onLost(network: Network) {
        owner.activity.mainThreadHandler.post(MainActivityRunnable(owner, 0))
    }
}
