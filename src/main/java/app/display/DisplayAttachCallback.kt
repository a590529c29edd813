package app.display

import app.function.LaunchListener
import app.installer.ValueHandler
import app.appview.AppViewHost

class DisplayAttachCallback(
    val controller: VirtualDisplayController,
    val callback: ValueHandler
) : LaunchListener {
    override operator fun invoke(messenger: Any?, textureId: Any?, appView: Any?): Any {
        messenger as Int
        appView as AppViewHost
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
