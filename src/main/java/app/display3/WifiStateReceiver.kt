/*
 * Every registered broadcast leads to the same deferred work on the main thread, driven by the
 * shared ActivityHolder; nothing in the intent changes what runs.
 */
package app.display3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.descriptor.ActivityHolder

class WifiStateReceiver(
    private val activityHolder: ActivityHolder
) : BroadcastReceiver() {

    /**
     * Work goes to the main handler as a ContextTask with code 0 and the receiving context.
     */
    override fun onReceive(context: Context, intent: Intent) {
        context.mainThreadHandler.post(
            ContextTask(activityHolder, context, 0)
        )
    }
}
