// Stand-in for a job-library remnant (a job, renamed); only the members the app calls.
package app.jobs;

/**
 * A job: its current entry (null before the first step) and the listener told when it changes.
 */
public class Job {
  public volatile JobEntry current;
  public final Runnable onChanged;

  public Job(Runnable onChanged) {
    this.onChanged = onChanged;
  }
}
