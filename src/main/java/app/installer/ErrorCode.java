/*
 * Error kinds, each carrying a short numeric string code that getCode returns.
 */
package app.installer;

public enum ErrorCode {
  NoRequiredParam("1"),
  PackageNameEmpty("2"),
  UnexpectedNull("3"),
  BadParam("4");

  public final String code;

  ErrorCode(String code) {
    this.code = code;
  }

  public final String getCode() {
    return code;
  }
}
