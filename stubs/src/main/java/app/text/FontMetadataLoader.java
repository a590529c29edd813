// Stand-in for an EmojiCompat remnant (the font-request metadata loader, renamed); only the members
// the app calls.
package app.text;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;
import java.util.concurrent.Executor;

/**
 * Fetches the font that its request names from the font provider and builds the typeface, on
 * loadingExecutor when one is set (under lock), else on the calling thread.
 */
public class FontMetadataLoader {
  public final Object lock = new Object();

  public Executor loadingExecutor;

  private final Context context;
  private final FontRequest request;

  public FontMetadataLoader(Context context, FontRequest request) {
    this.context = context.getApplicationContext();
    this.request = request;
  }

  public void load(LoadCallback callback) {
    Executor executor;
    synchronized (lock) {
      executor = loadingExecutor;
    }
    Runnable task = () -> fetch(callback);
    if (executor != null) {
      executor.execute(task);
    } else {
      // With no executor, this stub runs the blocking font fetch on the calling thread;
      // EmojiCompat's loader instead makes a background executor for itself.
      task.run();
    }
  }

  private void fetch(LoadCallback callback) {
    Typeface typeface;
    try {
      FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
      if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
        throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
      }
      FontsContract.FontInfo[] fonts = result.getFonts();
      if (fonts == null || fonts.length == 0) {
        throw new RuntimeException("fetchFonts failed (empty result)");
      }
      if (fonts[0].getResultCode() != 0) {
        throw new RuntimeException("fetchFonts result is not OK. (" + fonts[0].getResultCode() + ")");
      }
      typeface = FontsContract.buildTypeface(context, null, fonts);
      if (typeface == null) {
        throw new RuntimeException("Unable to build the emoji typeface.");
      }
    } catch (Throwable e) {
      callback.onLoadFailed(e);
      return;
    }
    callback.onLoaded(typeface);
  }
}
