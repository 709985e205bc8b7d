/*
 * Draws one ChartData series as a polyline inside a time viewport, with the vertical range
 * animated toward the data's minimum and maximum. setData, setViewport and requestRefresh flag a
 * range reset and invalidate; onDraw then advances the two AnimatedDouble animators, rebuilds
 * segment coordinates when flagged, and calls drawBeforeLines, the line drawing and drawAfterLines
 * in that order. Both axes hold the same RectF as the view, so updateBounds reshapes them in
 * place. Subclasses extend it through onViewportChanged, onPointsUpdated and the two draw hooks.
 */
package com.sollenia.quotes.ui.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.sollenia.quotes.R;

import java.util.Arrays;
import java.util.TimeZone;

public class LineChartView extends View {

    private final ValueAxis axisY;
    private final TimeAxis axisX;
    private Paint strokePaint;
    /**
     * Four floats per segment, x0 y0 x1 y1, the layout Canvas.drawLines expects; rebuilt by
     * recomputePoints.
     */
    private float[] linePoints;

    private float density;
    /**
     * Becomes true after the first recomputePoints, and its value is passed to the animators'
     * setTarget calls.
     */
    private boolean ready;

    private TimeZone timeZone;
    private ChartData data;
    private long viewportStart;
    private long viewportEnd;
    private final RectF chartBounds;

    /**
     * needsRecompute rebuilds the points on the next draw; pendingReset also retargets the range
     * animators and is cleared inside that rebuild.
     */
    private boolean needsRecompute = true;
    private boolean pendingReset = false;
    private AnimatedDouble maxAnimator;
    private AnimatedDouble minAnimator;
    private long animDuration;
    /**
     * When non-null, used as the lower range target instead of the data minimum.
     */
    private Integer pinnedValue = null;

    /**
     * When true the vertical range covers every point; when false only points whose time lies
     * inside the viewport count.
     */
    public boolean showAll = true;

    //
    // init
    //

    {
        // The instance initializer runs before any constructor body, so the axes already exist
        // when initAttributes reads axisY's starting range of 0 to 100.
        timeZone = TimeZone.getDefault();
        chartBounds = new RectF();
        axisY = new ValueAxis(0, 100, chartBounds);
        axisX = new TimeAxis(chartBounds, new long[]{}, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineChartView, defStyle, defStyleRes);

        density = context.getResources().getDisplayMetrics().density;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        // The default width is density pixels, that is, 1dp.
        strokePaint.setStrokeWidth(a.getDimension(R.styleable.LineChartView_lineWidth, density));
        strokePaint.setStyle(Paint.Style.STROKE);

        float scale = 1f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Follows the system animator duration scale, so scale 0.5 gives 150 ms and scale 0
            // gives 0.
            scale = Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, scale);
        }
        animDuration = Math.round(300 * scale);

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        maxAnimator = new AnimatedDouble(axisY.maxValue, getAnimDuration(), interpolator);
        minAnimator = new AnimatedDouble(axisY.minValue, getAnimDuration(), interpolator);

        a.recycle();
    }

    //
    // public API
    //

    public void setViewport(long start, long end) {
        this.viewportStart = start;
        this.viewportEnd = end;

        requestRefresh();
        // Runs after the refresh flag is set, so an override sees the new viewport values.
        onViewportChanged();
    }

    protected void onViewportChanged() {
        // override me
    }

    public void requestRefresh() {
        pendingReset = true;
        markDirty();
    }

    public void setData(ChartData data) {
        this.data = data;
        // The unit's cache period becomes the time axis gap duration.
        axisX.setData(data.times, data.unit.getCacheMillis());
        // reset the viewport to the whole data range
        viewportStart = data.times[0];
        viewportEnd = data.times[data.times.length-1];
        requestRefresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The animators advance first, and if either moved it marks the view dirty, so the rebuild
        // below uses the new range in the same frame.
        advanceAnimations(getDrawingTime());
        if (needsRecompute) {
            recomputePoints();
            needsRecompute = false;
        }

        drawBeforeLines(canvas);

        if (data != null) {
            strokePaint.setColor(data.color);

            canvas.drawLines(linePoints, strokePaint);

        }

        drawAfterLines(canvas);

        // Keeps requesting frames until both animators settle.
        if (isAnimating()) {
            invalidate();
        }

    }

    /**
     * Override me
     * @param canvas
     */
    protected void drawBeforeLines(Canvas canvas) {}

    /**
     * Override me
     * @param canvas
     */
    protected void drawAfterLines(Canvas canvas) {}

    //
    // plumbing
    //

    /**
     * Chart paint bounds in screen coordinates.
     */
    void updateBounds() {
        final int w = getWidth();
        chartBounds.left = getPaddingLeft();
        chartBounds.right = w - getPaddingRight();

        final int h = getHeight();
        chartBounds.top = getPaddingTop() + getChartPaddingTop();
        chartBounds.bottom = h - getPaddingBottom() - getChartPaddingBottom();
    }

    private void markDirty() {
        needsRecompute = true;
        invalidate();
    }

    private void recomputePoints() {
        updateBounds();

        // update range animation parameters
        if (pendingReset) {
            animateToBounds();
            pendingReset = false;
        }

        // The axis takes the animators' current values rather than their targets, so the line
        // rescales gradually over several frames.
        axisY.minValue = minAnimator.value;
        axisY.maxValue = maxAnimator.value;
        axisX.setViewport(viewportStart, viewportEnd);

        linePoints = null;

        if (data != null) {
            long[] times = data.times;
            double[] data = this.data.values;

            // invariant: time[i] <= t, time[i+1] >= t
            int from = Arrays.binarySearch(times, viewportStart);
            // A miss returns -(insertion point)-1; stepping back one keeps the segment that enters
            // from the left, e.g. times 10,20,30 and start 15 give -2, insertion point 1, from 0.
            if (from < 0) {
                from = -from - 1;
                if (from > 0) --from;
            }
            // invariant: time[i-1] <= tr, time[i] >= tr
            int till = Arrays.binarySearch(times, viewportEnd);
            // Same decoding on the right: end 25 gives till 2, while end 35 gives insertion point
            // 3, past the last index, so till is pulled back to 2.
            if (till < 0) {
                till = -till - 1;
                if (till == times.length) --till;
            }

            linePoints = new float[(till - from + 1) * 4];
            // Each step joins point k to point k+1, so till - from segments are written.
            for (int i = 0, k = from; k < till; i += 4, ++k) {
                // normal line part: 2 points
                linePoints[i + 0] = axisX.timeToPixel(times[k]);
                linePoints[i + 1] = axisY.valueToPixel(data[k]);
                linePoints[i + 2] = axisX.timeToPixel(times[k + 1]);
                linePoints[i + 3] = axisY.valueToPixel(data[k + 1]);
            }
        }

        onPointsUpdated();

        this.ready = true;
    }

    protected void onPointsUpdated() {
        // override me
    }

    private void animateToBounds() {
        Pair<Double, Double> range = computeDataRange();
        double minY = range.first, maxY = range.second;
        // The sentinel survives only when no point was counted, for example with showAll false and
        // an empty viewport, and the current range is then kept.
        if (minY == Integer.MAX_VALUE)
            return;
        minAnimator.setTarget(pinnedValue != null ? pinnedValue : minY, isReady());
        maxAnimator.setTarget(maxY, isReady());
    }

    protected void advanceAnimations(long drawingTime) {
        if (maxAnimator.update(drawingTime))
            markDirty();
        if (minAnimator.update(drawingTime))
            markDirty();
    }

    /**
     * Compute minimum and maximum in data set for current viewport (or the whole data set when showAll is set)
     * @return first: min value, second: max value
     */
    protected Pair<Double, Double> computeDataRange() {

        // Integer extremes act as sentinels that any counted value replaces.
        double minY = Integer.MAX_VALUE;
        double maxY = Integer.MIN_VALUE;

        if (data != null) {
            for (int i = 0; i < data.times.length; ++i) {
                long time = data.times[i];
                if (!showAll && (time < viewportStart || time > viewportEnd))
                    continue;
                double value = data.values[i];
                if (value < minY) minY = value;
                if (value > maxY) maxY = value;
            }
        }

        return new Pair<Double, Double>(minY, maxY);
    }

    protected boolean isAnimating() {
        return maxAnimator.isAnimating() || minAnimator.isAnimating();
    }

    long getAnimDuration() {
        return animDuration;
    }

    public boolean isReady() {
        return ready;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public ChartData getData() {
        return data;
    }

    Paint getStrokePaint() {
        return strokePaint;
    }

    TimeAxis getAxisX() {
        return axisX;
    }

    ValueAxis getAxisY() {
        return axisY;
    }

    public RectF getChartBounds() {
        return chartBounds;
    }

    /**
     * Adds a 2dp inset above the top padding, and the method below adds the same below the bottom
     * padding; both can be overridden.
     */
    protected float getChartPaddingTop() {
        return 2 * density;
    }

    protected float getChartPaddingBottom() {
        return 2 * density;
    }

    long getViewportStart() {
        return viewportStart;
    }

    long getViewportEnd() {
        return viewportEnd;
    }

}
