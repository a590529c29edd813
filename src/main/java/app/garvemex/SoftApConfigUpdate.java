/*
 * Bundles a SoftApConfiguration, a string and a TetheringController so a hotspot setting change
 * can run later through NullaryFunction.invoke. invoke hands all three to one of the controller
 * companion's static appliers, chosen by kind. It always returns Unit, so callers get no result
 * from the change.
 */
package app.garvemex;

import android.net.wifi.SoftApConfiguration;

import kotlin.Unit;
import app.function.NullaryFunction;

/**
 * Deferred hotspot update for TetheringController. Kind 0 applies the value as passphrase. Any
 * other kind applies it as SSID, both against the given configuration.
 */
public final class SoftApConfigUpdate implements NullaryFunction {
    public final int kind;
    /**
     * invoke passes this object as given at construction; nothing here reads the current
     * configuration again.
     */
    public final SoftApConfiguration configuration;
    public final String value;
    public final TetheringController controller;

    public SoftApConfigUpdate(SoftApConfiguration configuration, String value, TetheringController controller, int kind) {
        this.kind = kind;
        this.configuration = configuration;
        this.value = value;
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                TetheringController.Companion.applyPassphrase(this.configuration, this.value, this.controller);
                return Unit.INSTANCE;
            default:
                TetheringController.Companion.applySsid(this.configuration, this.value, this.controller);
                return Unit.INSTANCE;
        }
    }
}
