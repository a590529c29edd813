package app.installer

import android.content.IIntentReceiver
import android.content.IIntentSender
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.IBinder
import java.util.concurrent.SynchronousQueue

/**
 * Turns an IntentSender callback into a blocking call. Each Intent that is sent is handed to
 * exactly one awaitResult caller.
 */
class IntentSenderWaiter {
    private val resultQueue = SynchronousQueue<Any>()

    private val receiver = object : IIntentSender.Stub() {
        override fun send(
                code: Int,
                intent: Intent,
                resolvedType: String?,
                allowlistToken: IBinder?,
                finishedReceiver: IIntentReceiver?,
                requiredPermission: String?,
                options: Bundle?
        ) {
            // Blocks the sending binder thread until awaitResult takes the intent.
            resultQueue.put(intent)
        }
    }

    fun createSender(): IntentSender? {
        return IntentSender(receiver)
    }

    /**
     * Waits with no timeout. An interruption is rethrown as an unchecked exception.
     */
    fun awaitResult(): Intent? {
        try {
            return resultQueue.take() as Intent
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        }
    }
}
