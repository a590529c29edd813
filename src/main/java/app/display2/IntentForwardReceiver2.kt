package app.display2

import app.descriptor.ContextHolder

class IntentForwardReceiver2(private val holder: ContextHolder) :
    android.content.BroadcastReceiver() {
    override fun onReceive(
        context: android.content.Context,
        intent: android.content.Intent,
    ) {
        // Matches the other receiver but tagged 1; the intent is likewise not passed on.
        context.mainThreadHandler.post(ReceiverRunnable(holder, context, 1))
    }
}
