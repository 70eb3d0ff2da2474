package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView que repassa os toques ao WebView, mas sempre informa que não os tratou.
 */
public final class TouchlessWebView extends WebView {

    public TouchlessWebView(Context context) {
        super(context, null);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // The WebView still processes the touch. Returning false lets the event continue to the
        // parent views.
        super.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return false;
    }
}
