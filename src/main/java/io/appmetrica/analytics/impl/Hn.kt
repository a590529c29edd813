/*
 * The sink is read when run executes, not when built, so a listener gone by then receives nothing.
 */
package io.appmetrica.analytics.impl

import app.installer.HotspotChannel

/**
 * Sends a hotspot state to its event channel on the UI thread: [kind] 1 is availability, 2 is
 * whether the hotspot is on. Dropped while nothing listens.
 */
class Hn(private val channel: HotspotChannel, private val enabled: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        channel.sink?.success(enabled)
    }
}
