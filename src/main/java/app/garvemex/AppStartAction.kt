/*
 * Adapts a three-argument LaunchListener call to one of several targets, chosen by the kind given
 * at construction, which also fixes how the untyped arguments are cast. Kinds 0, 3, 4 and any
 * other value each launch a package on a display through a different launcher class. Kind 1
 * reports an app state event for a view, and kind 2 answers a Flutter method call with texture
 * size data. The target must be of the type its kind expects, or the cast throws
 * ClassCastException.
 */
package app.garvemex

import app.function.LaunchListener
import app.garvemex.system.TaskController
import app.display.VirtualDisplayController
import app.display2.SecondaryDisplayController
import app.display3.OverlayAppStarter
import io.flutter.plugin.common.MethodChannel.Result as MethodResult

class AppStartAction(
    private val kind: Int,
    private val target: Any
) : LaunchListener {

    /**
     * Arguments are read by position. Each branch casts them to its own types, so arguments passed
     * in another order or as other boxed types fail at the cast. Every successful branch returns
     * Unit.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (kind) {
            0 -> {
                val idx = first as Int
                val displayId = second as Int
                val packageName = third as String
                // The argument casts sit outside the try, so a wrong argument type escapes as a
                // plain ClassCastException. Only a failure of the launch call itself is rethrown,
                // and the caught exception survives only as text in the message.
                try {
                    (target as DisplayAppLauncher).launchAppOnDisplay(displayId, packageName)
                    return Unit
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $idx $displayId $packageName: $e")
                }
            }

            1 -> {
                val viewId = first as Int
                val packageName = second as String
                // The fourth argument to sendAppState is always false on this path, whatever flag
                // the caller passes.
                val flag = third as Boolean
                (target as VirtualDisplayController).appStateEvents.sendAppState(
                    viewId,
                    packageName,
                    flag,
                    false
                )
                return Unit
            }

            2 -> {
                val textureId = first as Int
                val width = second as Double
                val height = third as Double
                // For example, textureId 7, width 1080.0 and height 1920.0 produce
                // success({width=1080.0, height=1920.0, textureId=7}). Width and height must
                // arrive as Double, because an Int fails the cast.
                val result = target as MethodResult

                val out = HashMap<String, Any>()
                out["width"] = width
                out["height"] = height
                out["textureId"] = textureId
                result.success(out)
                return Unit
            }

            3 -> {
                val idx = first as Int
                val displayId = second as Int
                val packageName = third as String
                try {
                    (target as SecondaryDisplayController).launchOnDisplay(displayId, packageName)
                    return Unit
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $idx $displayId $packageName: $e")
                }
            }

            4 -> {
                val idx = first as Int
                val displayId = second as Int
                val packageName = third as String
                try {
                    (target as TaskController).launchOnDisplay(displayId, packageName)
                    return Unit
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $idx $displayId $packageName: $e")
                }
            }

            else -> {
                val idx = first as Int
                val displayId = second as Int
                val packageName = third as String
                try {
                    (target as OverlayAppStarter).launchAppOnDisplay(displayId, packageName)
                    return Unit
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $idx $displayId $packageName: $e")
                }
            }
        }
    }
}
