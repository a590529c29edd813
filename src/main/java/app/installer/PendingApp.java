/*
 * Holds one pending app in final fields; the constructor keeps the icon array it is given rather
 * than a copy.
 */
package app.installer;

/**
 * An app that an installer session is installing: its package name, display label and icon bytes.
 */
public final class PendingApp {
  public final String packageName;
  public final CharSequence label;
  public final byte[] icon;

  public PendingApp(String packageName, CharSequence label, byte[] icon) {
    this.packageName = packageName;
    this.label = label;
    this.icon = icon;
  }
}
