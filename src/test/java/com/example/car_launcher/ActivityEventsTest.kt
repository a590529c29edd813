/*
 * Launches MainActivity through LauncherTest and checks what reaches two Flutter event streams,
 * which events reads back by stream name.
 */
package com.example.car_launcher

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityEventsTest : LauncherTest() {
    @Test
    fun lifecycleCodesGoToTheActivityObserver() {
        launch()
        controller.pause().stop()
        // Launch, then pause and stop, must give exactly these four codes in this order.
        assertEquals(listOf<Any?>(0, 2, 3, 1), events("ActivityObserver"))
    }

    @Test
    fun onlyAHomeIntentIsAHomeButtonEvent() {
        launch()
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(emptyList<Any?>(), events("HomeButton"))
        // The VIEW intent above adds no event; only the HOME-category intent adds one null event.
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(listOf<Any?>(null), events("HomeButton"))
    }
}
