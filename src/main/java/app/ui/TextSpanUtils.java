package app.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;

import com.google.android.exoplayer2.text.Cue;

/**
 * Utilitários para manipulação de spans em textos.
 */
public final class TextSpanUtils {

    /**
     * Removes every AbsoluteSizeSpan and RelativeSizeSpan from the builder's text and clears its text size
     * and size type to their sentinels. Other spans stay.
     */
    public static void removeSizeSpans(Cue.Builder builder) {
        builder.setTextSize(Cue.DIMEN_UNSET, Cue.TYPE_UNSET);

        Object obj = builder.getText();
        if (obj instanceof Spanned) {
            if (!(obj instanceof Spannable)) {
                // Spans cannot be removed from a Spanned that is not Spannable, so it is first
                // replaced by a SpannableString copy.
                builder.setText(SpannableString.valueOf((CharSequence) obj));
            }
            obj = builder.getText();
            Spannable spannable = (Spannable) obj;
            for (Object span : spannable.getSpans(0, spannable.length(), Object.class)) {
                boolean isSizeSpan = (span instanceof AbsoluteSizeSpan) || (span instanceof RelativeSizeSpan);
                if (isSizeSpan) {
                    spannable.removeSpan(span);
                }
            }
        }
    }

    /**
     * Resolve o tamanho conforme o tipo: 0 e 1 multiplicam pela dimensão correspondente,
     * 2 devolve o próprio valor.
     */
    public static float applyScale(int dimension, float layoutSize, int width, int height) {
        // Cue.DIMEN_UNSET marks an unset size and is passed through unchanged.
        if (layoutSize == Cue.DIMEN_UNSET) {
            return Cue.DIMEN_UNSET;
        }

        if (dimension == 0) {
            // Example: dimension 0, layoutSize 0.05, height 1080 gives 54.
            return layoutSize * height;
        } else if (dimension == 1) {
            return layoutSize * width;
        } else if (dimension == 2) {
            return layoutSize;
        } else {
            return Cue.DIMEN_UNSET;
        }
    }
}
