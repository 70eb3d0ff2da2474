/*
 * Checks two parts of TextSpanUtils on ExoPlayer cues: stripping size spans together with the
 * cue's own text size, and scaling a text size by its size type.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.google.android.exoplayer2.text.Cue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSpanUtilsTest {
    @Test
    public void removeSizeSpansClearsTheSizeAndOnlyTheSizeSpans() {
        SpannableStringBuilder text = new SpannableStringBuilder("legenda");
        text.setSpan(new AbsoluteSizeSpan(20), 0, 3, 0);
        text.setSpan(new RelativeSizeSpan(2f), 3, 5, 0);
        // There are two size spans and one style span, so exactly one span should survive.
        text.setSpan(new StyleSpan(1), 0, 7, 0);
        Cue.Builder builder = new Cue.Builder().setText(new SpannedString(text)).setTextSize(0.1f, Cue.TEXT_SIZE_TYPE_FRACTIONAL);
        TextSpanUtils.removeSizeSpans(builder);
        // The cue's own size and size type are reset to unset as well.
        assertEquals(Cue.DIMEN_UNSET, builder.getTextSize(), 0f);
        assertEquals(Cue.TYPE_UNSET, builder.getTextSizeType());
        Spanned result = (Spanned) builder.getText();
        assertEquals(1, result.getSpans(0, result.length(), Object.class).length);
        assertEquals(1, result.getSpans(0, result.length(), StyleSpan.class).length);
    }

    @Test
    public void applyScaleFollowsTheDimension() {
        // Type 0 scales by the height, 0.05 × 1080 = 54. Type 1 scales by the width, 0.05 × 1920 =
        // 96.
        assertEquals(54f, TextSpanUtils.applyScale(0, 0.05f, 1920, 1080), 0.001f);
        assertEquals(96f, TextSpanUtils.applyScale(1, 0.05f, 1920, 1080), 0.001f);
        // Type 2 passes 12 through unchanged, while an unknown type or an unset size gives
        // DIMEN_UNSET.
        assertEquals(12f, TextSpanUtils.applyScale(2, 12f, 1920, 1080), 0f);
        assertEquals(Cue.DIMEN_UNSET, TextSpanUtils.applyScale(3, 12f, 1920, 1080), 0f);
        assertEquals(Cue.DIMEN_UNSET, TextSpanUtils.applyScale(0, Cue.DIMEN_UNSET, 1920, 1080), 0f);
    }
}
