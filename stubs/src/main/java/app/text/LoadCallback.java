// Stand-in for an EmojiCompat remnant (the callback of the background font load, renamed); only
// the members the app calls.
package app.text;

import android.graphics.Typeface;
import app.compat.CompatHelper;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Passes the outcome of a font load on to the helper, then shuts the loading executor down,
 * whichever way the load ended.
 */
public class LoadCallback {
  private final CompatHelper helper;
  private final ThreadPoolExecutor executor;

  public LoadCallback(CompatHelper helper, ThreadPoolExecutor executor) {
    this.helper = helper;
    this.executor = executor;
  }

  public void onLoaded(Typeface typeface) {
    try {
      helper.onLoaded(typeface);
    } finally {
      executor.shutdown();
    }
  }

  public void onLoadFailed(Throwable throwable) {
    try {
      helper.onLoadFailed(throwable);
    } finally {
      executor.shutdown();
    }
  }
}
