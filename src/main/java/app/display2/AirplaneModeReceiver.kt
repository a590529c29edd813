/*
 * Turns each broadcast it is registered for into a ContextTask posted to the main thread with the
 * holder, the context and tag 1, so the work runs after onReceive returns.
 */
package app.display2

import app.descriptor.ActivityHolder

class AirplaneModeReceiver(private val holder: ActivityHolder) :
    android.content.BroadcastReceiver() {
    override fun onReceive(
        context: android.content.Context,
        intent: android.content.Intent,
    ) {
        // Matches WifiStateReceiver but tagged 1; the intent is likewise not passed on.
        context.mainThreadHandler.post(ContextTask(holder, context, 1))
    }
}
