/*
 * A Callback that defers work: each invocation wraps its argument in a CallbackRunnable together
 * with a ServiceHolder chosen by mode. It posts that runnable to the Handler reached through the
 * holder's context, so the work runs later on that handler's thread rather than inline.
 */
package app.installer

import android.os.Handler
import app.descriptor.ActivityHolder
import services.ServiceHolder
import app.function.Callback
import app.garvemex.CallbackRunnable

public class HandlerPostAction(private val owner: ActivityHolder, private val mode: Int) : Callback {
    override operator fun invoke(line: Any?): Any? {
        // Mode 0 posts to the owner's service, every other mode to its alternate service.
        when (mode) {
            0 -> {
                // Each cast throws ClassCastException if the owner, service or context is not of
                // the expected type.
                val service = owner.service as ServiceHolder
                ((service.context as ActivityHolder).handler as Handler).post(
                        CallbackRunnable(
                                7,
                                service,
                                line
                        )
                )
            }
            else -> {
                val service = owner.alternateService as ServiceHolder
                ((service.context as ActivityHolder).handler as Handler).post(
                        CallbackRunnable(
                                7,
                                service,
                                line
                        )
                )
            }
        }
        // The boolean from post is discarded, and every mode returns Unit.
        return Unit
    }
}
