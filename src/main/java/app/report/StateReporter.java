/*
 * Implementers write only report; send and publishStatus forward to it unchanged, so every name
 * reaches one implementation with the same arguments.
 */
package app.report;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends the connectivity and telephony status map to Flutter. The releases' tasks call it as
 * report, send or publishStatus.
 */
public interface StateReporter {
  void report(Context context, HashMap status);

  default void send(Context context, HashMap status) {
    report(context, status);
  }

  default void publishStatus(Context context, HashMap status) {
    report(context, status);
  }
}
