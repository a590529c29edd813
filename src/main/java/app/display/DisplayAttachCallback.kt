/*
 * Passed to a host's attachTexture; when invoked, it casts its arguments, registers the host in
 * the launcher's maps by view id and display id, then hands the texture id to the handler.
 */
package app.display

import app.function.LaunchListener
import app.installer.ValueHandler
import app.appview.AppViewHost

class DisplayAttachCallback(
    val controller: VirtualDisplayController,
    val callback: ValueHandler
) : LaunchListener {
    override operator fun invoke(viewId: Any?, textureId: Any?, appView: Any?): Any {
        viewId as Int
        appView as AppViewHost
        val launcher = controller.launcher

        // A display id of -1 is refused before either map changes or the handler runs.
        if (appView.displayId == -1) {
            throw IllegalStateException("Try to add invalid display")
        }

        launcher.viewsById.put(viewId, appView)
        launcher.viewsByDisplayId.put(appView.displayId, appView)
        callback.invoke(textureId)
        return Unit
    }
}
