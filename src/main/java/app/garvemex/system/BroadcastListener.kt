/*
 * Hands each received broadcast to the main thread as a ContextRunnable with the owner and the
 * receiving context.
 */
package app.garvemex.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.descriptor.ActivityHolder

class BroadcastListener(private val owner: ActivityHolder) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.mainThreadHandler.post(ContextRunnable(owner, context, 0))
    }
}
