/*
 * A phone-state listener that, on every service-state change, reports hotspot status to the
 * owner's stateListener. Variant 0 treats the owner as a HotspotController and reports
 * isAvailable(). Any other variant treats it as a HotspotManager and reports getState().
 */
package app.display2;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import app.installer.ValueHandler;

import launcher.HotspotControl;

import app.garvemex.system.HotspotManager;

public final class ServiceStateListener extends PhoneStateListener {
    public final int variant;
    public final HotspotControl owner;

    public ServiceStateListener(HotspotControl hotspotControl, int variant) {
        this.variant = variant;
        this.owner = hotspotControl;
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        switch (this.variant) {
            case 0:
                // The base class handling runs first in both branches.
                super.onServiceStateChanged(serviceState);
                // The owner's runtime type must match the variant, or a ClassCastException is
                // thrown on the first service-state change.
                HotspotController hotspotController = (HotspotController) this.owner;
                ValueHandler listener = hotspotController.stateListener;
                // When no state listener is set, the change is dropped silently.
                if (listener != null) {
                    listener.invoke(hotspotController.isAvailable());
                    return;
                }
                return;
            default:
                super.onServiceStateChanged(serviceState);
                HotspotManager manager = (HotspotManager) this.owner;
                ValueHandler listener2 = manager.stateListener;
                if (listener2 != null) {
                    listener2.invoke(manager.getState());
                    return;
                }
                return;
        }
    }
}
