// Stand-in for a job-library remnant (the owner of a job entry, renamed); only the members the app
// calls.
package app.jobs;

/**
 * What a job entry works for; its state says whether it is active.
 */
public class JobOwner {
  public volatile JobState state;

  public JobOwner(JobState state) {
    this.state = state;
  }
}
