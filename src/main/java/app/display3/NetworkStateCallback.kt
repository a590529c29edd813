/*
 * Forwards connectivity changes to the main thread: each available or lost network posts a
 * MainActivityTask for the holder, with argument 0 for available and 1 for lost.
 */
package app.display3

import android.net.ConnectivityManager
import android.net.Network
import app.descriptor.ActivityHolder

class NetworkStateCallback(
    private val activityHolder: ActivityHolder
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        activityHolder.activity.mainThreadHandler.post(
            MainActivityTask(activityHolder, 0)
        )
    }

    override fun onLost(network: Network) {
        activityHolder.activity.mainThreadHandler.post(
            MainActivityTask(activityHolder, 1)
        )
    }
}
