/*
 * For each broadcast, posts a ContextTask with the holder, the receiving context and tag 0 to the
 * main thread, so the work runs after onReceive returns and never depends on the intent.
 */
package app.display2

import app.descriptor.ActivityHolder

class WifiStateReceiver(private val holder: ActivityHolder) : android.content.BroadcastReceiver() {
    override fun onReceive(
        context: android.content.Context,
        intent: android.content.Intent,
    ) {
        // The intent is not passed on; only the context and tag 0 reach the runnable.
        context.mainThreadHandler.post(ContextTask(holder, context, 0))
    }
}
