// Stand-in for an EmojiCompat remnant (the emoji config, renamed); only the members the app calls.
package app.text;

/**
 * The emoji config: the loader that fetches the emoji font.
 */
public class FontConfig {
  public final FontMetadataLoader loader;

  public FontConfig(FontMetadataLoader loader) {
    this.loader = loader;
  }
}
