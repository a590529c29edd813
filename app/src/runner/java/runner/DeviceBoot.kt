package runner

import android.content.Intent
import org.robolectric.RuntimeEnvironment

/**
 * The system's boot broadcasts, which Robolectric's emulated device never sends: early (locked)
 * boot, then boot completed, reaching the apps' receivers of them.
 */
fun Device.boot() {
    val context = RuntimeEnvironment.getApplication()
    context.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
}
