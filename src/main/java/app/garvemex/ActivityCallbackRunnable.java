/*
 * Posts a report of an ActivityHolder's current state. Every opcode runs the same code: it reads
 * the holder's reporter and, when one is set, collects a fresh state map and reports it together
 * with the holder's activity cast to MainActivity. The opcode only tells call sites apart.
 */
package app.garvemex;

import app.descriptor.ActivityHolder;
import app.report.StateReporter;

import com.example.car_launcher.MainActivity;

import java.util.HashMap;

public final class ActivityCallbackRunnable implements Runnable {
  public final int opcode;

  /**
   * The reporter, activity and state are read from the holder when the task runs, not at
   * construction, so a reporter set after posting is still used.
   */
  public final ActivityHolder owner;

  public ActivityCallbackRunnable(ActivityHolder owner, int opcode) {
    this.opcode = opcode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0: {
        StateReporter reporter = owner.reporter;
        // With a null reporter the task does nothing, and collectState is not called either.
        if (reporter != null) {
          HashMap map = owner.collectState();
          reporter.report((MainActivity) owner.activity, map);
        }
        break; }
      case 1: {
        StateReporter reporter = owner.reporter;
        if (reporter != null) {
          HashMap map = owner.collectState();
          reporter.report((MainActivity) owner.activity, map);
        }
        break; }
      default: {
        StateReporter reporter = owner.reporter;
        if (reporter != null) {
          HashMap map = owner.collectState();
          reporter.report((MainActivity) owner.activity, map);
        }
        break; }
    }
  }
}
