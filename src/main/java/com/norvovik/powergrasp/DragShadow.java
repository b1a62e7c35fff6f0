/*
 * Builds drag shadows that stack a bold text block over a copy of an icon. The icon comes either
 * from an image view's drawable or from a fixed drawable, and in the second case the text is built
 * from pluralized lines for the copy and protector counts. The constructor measures everything
 * once, and the metrics and drawing callbacks reuse those sizes.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;

/** Drag shadow showing a block of centered text above an icon. */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DragShadow extends View.DragShadowBuilder {

    private final StaticLayout textLayout;
    private final Drawable icon;
    private final int shadowWidth;
    private final int shadowHeight;
    private final int offsetY;

    public static DragShadow forView(ImageView v, String infoText) {
        return new DragShadow(v.getContext(), v.getDrawable(), infoText);
    }

    public static DragShadow forCounts(Context context, int copies, int protectors) {
        Drawable d = context.getResources().getDrawable(2130837697);
        StringBuilder s = new StringBuilder();
        appendQuantityLine(context, s, 2131623939, copies);
        appendQuantityLine(context, s, 2131623940, protectors);
        return new DragShadow(context, d, s.toString());
    }

    private static void appendQuantityLine(Context context, StringBuilder s,
            int pluralResId, int count) {
        // Zero or negative counts add no line, and lines are separated by newlines so the text
        // never starts with one; for example, copies 0 and protectors 2 give a single line.
        if (count > 0) {
            if (s.length() > 0) {
                s.append('\n');
            }
            s.append(context.getResources().getQuantityString(pluralResId, count, count));
        }
    }

    private DragShadow(Context context, Drawable iconDrawable, String infoText) {
        Resources res = context.getResources();
        float textSize = res.getDimension(2131361847);
        int textWidth = res.getDimensionPixelSize(2131361848);
        offsetY = res.getDimensionPixelOffset(2131361846);

        // The text color follows the theme's primary text color and falls back to black.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int textColor = a.getColor(0, Color.BLACK);
        a.recycle();

        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textLayout = new StaticLayout(infoText, textPaint, textWidth,
                Layout.Alignment.ALIGN_CENTER, 1f, 0, true);

        int iconWidth = context.getResources()
                .getDimensionPixelSize(2131361845);

        // The shadow is as wide as the wider of text and icon, and as tall as text, gap and icon
        // together; the icon is square, so its width serves as its height.
        shadowWidth = Math.max(textLayout.getWidth(), iconWidth);
        shadowHeight = textLayout.getHeight() + offsetY + iconWidth;

        // A new drawable from the constant state gets its own bounds, so setBounds does not move
        // the view's drawable.
        icon = iconDrawable.getConstantState().newDrawable();
        // Centers the icon horizontally: for example, shadow width 200 and icon width 48 give a
        // left edge of 76.
        int iconLeft = (shadowWidth - iconWidth) / 2;
        icon.setBounds(iconLeft, textLayout.getHeight() + offsetY,
                iconLeft + iconWidth, textLayout.getHeight() + offsetY + iconWidth);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
        shadowSize.x = shadowWidth;
        shadowSize.y = shadowHeight;
        touchPoint.x = shadowWidth / 2;
        // The touch point sits at the icon's center, so the icon stays under the finger while the
        // text floats above it.
        touchPoint.y = textLayout.getHeight() + offsetY + (icon.getBounds().height() / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        textLayout.draw(canvas);
        icon.draw(canvas);
    }
}
