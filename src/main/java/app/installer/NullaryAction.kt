/*
 * Wraps three no-argument actions behind NullaryFunction. Each branch casts arg to the type it
 * needs, so a mismatched kind and arg throws ClassCastException only when invoked.
 */
package app.installer

import android.content.SharedPreferences
import app.display.SurfaceProducerWrapper
import app.display.VirtualDisplayController
import app.function.NullaryFunction
import app.texture.SurfaceProducerHolder
import com.example.car_launcher.BootManager
import io.flutter.plugin.common.MethodChannel

// [kind] selects the action: 0 = report early boot, 1 = answer a result with true, else = create a surface producer.
class NullaryAction(private val kind: Int, private val arg: Any?) : NullaryFunction {
    override fun invoke():Any? {
        when (kind) {
            0 -> {
                val prefs = arg as SharedPreferences
                // With a listener attached, the event goes out now and any stored flag is cleared;
                // otherwise the flag is persisted instead.
                if (BootManager.earlyBootSink != null) {
                    prefs.edit().remove("earlyBootCompleted").apply()
                    BootManager.earlyBootSink!!.success(null)

                } else {
                    prefs.edit().putBoolean("earlyBootCompleted", true).apply()
                }
                return Unit
            }

            1 -> {
                val result = arg as MethodChannel.Result
                result.success(true)
                return Unit
            }
            else -> {
                val controller = arg as VirtualDisplayController
                val producer = controller.renderer.createSurfaceProducer()
                // Only this branch returns a value; the other two return Unit.
                return SurfaceProducerWrapper(SurfaceProducerHolder(producer))
            }
        }
    }
}
