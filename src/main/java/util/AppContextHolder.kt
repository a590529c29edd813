/*
 * ActivityThread.currentApplication returns the process's Application, so callers need no Context
 * parameter.
 */
package util

import android.app.ActivityThread
import android.content.Context

/**
 * The application's context, for code that runs without one at hand.
 */
object AppContextHolder {
    @JvmStatic
    fun getContext(): Context = ActivityThread.currentApplication()
}
