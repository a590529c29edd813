/*
 * onBind always returns the binder of one NullAccountAuthenticator, built lazily on the first bind
 * and shared by every later bind.
 */
package app.installer

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service the manifest declares for the account framework, which reaches an authenticator
 * only through one; it hands out NullAccountAuthenticator.
 */
class AuthenticatorService : Service() {
    private val authenticator by lazy { NullAccountAuthenticator(this) }

    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
