/*
 * Runs three launcher parts directly, as their callers would: a monitor task that forwards a
 * process's output lines to Dart, the account authenticator service the manifest declares, and a
 * waiter that blocks until its IntentSender is sent. Each test builds its own looper handler,
 * binder or future and checks what comes out at the far end.
 */
package com.example.car_launcher

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.descriptor.ActivityHolder
import app.function.NullaryFunction
import app.installer.HandlerPostAction
import app.installer.IntentSenderWaiter
import app.installer.LogcatMonitorTask
import io.flutter.plugin.common.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Job 21: the parts nothing starts yet, run as their callers would. */
@RunWith(RobolectricTestRunner::class)
class UnstartedPartsTest : LauncherTest() {
    @Test
    fun aProcessLinesReachDartOnTheHoldersHandlerThenTheTaskFinishes() {
        launch()
        val dart = activity.flutterEngine.dartExecutor
        val received = ArrayList<Pair<String, Any?>>()
        // Records each message reaching the Dart side together with its channel name.
        dart.setDartEnd { channel, call, _ -> received += channel to call.arguments }
        val holder = ActivityHolder()
        holder.handler = Handler(Looper.getMainLooper())
        holder.service = services.ServiceHolder(holder, BasicMessageChannel<Any?>(dart, "logcat"))
        var finished = false
        // In Kotlin, "\\n" reaches printf as backslash-n, which printf turns into a newline, so
        // two lines are printed: a JSON object and ready. A printf program must exist on the host.
        val process = ProcessBuilder("printf", "{\"level\":[1,2]}\\nready\\n").start()
        val task = LogcatMonitorTask(process, false, HandlerPostAction(holder, 0), "printf", object : NullaryFunction {
            override fun invoke(): Any? {
                finished = true
                return Unit
            }
        })
        // join waits at most 5 seconds, so a task that is still running after that leaves finished
        // false and fails the test.
        Thread(task).apply { start(); join(5000) }
        assertTrue(finished)
        // Nothing arrives before settle(), because the lines go through the holder's main-looper
        // handler, which runs only when settle() lets it.
        assertTrue(received.isEmpty())
        settle()
        assertEquals(listOf("logcat" to mapOf("level" to listOf(1, 2)), "logcat" to "ready"), received)
    }

    @Test
    fun theManifestsAuthenticatorHasNoFeature() {
        val app = RuntimeEnvironment.getApplication()
        val bind = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName)
        // single() throws unless exactly one service in the app answers the authenticator action.
        val declared = app.packageManager.queryIntentServices(bind, 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(declared) as Class<Service>, bind).create().get()
        // The caller is the account manager service, which holds this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        var answer: Bundle? = null
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).hasFeatures(
            object : IAccountAuthenticatorResponse.Stub() {
                override fun onResult(value: Bundle) {
                    answer = value
                }

                override fun onRequestContinued() {}

                override fun onError(errorCode: Int, errorMessage: String?) {}
            },
            Account("driver", "com.example.car_launcher"), arrayOf("service_x"),
        )
        // The default of true means a missing KEY_BOOLEAN_RESULT fails too. answer!! throws if
        // hasFeatures returned without calling onResult.
        assertEquals(false, answer!!.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true))
    }

    @Test
    fun theWaiterReturnsTheIntentItsSenderIsSent() {
        val waiter = IntentSenderWaiter()
        val status = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        val result = CompletableFuture.supplyAsync { waiter.awaitResult() }
        // The system sends to an IntentSender by calling its target from a binder thread.
        waiter.createSender().target.send(0, status, null, null, null, null, null)
        // assertSame demands the very Intent that was sent. supplyAsync may start awaitResult only
        // after send, so the waiter must also keep a result that arrived first; get gives up after
        // 5 seconds.
        assertSame(status, result.get(5, TimeUnit.SECONDS))
    }
}
