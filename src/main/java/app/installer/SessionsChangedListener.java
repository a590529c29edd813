/*
 * Listener for changes to active media sessions. It passes each new controller list, together with
 * the tracker's current target package, to the tracker's selectController.
 */
package app.installer;

import android.media.session.MediaSessionManager;

import java.util.List;

public final class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final MediaSessionTracker owner;

    public SessionsChangedListener(MediaSessionTracker mediaSessionTracker) {
        owner = mediaSessionTracker;
    }

    public final void onActiveSessionsChanged(List controllers) {
        owner.selectController(owner.targetPackage, controllers);
    }
}
