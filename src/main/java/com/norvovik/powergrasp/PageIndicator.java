/*
 * Draws one rounded rectangle per page of a ViewPager's adapter, laid out along a horizontal or
 * vertical axis, and fades the selected colour from the current page onto the next one as the
 * pager scrolls. setViewPager makes this view the pager's page-change listener. onPageScrolled
 * then updates currentPage and pageOffset and redraws, and all three callbacks are passed on to an
 * optional listener. Touches go through a GestureDetector whose listener turns a tap position into
 * a page index and asks the pager to switch. onMeasure sizes the long axis from the page count and
 * the short axis from a fixed minimum.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Displays the number of pages in a ViewPager and which page it is currently on.
 * Tapping a page jumps to it.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Selects the axis the pages are laid out along; the constructor converts the int read from
     * piOrientation with fromValue, and the default 0 gives HORIZONTAL.
     */
    public static enum Orientation {
        HORIZONTAL(0),
        VERTICAL(1);

        /**
         * Linear search over the constants; a value that no constant carries returns null.
         */
        public static Orientation fromValue(int value) {
            for (Orientation e : values())
                if (e.value == value) return e;

            return null;
        }

        private final int value;

        Orientation(int value) {
            this.value = value;
        }
    }

    /**
     * Each page is drawn in three layers: pagePaint fills it, selectedPaint overlays the current
     * and next page with an alpha that changes each frame, and strokePaint outlines it.
     */
    private final Paint pagePaint, strokePaint, selectedPaint;
    /**
     * Passed to drawRoundRect as the x and y corner radii, swapped between orientations so that
     * radiusLong always applies along the layout axis. Spacing is the gap between neighbouring
     * pages, in pixels.
     */
    private float radiusLong, radiusShort, spacing;

    private Orientation orientation;

    /**
     * Wrap-content sizes in pixels: minimumSize is the thickness (3dp) and perPageSize is the
     * length given to each page (10dp).
     */
    private final float minimumSize, perPageSize;

    private ViewPager viewPager;

    /**
     * Receives every page-change callback after this view has handled it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * currentPage is the page at the start of the visible scroll region; pageOffset is the 0..1
     * fraction scrolled toward currentPage + 1.
     */
    private int currentPage;
    private float pageOffset = 0f;

    // reused in onDraw(Canvas)
    private final RectF itemBounds = new RectF(), insetBounds = new RectF();

    /**
     * Fed every touch event by onTouchEvent.
     */
    private final GestureDetector gestureDetector;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        // Uses the theme attribute powerGraspPageIndicatorStyle as the default style, so a theme
        // can style every indicator.
        this(context, attrs, R.attr.powerGraspPageIndicatorStyle);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the XML attributes first, then from the default style; the array is
        // recycled once all values are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyle, 0);

        // Converts dp defaults to pixels; at density 2 the default stroke is 2px and the default
        // spacing is 6px.
        float density = getResources().getDisplayMetrics().density;

        orientation = Orientation.fromValue(a.getInt(R.styleable.PageIndicator_piOrientation, 0));

        pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(
                R.styleable.PageIndicator_piPageColor, Color.BLACK));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(
                R.styleable.PageIndicator_piStrokeColor, Color.WHITE));
        strokePaint.setStrokeWidth(a.getDimension(
                R.styleable.PageIndicator_piStrokeWidth, 1f * density));

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(a.getColor(
                R.styleable.PageIndicator_piColor, Color.WHITE));

        // Both radii default to 0, which gives square corners.
        radiusShort = a.getDimension(R.styleable.PageIndicator_piRadiusShort, 0);
        radiusLong = a.getDimension(R.styleable.PageIndicator_piRadiusLong, 0);

        spacing = a.getDimension(R.styleable.PageIndicator_piSpacing, 3f * density);

        a.recycle();

        minimumSize = 3f * density;
        perPageSize = 10f * density;

        gestureDetector = new GestureDetector(context, new GestureListener(this));
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);

        invalidate();
    }

    public int getColor() {
        // The alpha byte is forced to opaque because onDraw overwrites selectedPaint's alpha on
        // every frame; 0x80FF0000 is returned as 0xFFFF0000.
        return selectedPaint.getColor() | 0xFF000000;
    }

    public void setColor(int selectedColor) {
        selectedPaint.setColor(selectedColor);

        invalidate();
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;

        // Orientation decides which measure spec controls the length, so a new layout pass is
        // requested instead of a plain redraw.
        requestLayout();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);

        invalidate();
    }

    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;

        invalidate();
    }

    public float getRadiusLong() {
        return radiusLong;
    }

    public void setRadiusLong(float radiusLong) {
        this.radiusLong = radiusLong;

        invalidate();
    }

    public float getRadiusShort() {
        return radiusShort;
    }

    public void setRadiusShort(float radiusShort) {
        this.radiusShort = radiusShort;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setViewPager has been called.
        if (viewPager == null) return;

        int size = viewPager.getAdapter().getCount();

        // An empty adapter draws nothing.
        if (size == 0) return;

        // clamp the current page if it is out of bounds
        if (currentPage >= size) {
            // If the adapter has shrunk below currentPage, the pager is moved to the last page and
            // this frame is skipped; setCurrentItem invalidates, so the next pass draws. For
            // example, size 3 with currentPage 5 calls setCurrentItem(2).
            setCurrentItem(size - 1);
            return;
        }

        // start and end receive the view's extent along and across the layout axis, and the
        // paddings are mapped the same way, so the geometry below does not depend on orientation.
        int start, end, paddingStart, paddingEnd, paddingCross1, paddingCross2;
        switch (orientation) {
            case HORIZONTAL:
                start = getWidth();
                end = getHeight();
                paddingStart = getPaddingLeft();
                paddingEnd = getPaddingRight();
                paddingCross1 = getPaddingTop();
                paddingCross2 = getPaddingBottom();
                break;
            case VERTICAL:
                start = getHeight();
                end = getWidth();
                paddingStart = getPaddingTop();
                paddingEnd = getPaddingBottom();
                paddingCross1 = getPaddingLeft();
                paddingCross2 = getPaddingRight();
                break;
            default:
                throw new AssertionError("Unknown orientation: " + orientation);
        }
        // Whatever is left after padding and the size − 1 gaps is split equally between pages. For
        // example, width 100, padding 5 and 5, 4 pages and spacing 6 give 100 − 10 − 18 = 72, so
        // pageSize is 18.
        float windowSize = start - paddingStart - paddingEnd - (size - 1) * spacing;

        float halfStroke = strokePaint.getStrokeWidth() / 2f;
        float pageSize = windowSize / size;
        // Each page fills the whole cross-axis extent inside the padding.
        float perpendicularSize = end - paddingCross1 - paddingCross2;

        float roundedRadiusStart, roundedRadiusEnd;
        switch (orientation) {
            case HORIZONTAL:
                itemBounds.top = paddingCross1;
                itemBounds.bottom = paddingCross1 + perpendicularSize;
                itemBounds.left = paddingStart;
                itemBounds.right = paddingStart + pageSize;

                roundedRadiusStart = radiusLong;
                roundedRadiusEnd = radiusShort;
                break;
            case VERTICAL:
                itemBounds.left = paddingCross1;
                itemBounds.right = paddingCross1 + perpendicularSize;
                itemBounds.top = paddingStart;
                itemBounds.bottom = paddingStart + pageSize;

                roundedRadiusStart = radiusShort;
                roundedRadiusEnd = radiusLong;
                break;
            default:
                throw new AssertionError("Unknown orientation: " + orientation);
        }

        // The stroke is centred on its path, so the outline rectangle is shrunk by half the stroke
        // width to keep the stroke inside itemBounds. The radii shrink by the same amount so the
        // outline stays concentric with the fill.
        insetBounds.set(itemBounds);
        insetBounds.top += halfStroke;
        insetBounds.bottom -= halfStroke;
        insetBounds.left += halfStroke;
        insetBounds.right -= halfStroke;

        float roundedRadiusStartInset = roundedRadiusStart - halfStroke;
        float roundedRadiusEndInset = roundedRadiusEnd - halfStroke;

        // For each page: draw the fill, the selected overlay if this is the current or next page,
        // then the outline, then move the bounds along the axis.
        for (int i = 0; i < size; ++i) {
            // draw the page circle (filled)
            canvas.drawRoundRect(
                    itemBounds, roundedRadiusStart, roundedRadiusEnd, pagePaint);

            // The selected colour crossfades between the two pages. At pageOffset 0.25 the current
            // page gets alpha 191 and the next gets 63, because toAlpha truncates.
            if (i == currentPage) {
                selectedPaint.setAlpha(toAlpha(255f * (1f - pageOffset)));

                canvas.drawRoundRect(
                        itemBounds, roundedRadiusStart, roundedRadiusEnd, selectedPaint);
            } else if (i == currentPage + 1) {
                selectedPaint.setAlpha(toAlpha(255f * pageOffset));

                canvas.drawRoundRect(
                        itemBounds, roundedRadiusStart, roundedRadiusEnd, selectedPaint);
            }

            // draw the page stroke (only stroke)
            canvas.drawRoundRect(insetBounds, roundedRadiusStartInset, roundedRadiusEndInset, strokePaint);

            // Only the axis-direction edges move; the cross-axis insets set before the loop stay
            // valid.
            float offset = pageSize + spacing;
            switch (orientation) {
                case HORIZONTAL:
                    itemBounds.left += offset;
                    itemBounds.right += offset;
                    insetBounds.left = itemBounds.left + halfStroke;
                    insetBounds.right = itemBounds.right - halfStroke;
                    break;
                case VERTICAL:
                    itemBounds.top += offset;
                    itemBounds.bottom += offset;
                    insetBounds.top = itemBounds.top + halfStroke;
                    insetBounds.bottom = itemBounds.bottom - halfStroke;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clamps to 0..255 and truncates toward zero.
     */
    private static int toAlpha(float value) {
        if (value > 255f) value = 255f;
        else if (value < 0f) value = 0f;

        return (int) value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true keeps the rest of the gesture, including the up event, coming to this
        // view; onSingleTapUp depends on it.
        gestureDetector.onTouchEvent(ev);

        return true;
    }

    /**
     * Requires an adapter. This view takes the pager's single page-change listener slot, so other
     * code should register through setOnPageChangeListener here to keep getting callbacks.
     */
    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance");

        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        // Starts in step with the pager's current position, with no partial scroll.
        currentPage = viewPager.getCurrentItem();
        pageOffset = 0;

        invalidate();
    }

    /**
     * Records the page at once instead of waiting for onPageScrolled; throws if no pager has been
     * attached.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null)
            throw new IllegalStateException("ViewPager has not been set yet");

        viewPager.setCurrentItem(item);
        currentPage = item;

        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the start of the visible region, so currentPage and currentPage
        // + 1 are the pair that onDraw blends.
        currentPage = position;
        pageOffset = positionOffset;

        invalidate();

        if (pageChangeListener != null)
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Only forwarded; the drawing state changes only in onPageScrolled and the setters.
        if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Maps the width and height specs onto length and thickness according to orientation.
        int startP, startS, startDefault, endP, endS, endDefault;
        switch (orientation) {
            case HORIZONTAL:
                startP = getPaddingLeft() + getPaddingRight();
                startS = widthMeasureSpec;
                startDefault = getSuggestedMinimumWidth();
                endP = getPaddingTop() + getPaddingBottom();
                endS = heightMeasureSpec;
                endDefault = getSuggestedMinimumHeight();

                setMeasuredDimension(
                        measureLength(startS, startP, startDefault),
                        measureThickness(endS, endP, endDefault));
                break;
            case VERTICAL:
                startP = getPaddingTop() + getPaddingBottom();
                startS = heightMeasureSpec;
                startDefault = getSuggestedMinimumHeight();
                endP = getPaddingLeft() + getPaddingRight();
                endS = widthMeasureSpec;
                endDefault = getSuggestedMinimumWidth();

                setMeasuredDimension(
                        measureThickness(endS, endP, endDefault),
                        measureLength(startS, startP, startDefault));
                break;
        }
    }

    /**
     * Uses EXACTLY, or the spec size when no pager is attached. Otherwise it is padding plus
     * perPageSize per page plus the gaps, capped by an AT_MOST size, and never below the suggested
     * minimum. For example, density 2, 4 pages, spacing 6 and padding 10 give 10 + 80 + 18 = 108.
     */
    private int measureLength(int measureSpec, int padding, int defaultSize) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || viewPager == null)
            result = specSize;
        else {
            int count = viewPager.getAdapter().getCount();

            result = (int) (padding + perPageSize * count + spacing * (count - 1));

            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return Math.max(result, defaultSize);
    }

    /**
     * Uses EXACTLY, or else padding plus 3dp, capped by AT_MOST; at density 2 with padding 4 that
     * is 10.
     */
    private int measureThickness(int measureSpec, int padding, int defaultSize) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY)
            result = specSize;
        else {
            result = (int) (padding + minimumSize);

            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }

        return Math.max(result, defaultSize);
    }

    /**
     * Listen to the user jumping pages via tapping.
     */
    static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        final PageIndicator indicator;

        GestureListener(PageIndicator indicator) {
            this.indicator = indicator;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Without a pager or pages the tap is not consumed.
            if (indicator.viewPager == null || indicator.viewPager.getAdapter().getCount() == 0)
                return false;

            int start, paddingStart, paddingEnd;
            float where;
            switch (indicator.orientation) {
                case HORIZONTAL:
                    start = indicator.getWidth();
                    paddingStart = indicator.getPaddingLeft();
                    paddingEnd = indicator.getPaddingRight();
                    where = e.getX();
                    break;
                case VERTICAL:
                    start = indicator.getHeight();
                    paddingStart = indicator.getPaddingTop();
                    paddingEnd = indicator.getPaddingBottom();
                    where = e.getY();
                    break;
                default:
                    throw new AssertionError("Unknown orientation: " + indicator.orientation);
            }

            int count = indicator.viewPager.getAdapter().getCount();

            // Uses the same geometry as onDraw, so the tap zones line up with the drawn pages.
            float windowSize = start - paddingStart - paddingEnd - (count - 1) * indicator.spacing;

            float pageSize = windowSize / count;

            // determine which page to jump to
            // initially set up for the case of 2 pages
            int newPage = -1;
            // The first zone runs from the start padding to the end of page 0 plus half the
            // following gap. The last zone ends one pixel before the end padding and begins
            // pageSize − spacing / 2 before that. A tap in neither zone is resolved only when
            // there are more than two pages.
            float leftStart = paddingStart, rightEnd = start - paddingEnd - 1;
            // With width 100, padding 5 and 5, 4 pages, spacing 6 and pageSize 18: leftEnd is 26,
            // rightEnd 94 and rightStart 79. A tap at 50 gives (50 − 26) / 24 = 1, plus 1, so page
            // 2; a tap at 30 gives page 1.
            float leftEnd = leftStart + pageSize + indicator.spacing / 2f,
                    rightStart = rightEnd - pageSize + indicator.spacing / 2f;

            // the tap is in the first tab
            if (where >= leftStart && where < leftEnd) newPage = 0;
                // the tap is in the last tab
            else if (where >= rightStart && where < rightEnd) newPage = count - 1;
                // the tap is in-between
            else if (count > 2) {
                // the first (left) page spans more horizontal space than those which are "inside",
                // hence we need to exclude it from the calculation and add 1 at the end
                newPage = (int) ((where - leftEnd) / (pageSize + indicator.spacing)) + 1;
            }
            // change page
            if (newPage >= 0) indicator.viewPager.setCurrentItem(newPage);

            // Always consumes the tap once pages exist, even when no zone matched.
            return true;
        }

    }
}
