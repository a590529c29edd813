/*
 * Timer task that, when it fires, posts an ActivityTask built with the number 11 and the tracker
 * onto the tracker context's main-thread handler.
 */
package app.installer;

import java.util.TimerTask;

import tasks.ActivityTask;

public final class DelayedRefreshTask extends TimerTask {
    public final MediaSessionTracker owner;

    public DelayedRefreshTask(MediaSessionTracker mediaSessionTracker) {
        super();
        owner = mediaSessionTracker;
    }

    public final void run() {
        owner.getContext().getMainThreadHandler().post(new ActivityTask(11, owner));
    }
}
