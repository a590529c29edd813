// Stand-in for a job-library remnant (one step of a job, renamed); only the members the app calls.
package app.jobs;

/**
 * One step of a job: the action to run, the owner it runs for (may be null), and the key the
 * scheduler files the job under (may be null).
 */
public class JobEntry {
  public final Runnable action;
  public final JobOwner owner;
  private final Object key;

  public JobEntry(Runnable action, JobOwner owner, Object key) {
    this.action = action;
    this.owner = owner;
    this.key = key;
  }

  public Object key() {
    return key;
  }
}
