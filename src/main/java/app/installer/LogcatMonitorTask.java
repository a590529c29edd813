/*
 * Runnable that reads a process's standard output line by line and passes each line to
 * lineCallback until the stream ends. In throttled mode it sleeps 200 ms before passing on a line
 * that arrives after more than a second without one. An IOException or interrupt is reported to
 * lineCallback as a text line. After a normal end or either of these, the command is logged and
 * finishCallback is called once.
 */
package app.installer;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.function.Callback;
import app.function.NullaryFunction;

public final class LogcatMonitorTask implements Runnable {
  public final Process process;
  public final boolean throttled;
  public final Callback lineCallback;
  public final String command;
  public final NullaryFunction finishCallback;

  public LogcatMonitorTask(Process process, boolean throttled, Callback lineCallback, String command, NullaryFunction finishCallback) {
    this.process = process;
    this.throttled = throttled;
    this.lineCallback = lineCallback;
    this.command = command;
    this.finishCallback = finishCallback;
  }

  public final void run() {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      if (throttled) {
        long lastRead = SystemClock.elapsedRealtime();

        String line;
        while ((line = reader.readLine()) != null) {
          // pause briefly when more than a second has passed since the previous line
          if (SystemClock.elapsedRealtime() - lastRead > 1000L) {
            Thread.sleep(200L);
          }

          lineCallback.invoke(line);
          // Taken after the callback returns, so the measured gap leaves out the callback's own
          // running time.
          lastRead = SystemClock.elapsedRealtime();
        }
      } else {
        String line;
        while ((line = reader.readLine()) != null) {
          lineCallback.invoke(line);
        }
      }

    } catch (IOException e) {
      lineCallback.invoke("EXCEPTION" + e);
    } catch (InterruptedException e) {
      lineCallback.invoke("logcatMonitor interrupted");
    }
    Log.d("LogcatMonitor", "finish command: " + command);
    finishCallback.invoke();
  }

}
