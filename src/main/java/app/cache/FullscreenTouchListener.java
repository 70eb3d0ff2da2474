/*
 * Shows the system bars when the activity's view is touched, then starts the delayed re-hide
 * through scheduleHide.
 */
package app.cache;

import util.ErrorReporter;

import android.view.MotionEvent;
import android.view.View;

public final class FullscreenTouchListener implements View.OnTouchListener {

    public final FullscreenActivity activity;

    public FullscreenTouchListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        try {
            // Leaving out the FULLSCREEN and HIDE_NAVIGATION flags reveals the bars, while the
            // LAYOUT flags keep content laid out behind them so it does not shift.
            activity.decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("Erro ao tentar sair do modo de tela cheia: "));
        }
        activity.scheduleHide();
        // Returning true consumes the touch event.
        return true;
    }
}
