// Stand-in for a job-library remnant (the state of a job's owner, renamed); only the members the
// app calls.
package app.jobs;

/**
 * Whether a job's owner is active, that is, still wants the results of its jobs.
 */
public enum JobState {
  INACTIVE,
  ACTIVE;

  public boolean isActive() {
    return this == ACTIVE;
  }
}
