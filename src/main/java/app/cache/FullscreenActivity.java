/*
 * Keeps an activity's window in fullscreen: onCreate hides the status and navigation bars and
 * installs a touch listener and a system-UI visibility listener, both of which call scheduleHide
 * when the bars may be showing. scheduleHide posts enterFullscreen on a handler after three
 * seconds and replaces any pending post, so repeated touches keep pushing the hide back. Failures
 * while changing flags are reported to ErrorReporter rather than thrown.
 */
package app.cache;

import util.ErrorReporter;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;

public class FullscreenActivity extends Activity {

    public View decorView;

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public final void enterFullscreen() {
        try {
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("Erro ao tentar entrar no modo de tela cheia: "));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());

        super.onCreate(savedInstanceState);

        // decorView must be set before enterFullscreen and the listeners run, since each of them
        // dereferences it.
        decorView = getWindow().getDecorView();

        try {

            enterFullscreen();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            decorView.setOnTouchListener(new FullscreenTouchListener(this));
            decorView.setOnSystemUiVisibilityChangeListener(new VisibilityChangeListener(this));

        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("Erro ao configurar o modo tela cheia: "));
        }
    }

    /**
     * Created during construction, before onCreate, with the constructing thread's looper;
     * scheduleHide and onDestroy post to and clear this same handler.
     */
    public final Handler handler = new Handler(Looper.myLooper());

    public Runnable hideRunnable = this::enterFullscreen;

    // Restarts the three-second delay before hideRunnable runs.
    public final void scheduleHide() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending hide so enterFullscreen does not run against a destroyed activity's
        // view.
        handler.removeCallbacks(hideRunnable);
    }
}
