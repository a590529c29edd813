/*
 * Four download status values: created, badging changed, progress changed and finished.
 */
package app.installer;

public enum DownloadStatus {
  CREATED,
  BADGING_CHANGED,
  PROGRESS_CHANGED,
  FINISHED
}
