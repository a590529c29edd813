package app.installer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.car_launcher.MainActivity

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class ActivityResultReceiver(private val activity: MainActivity?) : BroadcastReceiver(),
    PluginRegistry.ActivityResultListener {
    /**
     * The manifest's instance, which receives the chooser's broadcast.
     */
    constructor() : this(null)

    companion object {
        /**
         * There is one pending result, and an activity result or a broadcast completes it with
         * null.
         */
        private var pendingReply: MethodChannel.Result? = null
    }

    fun setPendingResult(value: MethodChannel.Result?) {
        pendingReply = value
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only this request code is claimed. Any other code returns false, so other listeners can
        // handle it.
        if (requestCode == 17062003) {
            answer()
            return true
        }
        return false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        answer()
    }

    /**
     * Now that the pending result is shared, the first of the two completes it.
     */
    private fun answer() {
        pendingReply?.success(null)
        pendingReply = null
    }
}
