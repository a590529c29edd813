/*
 * A Kotlin function reference that also serves as an ArgCallback. Invoking it with a string and an
 * int calls MainActivity.postToMainThread with the bound receiver and both arguments.
 */
package app.installer

import app.functions.ArgCallback
import com.example.car_launcher.MainActivity
import kotlin.jvm.internal.FunctionReferenceImpl

public class MainActivityMethodRef(
        arity: Int,
        boundReceiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        private val variant: Int
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), ArgCallback {
    /**
     * The receiver cast throws ClassCastException if the reference was bound to anything but a
     * MainActivity, so variant never changes the outcome.
     */
    override operator fun invoke(p1: String, p2: Int) {
        // Every variant dispatches to the same activity callback.
        when (variant) {
            0 -> MainActivity.postToMainThread(receiver as MainActivity, p1, p2)
            1 -> MainActivity.postToMainThread(receiver as MainActivity, p1, p2)
            2 -> MainActivity.postToMainThread(receiver as MainActivity, p1, p2)
            3 -> MainActivity.postToMainThread(receiver as MainActivity, p1, p2)
            else -> MainActivity.postToMainThread(receiver as MainActivity, p1, p2)
        }
    }
}
