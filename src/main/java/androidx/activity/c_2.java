package androidx.activity;

import app.cache.FullscreenActivity;

/**
 * FullscreenActivity's hideRunnable: case 5 hides the bars again.
 */
public final class c_2 implements Runnable {
    public final FullscreenActivity activity;
    public final int kind;

    public c_2(FullscreenActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 5) {
            activity.enterFullscreen();
        }
    }
}
