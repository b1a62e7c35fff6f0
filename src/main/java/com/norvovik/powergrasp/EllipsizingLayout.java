/*
 * Builds a StaticLayout, and when it runs past maxLines, rebuilds it with all text from the start
 * of the last allowed line squeezed by TextUtils.ellipsize into one line's width.
 */
package com.norvovik.powergrasp;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Lays text out in at most maxLines lines, ellipsizing what is left for the last line.
 */
final class EllipsizingLayout {
    private EllipsizingLayout() {
    }

    static Layout create(CharSequence text, TextPaint paint, int width, Layout.Alignment alignment,
            float spacingMult, float spacingAdd, TextUtils.TruncateAt ellipsize, int maxLines) {
        StaticLayout layout = new StaticLayout(text, paint, width, alignment, spacingMult,
                spacingAdd, true);
        // Text that fits is returned after a single layout pass.
        if (layout.getLineCount() <= maxLines) {
            return layout;
        }
        int lastLineStart = layout.getLineStart(maxLines - 1);
        CharSequence lastLine = TextUtils.ellipsize(text.subSequence(lastLineStart, text.length()),
                paint, width, ellipsize);
        return new StaticLayout(TextUtils.concat(text.subSequence(0, lastLineStart), lastLine),
                paint, width, alignment, spacingMult, spacingAdd, true);
    }
}
