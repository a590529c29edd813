/*
 * Logs at error level, tag ErrorReporter, with the stack trace; nothing is rethrown.
 */
package app.util

import android.util.Log

/**
 * Reports an error that the caller recovers from, such as a failed window-session call.
 */
object ErrorReporter {
    @JvmStatic
    fun report(error: Throwable) {
        Log.e("ErrorReporter", error.toString(), error)
    }
}
