/*
 * Wraps a drawable made from a shared TintState and forwards drawing, bounds, alpha, state and
 * sizes to it. Tinting goes through a PorterDuff color filter that is rebuilt whenever the state
 * changes. The constructor tints once with the current state, and onStateChange passes the new
 * state to the wrapped drawable before updating the filter. With no constant state in the
 * TintState, every method falls back to an empty result.
 */
package drawable.tint;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the state's wrapped drawable tinted with the state's tint list and mode, through a color
 * filter that follows the drawable state (releases before API 21 have no drawable tint).
 */
public class LegacyTintDrawable extends Drawable {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    public final TintState state;
    public final Drawable drawable;

    public LegacyTintDrawable(TintState state, Resources res) {
        this.state = state;
        if (state.constantState == null) {
            drawable = null;
        } else {
            // Each wrapper gets its own drawable from the shared constant state, resource-aware
            // when resources are given.
            drawable = res == null ? state.constantState.newDrawable() : state.constantState.newDrawable(res);
        }
        applyTint(getState());
    }

    /**
     * Returns whether the tint changed.
     */
    public boolean applyTint(int[] stateSet) {
        if (drawable == null || state.tintList == null) {
            return false;
        }
        // A state set that matches no entry of the tint list gets the list's default color.
        int color = state.tintList.getColorForState(stateSet, state.tintList.getDefaultColor());
        // The new filter replaces any filter set through setColorFilter, and a later
        // setColorFilter call replaces the tint in turn.
        drawable.setColorFilter(new PorterDuffColorFilter(color, state.tintMode));
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = drawable != null && drawable.setState(stateSet);
        // applyTint runs even when setState reported no change, and a change from either one makes
        // the result true.
        return applyTint(stateSet) || changed;
    }

    @Override
    public boolean isStateful() {
        return (state.tintList != null && state.tintList.isStateful()) || (drawable != null && drawable.isStateful());
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // An empty wrapper reports TRANSPARENT, and the -1 sizes below mean it has no intrinsic
        // size.
        return drawable != null ? drawable.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }
}
