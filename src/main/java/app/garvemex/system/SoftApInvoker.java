/*
 * Deferred hotspot action that holds a SoftApConfiguration, a string and a HotspotManager. When
 * invoked, it passes them to HotspotManager.applyConfiguration for kind 0, or to
 * updateConfiguration for any other kind.
 */
package app.garvemex.system;

import android.net.wifi.SoftApConfiguration;

import kotlin.Unit;
import app.function.NullaryFunction;

public final class SoftApInvoker implements NullaryFunction {
    /**
     * Fixed at construction, so one instance always runs the same operation.
     */
    public final int kind;
    public final SoftApConfiguration configuration;
    public final String value;
    public final HotspotManager manager;

    public SoftApInvoker(SoftApConfiguration softApConfiguration, String value, HotspotManager hotspotManager, int kind) {
        this.kind = kind;
        this.configuration = softApConfiguration;
        this.value = value;
        this.manager = hotspotManager;
    }

    @Override // functions.NullaryFunction
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                HotspotManager.applyConfiguration(this.configuration, this.value, this.manager);
                // Both branches return Unit.INSTANCE, so callers never get null.
                return Unit.INSTANCE;
            default:
                HotspotManager.updateConfiguration(this.configuration, this.value, this.manager);
                return Unit.INSTANCE;
        }
    }
}
