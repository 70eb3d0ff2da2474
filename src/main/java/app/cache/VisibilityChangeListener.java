/*
 * Re-arms the delayed fullscreen whenever the system reports the status bar visible again.
 */
package app.cache;

import android.view.View;

public final class VisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {

    public final FullscreenActivity activity;

    public VisibilityChangeListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {

        // When the status bar comes back, schedule hiding it again.
        boolean statusbarShowing = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        // For example, a visibility of 0 has the FULLSCREEN bit clear, so a hide is scheduled;
        // values with the bit set do nothing.
        if (statusbarShowing) {
            activity.scheduleHide();
        }
    }
}
