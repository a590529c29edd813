/*
 * Dispatches on the opcode to one of eleven small jobs, casting first and second to the types that
 * branch needs. Four branches (0, 8, 9 and default) read a texture id from a view and pass it to a
 * callback. Opcodes 5 and 6 advance a job and move it between a scheduler's pending and completed
 * sets. The rest schedule a profile write, forward to analytics helpers, or send a parsed string
 * over a Flutter message channel.
 */
package app.garvemex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BasicMessageChannel;
import app.core.TaskScheduler;
import app.function.Callback;
import app.jobs.Job;
import app.jobs.JobEntry;
import app.jobs.JobOwner;
import app.jobs.JobState;
import app.profile.HandlerFactory;
import app.profile.ProfileWriteTask;
import services.ServiceHolder;
import app.util.ValueParser;

import io.appmetrica.analytics.impl.B0_2;
import io.appmetrica.analytics.impl.T_2;
import io.appmetrica.analytics.impl.u0;
import io.appmetrica.analytics.impl.xb;
import io.appmetrica.analytics.plugins.PluginErrorDetails;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public final class CallbackRunnable implements Runnable {
  public final int opcode;

  public final Object first;

  public final Object second;

  public CallbackRunnable(int opcode, Object first, Object second) {
    this.opcode = opcode;
    this.first = first;
    this.second = second;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0:  {
        Integer result = ((AppView) second).getTextureId();
        ((Callback) first).invoke(result);
        break; }
      case 1:  {
        // The handler is bound to the main looper, so the profile write runs on the main thread.
        Handler h = HandlerFactory.create(Looper.getMainLooper());
        // Math.max(1000, 1) is 1000, so the random part is 0 to 999 ms and the write runs between
        // 5000 and 5999 ms after this task.
        int delay = new Random().nextInt(Math.max(1000, 1));
        h.postDelayed(new ProfileWriteTask((Context) second, 0), delay + 5000);
        break; }
      case 2:  {
        B0_2.a((B0_2) first, (PluginErrorDetails) second); break; }
      case 3:  {
        u0.a((u0) first, (Context) second); break; }
      case 4:  {
        xb.a((xb) first, (T_2) second); break; }
      case 5:  {
        Job target = (Job) first;
        JobEntry nextEntry = (JobEntry) second;
        // The entry's action runs before the entry becomes current, and onChanged runs last, after
        // current has been updated.
        nextEntry.action.run();
        target.current = nextEntry;
        target.onChanged.run();
        break; }
      case 6:  {
        TaskScheduler scheduler = (TaskScheduler) first;
        Job job = (Job) second;
        // The set updates, the key removal and all dispatches run while holding the scheduler's
        // monitor.
        synchronized (scheduler) {
          HashSet set;
          // The copy is taken before this job is added, so it holds only the jobs completed
          // earlier. Each of those is dispatched again after this job.
          set = new HashSet((HashSet) scheduler.completed);
          ((HashSet) scheduler.pending).remove(job);
          ((HashSet) scheduler.completed).add(job);
          JobEntry entry = job.current;
          JobOwner reporter;
          // The key mapping is removed only when the current entry is missing, has no owner, or
          // its owner's state is not active. An active owner keeps its key in byKey.
          if (entry == null || (reporter = entry.owner) == null || !((JobState) reporter.state).isActive()) {
            JobEntry current = job.current;
            if ((current != null ? current.key() : null) != null) {
              HashMap byKey = (HashMap) scheduler.byKey;
              JobEntry latest = job.current;
              byKey.remove(latest != null ? latest.key() : null);
            }
          }
          scheduler.dispatch(job);
          for (Job other : (HashSet<Job>) set) {
            scheduler.dispatch(other);
          }  }
        break; }
      case 7:  {
        BasicMessageChannel sink = (BasicMessageChannel) ((ServiceHolder) first).sink;
        // While the holder has no sink nothing is sent, and the string is not parsed.
        if (sink != null) {
          sink.send(ValueParser.parse((String) second));
        }
        break; }
      case 8:  {
        Integer result = ((app.display2.AppView) second).getTextureId();
        ((Callback) first).invoke(result);
        break; }
      case 9:  {
        Integer result = ((app.garvemex.system.AppView) second).getTextureId();
        ((Callback) first).invoke(result);
        break; }
      default: {
        Integer result = ((app.display3.AppSurfaceView) second).getTextureId();
        ((Callback) first).invoke(result);
        break; }
    }
  }
}
