package app.display2;

import android.view.View;

/**
 * Keeps the view's system UI flags pinned. Only clearing the fullscreen bit triggers a reset.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View view;

    public SystemUiVisibilityListener(View view2) {
        this.view = view2;
    }

    @Override
    public final void onSystemUiVisibilityChange(int i) {
        // Go back to immersive fullscreen as soon as the fullscreen flag is cleared
        if ((i & 4) == 0) {
            this.view.setSystemUiVisibility(5894);
        }
    }
}
