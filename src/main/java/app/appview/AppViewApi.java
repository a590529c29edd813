/*
 * Launchers cast a host to this type and skip the refresh when the host does not implement it.
 */
package app.appview;

/**
 * A view whose picture is refreshed when the app on its display changes.
 */
public interface AppViewApi {
  void refresh();
}
