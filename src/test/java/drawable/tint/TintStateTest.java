/*
 * Checks TintState, the constant state behind the tint drawables. newDrawable must wrap the held
 * constant state in a TintDrawable drawn with the tint, and changing configurations must merge its
 * own flags with the wrapped state's. drawnColour draws into a 4 by 4 bitmap and reads an inner
 * pixel, which needs NATIVE graphics mode.
 */
package drawable.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TintStateTest {
    public static int drawnColour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void newDrawablesDrawTheWrappedDrawableWithTheTint() {
        TintState state = new TintState(null);
        // A white drawable given a plain red tint list is expected to draw red.
        state.constantState = new ColorDrawable(Color.WHITE).getConstantState();
        state.tintList = ColorStateList.valueOf(Color.RED);
        Drawable drawable = state.newDrawable();
        assertTrue(drawable instanceof TintDrawable);
        assertEquals(Color.RED, drawnColour(drawable));
        // A LegacyTintDrawable built on a copy of the state draws the same red.
        assertEquals(Color.RED, drawnColour(new LegacyTintDrawable(new TintState(state), null)));
    }

    @Test
    public void changingConfigurationsMergeTheWrappedOnes() {
        TintState state = new TintState(null);
        state.changingConfigs = 0x1;
        assertEquals(0x1, state.getChangingConfigurations());
        state.constantState = new Drawable.ConstantState() {
            @Override
            public Drawable newDrawable() {
                return new ColorDrawable();
            }

            @Override
            public int getChangingConfigurations() {
                return 0x4;
            }
        };
        // The state's 0x1 and the wrapped state's 0x4 combine to 0x5, a bitwise or. Before a
        // wrapped state is set, only 0x1 counts.
        assertEquals(0x5, state.getChangingConfigurations());
    }
}
