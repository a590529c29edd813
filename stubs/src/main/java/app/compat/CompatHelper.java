// Stand-in for an EmojiCompat remnant (the callback told how the emoji font load ended, renamed);
// only the members the app calls.
package app.compat;

import android.graphics.Typeface;

/**
 * Told once whether the emoji font loaded: onLoaded with the font, or onLoadFailed with the cause.
 */
public interface CompatHelper {
  void onLoaded(Typeface typeface);

  void onLoadFailed(Throwable throwable);
}
