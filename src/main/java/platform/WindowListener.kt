/*
 * Every callback has an empty default body, so an implementation overrides only the steps it
 * needs, as MainActivityCallbacks does with created, resumed and destroyed.
 */
package platform

import android.view.Window

/**
 * Follows MainActivity's window through its life. Each release sets the window up and watches the
 * apps it hosts in its own way; a step it has no use for does nothing.
 */
interface WindowListener {
    fun onWindowCreated(window: Window) {}

    fun onWindowStarted(window: Window) {}

    fun onWindowResumed(window: Window) {}

    fun onWindowPaused(window: Window) {}

    fun onWindowStopped(window: Window) {}

    fun onWindowFocusChanged(window: Window) {}

    fun onWindowDrawn(window: Window) {}

    fun onWindowDismissed(window: Window) {}

    fun onWindowDestroyed(window: Window) {}
}
