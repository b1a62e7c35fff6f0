/*
 * Draws one string centered in a reduced form of a text view. The constructor reads appearance
 * defaults first and then the view's own attributes, which override them. Setters funnel into
 * invalidateLayout, which drops the cached layout and requests a new measure. onMeasure rebuilds
 * or widens the layout for the chosen width, and onDraw centers it vertically inside padding that
 * grows when the text exceeds maxLines. The checked flag adds a drawable state that selects the
 * text color.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

/**
 * Checkable view that draws centered text, ellipsizing it with {@link EllipsizingLayout}
 * when an ellipsize mode is set and falling back to a {@link StaticLayout} otherwise.
 */
public final class EllipsizingTextView extends View implements Checkable {

    private static final int[] CHECKED_STATE_SET = new int[] {
            android.R.attr.state_checked
    };

    /**
     * Maps the integer ellipsize attribute to a truncation mode; values not in the table, such as
     * the default -1, give null and therefore no ellipsizing.
     */
    private static final SparseArray ellipsizeModes;

    static{
        ellipsizeModes = new SparseArray<TextUtils.TruncateAt>();
        ellipsizeModes.put(1, TextUtils.TruncateAt.START);
        ellipsizeModes.put(2, TextUtils.TruncateAt.MIDDLE);
        ellipsizeModes.put(3, TextUtils.TruncateAt.END);
        ellipsizeModes.put(4, TextUtils.TruncateAt.MARQUEE);
    }

    private final TextPaint paint;
    private ColorStateList textColor;
    private int currentTextColor;

    private String text;
    /**
     * Lines beyond this limit may still be laid out, but measuring and drawing show only the first
     * maxLines lines.
     */
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Null means the layout must be rebuilt; it is created lazily in onMeasure or onDraw.
     */
    private Layout layout;
    private TextUtils.TruncateAt ellipsize;
    private boolean checked;

    private float spacingMult = 1f;
    private float spacingAdd = 0f;

    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.EllipsizingTextView, defStyle, 0);

        // When index 0 names a style, its text color, size, style and typeface become defaults
        // that the attributes read in the loop below can override.
        int ap = a.getResourceId(0, -1);

        ColorStateList colorStateList = null;
        // The default size is 15 raw pixels, passed straight to the paint.
        int textSize = 15;
        int typefaceIndex = -1;
        int styleIndex = -1;

        if (ap != -1) {
            TypedArray appearance = context.obtainStyledAttributes(ap,
                    new int[] {
                            android.R.attr.textColor,
                            android.R.attr.textSize,
                            android.R.attr.textStyle,
                            android.R.attr.typeface
                    });

            colorStateList = appearance.getColorStateList(0);
            textSize = appearance.getDimensionPixelSize(1, textSize);
            styleIndex = appearance.getInt(2, styleIndex);
            typefaceIndex = appearance.getInt(3, typefaceIndex);

            appearance.recycle();
        }

        int n = a.getIndexCount();
        int ellipsize = -1;
        CharSequence text = null;
        // Only attributes that are actually set are visited, so unset ones keep the appearance or
        // default values.
        for (int i = 0; i < n; i++) {

            int attr = a.getIndex(i);

            switch (attr) {
                case 6:
                    text = a.getText(attr);
                    break;
                case 4:
                    colorStateList = a.getColorStateList(attr);
                    break;
                case 1:
                    textSize = a.getDimensionPixelSize(attr, textSize);
                    break;
                case 7:
                    // The layout is still null during construction, so this setter's
                    // invalidateLayout has nothing to drop.
                    setMaxLines(a.getInt(attr, Integer.MAX_VALUE));
                    break;
                case 5:
                    ellipsize = a.getInt(attr, ellipsize);
                    break;
                case 10:
                    spacingMult = a.getFloat(attr, spacingMult);
                    break;
                case 9:
                    spacingAdd = a.getDimensionPixelSize(attr, (int) spacingAdd);
                    break;
                case 2:
                    typefaceIndex = a.getInt(attr, typefaceIndex);
                    break;
                case 3:
                    styleIndex = a.getInt(attr, styleIndex);
                    break;
            }
        }
        a.recycle();

        // Black is used when neither the appearance nor the attributes give a color.
        setTextColor(colorStateList == null ? ColorStateList.valueOf(Color.BLACK) : colorStateList);
        setRawTextSize(textSize);
        applyFontFamily(typefaceIndex, styleIndex);

        // A missing text attribute ends up as the empty string through setText.
        setText(text != null ? text.toString() : null);

        setEllipsize((TextUtils.TruncateAt) ellipsizeModes.get(ellipsize));
    }

    public void setTextColor(ColorStateList colors) {
        if (colors == null) {
            throw new NullPointerException();
        }
        textColor = colors;
        updateTextColor();
    }

    private void setRawTextSize(float size) {
        if (size != paint.getTextSize()) {
            paint.setTextSize(size);
            invalidateLayout();
        }
    }

    private void applyFontFamily(int typefaceIndex, int styleIndex) {
        Typeface typeface = null;
        switch (typefaceIndex) {
            case 1:
                typeface = Typeface.SANS_SERIF;
                break;
            case 2:
                typeface = Typeface.SERIF;
                break;
            case 3:
                typeface = Typeface.MONOSPACE;
                break;
        }

        setTypefaceStyle(typeface, styleIndex);
    }

    public void setTypefaceStyle(Typeface tf, int style) {
        // For a positive style the typeface is derived for that style, and any bold or italic it
        // lacks is faked on the paint; for example, BOLD_ITALIC on a font that only provides bold
        // leaves need as ITALIC and sets a -0.25 skew.
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            setTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            paint.setFakeBoldText((need & Typeface.BOLD) != 0);
            paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            // Style 0 or the -1 default clears any faked bold or skew and uses the typeface as
            // given, which may be null for the default.
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0);
            setTypeface(tf);
        }
    }

    public void setTypeface(Typeface typeface) {
        if (paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
            invalidateLayout();
        }
    }

    public void setText(String text) {
        // Null is stored as the empty string, so layout and measuring code never see null text.
        this.text = text != null ? text : "";
        relayout();
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        ellipsize = where;
        invalidateLayout();
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        invalidateLayout();
    }

    /**
     * Picks the color for the current drawable state, such as checked, using 0 when nothing
     * matches; it redraws only when the color actually changes.
     */
    private void updateTextColor() {
        int color = textColor.getColorForState(getDrawableState(), 0);

        if (color != currentTextColor) {
            currentTextColor = color;
            invalidate();
        }
    }

    /**
     * After a text change, rebuilds the layout at its current width when possible; without a
     * layout nothing happens, because the next measure or draw builds one. A wrap-content width or
     * no usable width forces a full re-measure. A fixed height only needs a redraw, while a wrap
     * or match height needs a new layout pass only if the text height changed.
     */
    private void relayout() {
        if (layout != null) {
            final ViewGroup.LayoutParams params = getLayoutParams();
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT || width <= 0) {
                invalidateLayout();
            } else {
                final int oldHeight = layout.getHeight();

                makeLayout(layout.getWidth());

                if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT &&
                        params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    invalidate();
                } else {
                    if (layout.getHeight() == oldHeight) {
                        invalidate();
                    } else {
                        requestLayoutAndInvalidate();
                    }
                }
            }
        }
    }

    private void makeLayoutFromWidth() {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        makeLayout(width);
    }

    /**
     * Negative widths, for example from padding wider than the view, are clamped to 0. An
     * ellipsize mode selects EllipsizingLayout, which receives maxLines; StaticLayout does not, so
     * there the limit depends on height measurement and clipping.
     */
    private void makeLayout(int width) {
        width = Math.max(width, 0);

        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;

        if (ellipsize != null) {
            layout = EllipsizingLayout.create(text,
                    paint, width, alignment, spacingMult, spacingAdd, ellipsize,
                    maxLines);
        } else {
            layout = new StaticLayout(text,
                    paint, width, alignment, spacingMult, spacingAdd, true);
        }
    }

    /**
     * Does nothing while no layout exists, which covers every setter call made by the constructor.
     */
    private void invalidateLayout() {
        if (layout != null) {
            layout = null;
            requestLayoutAndInvalidate();
        }
    }

    private void requestLayoutAndInvalidate() {
        requestLayout();
        invalidate();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which mergeDrawableStates writes into.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (textColor != null && textColor.isStateful()) {
            updateTextColor();
        }
    }

    /*
     * Measures the text, widening the existing layout when the wider line widths are
     * already known and rebuilding it otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean widthSuggested = false;
        int suggestedWidth = -1;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // An exact width is used as given. Otherwise the text's natural width plus padding is
        // used, at least the suggested minimum and capped under AT_MOST. When a non-ellipsized
        // layout exists and all its breaks are explicit newlines, its widest line supplies that
        // width without measuring the text again.
        if (widthMode == MeasureSpec.EXACTLY) {
            widthSuggested = false;
            width = widthSize;
        } else {
            if (layout != null && ellipsize == null) {
                suggestedWidth = getDesiredWidth();
            }
            if (suggestedWidth >= 0) {
                widthSuggested = true;
            } else {
                suggestedWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
            }

            width = suggestedWidth + getPaddingLeft() + getPaddingRight();

            width = Math.max(width, getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(widthSize, width);
            }
        }

        int want = width - getPaddingLeft() - getPaddingRight();
        if (layout == null) {
            makeLayout(want);
        } else {
            // The layout is kept when both its width and its ellipsized width already equal the
            // target. Widening in place is used only for a non-ellipsized layout whose breaks are
            // all newlines and whose natural width fits, because then no line wraps differently.
            if (layout.getWidth() != want || layout.getEllipsizedWidth() != want) {
                if (ellipsize == null &&
                        want > layout.getWidth() &&
                        widthSuggested &&
                        suggestedWidth >= 0 &&
                        suggestedWidth <= want) {
                    layout.increaseWidthTo(want);
                } else {
                    makeLayout(want);
                }
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // Non-exact heights come from the layout, limited to maxLines lines, and are capped
            // under AT_MOST.
            height = getDesiredHeight();

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(heightSize, height);
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A layout discarded after measuring is rebuilt here from the current width.
        if (layout == null) {
            makeLayoutFromWidth();
        }

        paint.setColor(currentTextColor);
        paint.drawableState = getDrawableState();

        canvas.save();

        int extendedPaddingTop = getExtendedPaddingTop();
        int extendedPaddingBottom = getExtendedPaddingBottom();

        // When there are more lines than maxLines, the extended paddings shrink the clip to
        // exactly those lines; getVerticalOffset then centers the layout in the space that
        // remains.
        canvas.clipRect((float) getPaddingLeft(), (float) extendedPaddingTop,
                (float) (getRight() - getLeft() - getPaddingRight()),
                (float) (getBottom() - getTop() - extendedPaddingBottom));
        int vertOffset = getVerticalOffset();

        canvas.translate(getPaddingLeft(), extendedPaddingTop + vertOffset);
        layout.draw(canvas);
        canvas.restore();
    }

    public int getExtendedPaddingTop() {
        int padding;
        // With more lines than maxLines, the first maxLines lines are centered. For example, a
        // 100px content area whose first maxLines lines end at 60px gets 20px extra here, and the
        // bottom method adds the same 20px, leaving a 60px window.
        if (layout.getLineCount() <= maxLines) {
            padding = getPaddingTop();
        } else {
            int topPadding = getPaddingTop();
            int bottomPadding = getPaddingBottom();
            int containerHeight = getHeight() - topPadding - bottomPadding;
            int descent = layout.getLineTop(maxLines);

            if (descent < containerHeight) {
                padding = topPadding + (containerHeight - descent) / 2;
            } else {
                padding = topPadding;
            }
        }

        return padding;
    }

    public int getExtendedPaddingBottom() {
        int padding;
        if (layout.getLineCount() <= maxLines) {
            padding = getPaddingBottom();
        } else {
            int topPadding = getPaddingTop();
            int bottomPadding = getPaddingBottom();
            int containerHeight = getHeight() - topPadding - bottomPadding;
            int descent = layout.getLineTop(maxLines);

            if (descent < containerHeight) {
                padding = bottomPadding + (containerHeight - descent) / 2;
            } else {
                padding = bottomPadding;
            }
        }

        return padding;
    }

    /**
     * Centers a layout that is shorter than the space between the extended paddings; a taller
     * layout starts at the top. For example, a space of 100 and a layout of 40 give an offset of
     * 30.
     */
    private int getVerticalOffset() {
        int height = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int layoutHeight = layout.getHeight();
        int offset;

        if (layoutHeight < height) {
            offset = (height - layoutHeight) / 2;
        } else {
            offset = 0;
        }

        return offset;
    }

    /**
     * Returns 0 with no layout, and -1 when any line but the last ends without a newline, meaning
     * wrapping chose that break and the widths cannot be reused. Otherwise it returns the widest
     * line, rounded up, as the text's natural width.
     */
    private int getDesiredWidth() {
        int result = 0;
        if (layout != null) {
            int n = layout.getLineCount();
            boolean noBreaks = true;
            for (int i = 0; i < n - 1; i++) {
                if (text.charAt(layout.getLineEnd(i) - 1) != '\n') {
                    noBreaks = false;
                    break;
                }
            }
            if (noBreaks) {
                float max = 0;
                for (int i = 0; i < n; i++) {
                    max = Math.max(max, layout.getLineWidth(i));
                }

                result = (int) Math.ceil(max);
            } else {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Adds the height of all lines, or of only the first maxLines when there are more, to the view
     * padding and the layout's own top and bottom padding, and never returns less than the
     * suggested minimum.
     */
    private int getDesiredHeight() {
        int desiredHeight = 0;
        if (layout == null) {
            desiredHeight = 0;
        } else {
            int linecount = layout.getLineCount();
            int padding = getPaddingTop() + getPaddingBottom();
            padding += layout.getTopPadding();
            padding += layout.getBottomPadding();
            desiredHeight = layout.getLineTop(linecount) + padding;
            if (linecount > maxLines) {
                desiredHeight = layout.getLineTop(maxLines) + padding;
            }
            desiredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
        }
        return desiredHeight;
    }

    /*
     * Checkable
     */

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state, which can switch the text color through
        // drawableStateChanged.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
