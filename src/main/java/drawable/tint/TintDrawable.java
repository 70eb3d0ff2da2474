/*
 * Gives the wrapped drawable the state's tint list and mode as its own tint, in place of the color
 * filter.
 */
package drawable.tint;

import android.content.res.Resources;

/**
 * From API 21: the wrapped drawable takes the state's tint list and mode as its own tint.
 */
public final class TintDrawable extends LegacyTintDrawable {
    public TintDrawable(TintState state, Resources res) {
        super(state, res);
    }

    @Override
    public boolean applyTint(int[] stateSet) {
        if (drawable == null) {
            return false;
        }
        drawable.setTintList(state.tintList);
        drawable.setTintMode(state.tintMode);
        // Always false, so onStateChange reports only the result of the wrapped drawable's own
        // setState.
        return false;
    }
}
