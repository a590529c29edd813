/*
 * Defers each broadcast it receives to the main thread as a ContextTask built from the shared
 * ActivityHolder, the context and tag 1; the intent's contents are never read.
 */
package app.display3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.descriptor.ActivityHolder

class AirplaneModeReceiver(val host: ActivityHolder) : BroadcastReceiver() {
    /**
     * The work is posted to the main thread handler, so it runs after onReceive has returned.
     */
    override fun onReceive(context: Context, intent: Intent) {
        context.mainThreadHandler.post(ContextTask(host, context, 1))
    }
}
