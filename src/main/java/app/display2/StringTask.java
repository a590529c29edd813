/*
 * A deferred action that applies a stored string to a HotspotController, either as the hotspot
 * password or as its SSID, and then returns Unit.
 */
package app.display2;

import kotlin.Unit;

import app.function.NullaryFunction;

public final class StringTask implements NullaryFunction {
    public final int variant;
    public final HotspotController owner;
    public final String name;

    public StringTask(HotspotController hotspotController, String name, int variant) {
        this.variant = variant;
        this.owner = hotspotController;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // Example: new StringTask(c, s, 0).invoke() calls applyPassword(c, s), while variant 1, or
        // any value other than 0, calls applySsid(c, s).
        switch (this.variant) {
            case 0:
                HotspotController.applyPassword(this.owner, this.name);
                return Unit.INSTANCE;
            default:
                HotspotController.applySsid(this.owner, this.name);
                return Unit.INSTANCE;
        }
    }
}
