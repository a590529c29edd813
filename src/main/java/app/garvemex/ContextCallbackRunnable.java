/*
 * Reports an ActivityHolder's state using a context given at construction instead of the holder's
 * activity. Both opcodes run the same code: if the holder has a reporter, the current state map is
 * collected and reported with that context.
 */
package app.garvemex;

import android.content.Context;

import app.descriptor.ActivityHolder;
import app.report.StateReporter;

import java.util.HashMap;

public final class ContextCallbackRunnable implements Runnable {
  public final int opcode;

  public final ActivityHolder owner;

  public final Context context;

  public ContextCallbackRunnable(ActivityHolder owner, Context context, int opcode) {
    this.opcode = opcode;
    this.owner = owner;
    this.context = context;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0: {
        StateReporter reporter = owner.reporter;
        // With no reporter, no state is collected and nothing is reported.
        if (reporter != null) {
          HashMap map = owner.collectState();
          reporter.report(context, map);
        }
        break; }
      default: {
        StateReporter reporter = owner.reporter;
        if (reporter != null) {
          HashMap map = owner.collectState();
          reporter.report(context, map);
        }
        break; }
    }
  }
}
