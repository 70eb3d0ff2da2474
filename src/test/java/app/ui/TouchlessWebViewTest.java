/*
 * Checks that TouchlessWebView consumes neither touches nor clicks.
 */
package app.ui;

import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchlessWebViewTest {
    @Test
    public void touchesAndClicksAreLeftToTheParent() {
        TouchlessWebView view = new TouchlessWebView(RuntimeEnvironment.getApplication());
        long now = SystemClock.uptimeMillis();
        // False from onTouchEvent means the down event is not consumed, so dispatch goes on to the
        // parent.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // performClick also reports that no click was handled.
        assertFalse(view.performClick());
    }
}
