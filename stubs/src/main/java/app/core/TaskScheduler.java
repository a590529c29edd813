// Stand-in for a job-library remnant (the job scheduler, renamed); only the members the app calls.
package app.core;

import app.jobs.Job;
import app.jobs.JobEntry;
import app.jobs.JobOwner;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Tracks jobs that are pending or completed, and the jobs filed by key. dispatch delivers a
 * completed job to its owner: the job's current action runs and the job leaves completed, but only
 * while the owner is active; otherwise the job stays completed until dispatched again.
 */
public class TaskScheduler {
  public final HashSet<Job> completed = new HashSet<>();
  public final HashSet<Job> pending = new HashSet<>();
  public final HashMap<Object, Job> byKey = new HashMap<>();

  public void dispatch(Job job) {
    JobEntry entry;
    synchronized (this) {
      entry = job.current;
      JobOwner owner = entry != null ? entry.owner : null;
      if (owner == null || owner.state == null || !owner.state.isActive() || !completed.remove(job)) {
        return;
      }
    }
    entry.action.run();
  }
}
