/*
 * Three named image sizes, each a fixed pair of width and height.
 */
package app.installer;

public enum ImageSize {
  DEFAULT(180, 640),
  PRESET(66, 480),
  LIST(28, 240);

  public final int width;
  public final int height;

  ImageSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
