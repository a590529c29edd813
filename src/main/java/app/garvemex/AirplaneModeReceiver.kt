/*
 * Defers each received broadcast to the main thread as a ContextCallbackRunnable built from the
 * shared ActivityHolder and the context. The intent is ignored, so every registered action leads
 * to the same work.
 */
package app.garvemex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.descriptor.ActivityHolder

/**
 * The work is posted rather than run inside onReceive. This receiver passes code 1.
 */
class AirplaneModeReceiver(private val owner: ActivityHolder) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.mainThreadHandler.post(ContextCallbackRunnable(owner, context, 1))
    }
}
