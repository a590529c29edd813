package intents

import android.content.Intent

/**
 * The launch flags of a launcher intent: the app starts in its own task, and an existing task of
 * that app is brought forward as the home screen would bring it, rather than a second copy.
 */
object IntentFlags {
    /**
     * addFlags adds to the intent's existing flags and returns that same intent, so the call
     * chains.
     */
    @JvmStatic
    fun applyFlags(intent: Intent): Intent =
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
}
