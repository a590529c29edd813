/*
 * A TelephonyCallback subclass with an empty body that adds no listener interfaces.
 */
package app.garvemex;

import android.telephony.TelephonyCallback;

public final class TelephonyCallbackStub extends TelephonyCallback {
}
