package app.installer;

/**
 * Keeps a package's name, display label and icon bytes together.
 */
public final class ArtworkData {
  public final String packageName;
  public final CharSequence label;
  public final byte[] icon;

  public ArtworkData(String packageName, CharSequence label, byte[] icon) {
    this.packageName = packageName;
    this.label = label;
    this.icon = icon;
  }
}
