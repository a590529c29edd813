/*
 * Turns an intent-sender callback into a blocking wait. createSender wraps an IntentSenderAdapter
 * built around this waiter in an IntentSender, and awaitResult takes results from resultQueue.
 */
package app.installer

import android.content.IIntentSender
import android.content.Intent
import android.content.IntentSender
import java.util.concurrent.LinkedBlockingQueue

class IntentSenderWaiter {
    @JvmField
    val resultQueue = LinkedBlockingQueue<Any>()

    private val receiver: IIntentSender = IntentSenderAdapter(this)

    fun createSender(): IntentSender {
        return IntentSender(receiver)
    }

    fun awaitResult(): Intent {
        try {
            // Blocks until an element arrives and takes elements first in, first out. A non-Intent
            // element throws ClassCastException.
            return resultQueue.take() as Intent
        } catch (e: InterruptedException) {
            // An interrupt during the wait surfaces as an unchecked RuntimeException wrapping it.
            throw RuntimeException(e)
        }
    }
}
