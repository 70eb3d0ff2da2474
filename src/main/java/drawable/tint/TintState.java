/*
 * Shared state for tinted drawables: it holds the wrapped drawable's constant state plus a tint
 * list and mode, and builds a version-specific drawable from them.
 */
package drawable.tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class TintState extends Drawable.ConstantState {

    public int changingConfigs;

    public Drawable.ConstantState constantState;

    public ColorStateList tintList = null;

    public PorterDuff.Mode tintMode = LegacyTintDrawable.DEFAULT_TINT_MODE;

    /**
     * Copies all four fields from state; with null, tintList stays null and tintMode keeps
     * LegacyTintDrawable's default.
     */
    public TintState(TintState state) {
        if (state != null) {
            changingConfigs = state.changingConfigs;
            constantState = state.constantState;
            tintList = state.tintList;
            tintMode = state.tintMode;
        }
    }

    @Override 
    public final Drawable newDrawable() {
        return newDrawable(null /* res */);
    }

    @Override 
    public final Drawable newDrawable(Resources res) {
        // Lollipop and later get TintDrawable and older versions get LegacyTintDrawable, both
        // built on this shared state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TintDrawable(this, res);
        }

        return new LegacyTintDrawable(this, res);
    }

    @Override 
    public final int getChangingConfigurations() {
        // Combines this state's own flags with those of the wrapped state, treating a missing
        // wrapped state as 0.
        return changingConfigs
                | (constantState != null ? constantState.getChangingConfigurations() : 0);
    }
}
