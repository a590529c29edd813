/*
 * Kinds of change to a session: added, removed, updated or unknown.
 */
package app.installer;

public enum SessionChangeType {
  ADDED,
  REMOVED,
  UPDATED,
  UNKNOWN
}
