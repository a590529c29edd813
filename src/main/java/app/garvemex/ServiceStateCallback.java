/*
 * Relays telephony service-state changes to a hotspot owner's availability listener. The framework
 * calls onServiceStateChanged, and kind picks the owner's concrete type. The listener is fetched
 * from that owner and passed a fresh isAvailable() reading. The ServiceState argument itself is
 * never read.
 */
package app.garvemex;

import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;

import app.display3.HotspotController;
import app.installer.ValueHandler;
import launcher.HotspotControl;

/**
 * Pushes the hotspot availability to the owner's availability listener on each service-state
 * change. Kind 0 serves TetheringController, any other kind display3's HotspotController.
 */
public final class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
    /**
     * Any non-zero value, such as 1 or -1, takes the default branch.
     */
    public final int kind;
    public final HotspotControl owner;

    /**
     * The owner's type must match the kind: TetheringController for 0, HotspotController
     * otherwise. A mismatch throws on the cast.
     */
    public ServiceStateCallback(HotspotControl owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        switch (this.kind) {
            case 0:
                TetheringController controller = (TetheringController) this.owner;
                ValueHandler listener = controller.telephonyListener;
                // With no listener set, the change is dropped.
                if (listener != null) {
                    // Availability is recomputed on every callback, so identical successive states
                    // still invoke the listener each time.
                    listener.invoke(controller.isAvailable());
                }
                return;
            default:
                HotspotController hotspotController = (HotspotController) this.owner;
                // Read through a static accessor on HotspotController, where the kind-0 branch
                // reads a field instead.
                ValueHandler listener2 = HotspotController.getListener(hotspotController);
                if (listener2 != null) {
                    listener2.invoke(hotspotController.isAvailable());
                }
                return;
        }
    }
}
