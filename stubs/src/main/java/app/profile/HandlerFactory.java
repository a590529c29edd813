// Stand-in for a profile-installer remnant (its Handler factory, renamed); only the members the
// app calls.
package app.profile;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes an asynchronous Handler on a looper, so posted messages are not held back by sync barriers.
 */
public final class HandlerFactory {
  private HandlerFactory() {}

  public static Handler create(Looper looper) {
    return Handler.createAsync(looper);
  }
}
