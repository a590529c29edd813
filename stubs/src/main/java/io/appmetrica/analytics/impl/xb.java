// Stand-in for an AppMetrica SDK internal (obfuscated name); only the members the app calls.
package io.appmetrica.analytics.impl;

import java.util.ArrayDeque;

/**
 * The queue of report events waiting to be sent. The static a(...) is the body of the task that
 * puts one event on it.
 */
public class xb {
  private final ArrayDeque<T_2> events = new ArrayDeque<>();

  public static void a(xb queue, T_2 event) {
    synchronized (queue.events) {
      queue.events.addLast(event);
    }
  }
}
