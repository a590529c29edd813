package app.display

import app.callback.LaunchListener
import app.installer.ValueHandler
import app.appview.AppViewHost

class DisplayAttachCallback(
    val controller: VirtualDisplayController,
    val callback: ValueHandler
) : LaunchListener {
    override operator fun invoke(messenger: Int, textureId: Int, appView: AppViewHost): Any {
        val platformView = controller.platformView

        // -1 is rejected as an invalid display before either map is touched, so a failed attach
        // registers nothing.
        if (appView.displayId == -1) {
            throw IllegalStateException(("Try to add invalid display"))
        }

        platformView.viewsById.put(messenger, appView)
        platformView.viewsByDisplayId.put(appView.displayId, appView)
        callback.invoke(textureId)
        return Unit
    }
}
