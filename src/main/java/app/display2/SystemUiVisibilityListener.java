/*
 * Keeps a view in sticky immersive fullscreen by reapplying the full set of system-UI flags
 * whenever a visibility change clears the fullscreen flag.
 */
package app.display2;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public SystemUiVisibilityListener(View view) {
        this.view = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Go back to immersive fullscreen as soon as the fullscreen flag is cleared
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // In sticky immersive mode, bars revealed by a swipe hide again on their own.
            // Reapplying FULLSCREEN here also means the next callback will not trigger again until
            // the flag is cleared once more.
            this.view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
