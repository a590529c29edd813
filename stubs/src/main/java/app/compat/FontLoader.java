// Stand-in for an EmojiCompat remnant (the background loader of the default emoji font, renamed);
// only the members the app calls.
package app.compat;

import android.content.Context;

/**
 * Loads the default emoji font in the background for the given context.
 */
public class FontLoader {
  public final Context context;

  public FontLoader(Context context) {
    this.context = context.getApplicationContext();
  }
}
