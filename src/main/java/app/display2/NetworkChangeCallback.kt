/*
 * Posts a ScreenTask to the activity's main-thread handler for each network change, with argument
 * 0 when a network becomes available and 1 when one is lost.
 */
package app.display2

import android.net.ConnectivityManager
import android.net.Network
import app.descriptor.ActivityHolder

class NetworkChangeCallback(private val holder: ActivityHolder) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        holder.activity.mainThreadHandler.post(ScreenTask(holder, 0))
    }

    override fun onLost(network: Network) {
        holder.activity.mainThreadHandler.post(ScreenTask(holder, 1))
    }
}
