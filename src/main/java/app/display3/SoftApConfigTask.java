/*
 * Deferred hotspot setting that applies the stored string to a soft AP configuration through the
 * HotspotController. Mode 0 applies it as the SSID and any other mode as the passphrase.
 */
package app.display3;

import android.net.wifi.SoftApConfiguration;

import kotlin.Unit;
import app.function.NullaryFunction;

public final class SoftApConfigTask implements NullaryFunction {
    public final int mode;
    public final SoftApConfiguration configuration;
    public final String name;
    public final HotspotController manager;

    public SoftApConfigTask(SoftApConfiguration configuration, String name, HotspotController manager, int mode) {
        this.mode = mode;
        this.configuration = configuration;
        this.name = name;
        this.manager = manager;
    }

    @Override
    public final Object invoke() {

        switch(this.mode) {
            case 0:
                HotspotController.applySsid(this.configuration, this.name, this.manager);
                // Both branches return Unit so Kotlin callers get the usual no-value result.
                return Unit.INSTANCE;
            default:
                HotspotController.applyPassphrase(this.configuration, this.name, this.manager);
                return Unit.INSTANCE;
        }
    }
}
