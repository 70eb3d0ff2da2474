/*
 * Checks how FullscreenActivity hides the status and navigation bars, using ConfigActivity as a
 * concrete subclass and advancing main-looper time by hand.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.solronor.ConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * The bars count as hidden only when both flags are set, and the asserts mask out every other
     * flag.
     */
    public static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Test
    public void barsHideAgainThreeSecondsAfterTheyShow() {
        FullscreenActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(HIDDEN, activity.decorView.getSystemUiVisibility() & HIDDEN);
        long now = SystemClock.uptimeMillis();
        // A touch on the decor view brings the bars back.
        activity.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0, activity.decorView.getSystemUiVisibility() & HIDDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, activity.decorView.getSystemUiVisibility() & HIDDEN);
        // The bars are hidden at 3100 ms but not at 2900 ms, so the hide is scheduled between
        // those two points after the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(HIDDEN, activity.decorView.getSystemUiVisibility() & HIDDEN);
    }

    @Test
    public void barsComingBackOnTheirOwnAreHiddenAgain() {
        FullscreenActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Clearing the flags and dispatching the change mimics the system showing the bars on its
        // own, which the activity is expected to undo.
        activity.decorView.setSystemUiVisibility(0);
        activity.decorView.dispatchSystemUiVisibilityChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HIDDEN, activity.decorView.getSystemUiVisibility() & HIDDEN);
    }
}
