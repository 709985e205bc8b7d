/*
 * Line chart view that adds value grid lines with labels, animated x-axis labels, and a
 * touch-selected data point marked by a vertical cursor and a circle around the point. A change of
 * selection goes to a SelectionListener and marks the view dirty. On the next draw,
 * onPointsUpdated lays out the labels, picks a grid step from the y range and rebuilds the circle
 * path. The circle area is clipped out in drawBeforeLines and its outline drawn in drawAfterLines,
 * so the save there and the restore here must stay paired. Any viewport change clears the
 * selection.
 */
package com.sollenia.quotes.ui.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.sollenia.quotes.R;

import java.util.Arrays;
import java.util.Iterator;

public class Chart extends LineChartView {
	private Float touchDownX = null;
	private boolean isDragging;
	private Runnable pressRunnable;
	private int touchSlop;
	/**
	 * Set by markDirty; drawBeforeLines then runs onPointsUpdated once, which clears it again.
	 */
	private boolean needsUpdate = true;

	/**
	 * Index into getData().times and values, or null when nothing is selected.
	 */
	private Integer selectedIndex = null;
	/**
	 * Circle around the selected point in view pixels, rebuilt by onPointsUpdated; null when
	 * nothing is selected.
	 */
	private Path selectionPath;

	private Paint cursorPaint;
	private GridRenderer gridRenderer;
	private XAxisLabels labelRenderer;
	private StepIterator stepIterator;
	private float textSize;

	private SelectionListener listener;

	public Chart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Chart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Chart,
				defStyle, defStyleRes);

		float density = getResources().getDisplayMetrics().density;
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();

		int gridColor = ta.getColor(R.styleable.Chart_gridColor, 0xff96a2aa);
		int labelColor = ta.getColor(R.styleable.Chart_labelColor, 0xff96a2aa);
		int xLabelColor = ta.getColor(R.styleable.Chart_xLabelColor, 0xff96a2aa);
		// The default is 12 scaled pixels, so it follows the user's font size setting.
		textSize = ta.getDimension(R.styleable.Chart_labelTextSize, 12 * getResources().getDisplayMetrics().scaledDensity);

		labelRenderer = new XAxisLabels(this, xLabelColor, textSize);
		// Grid line width is half a density unit rounded up to whole pixels.
		gridRenderer = new GridRenderer(this, gridColor, labelColor, xLabelColor, textSize, (float) Math.ceil(density * 0.5f));
		stepIterator = new StepIterator();

		cursorPaint = new Paint();
		cursorPaint.setColor(ta.getColor(R.styleable.Chart_cursorColor, 0xff96a2aa));
		cursorPaint.setStrokeWidth(density);
		cursorPaint.setAntiAlias(true);

		ta.recycle();
	}

	private void markDirty() {
		needsUpdate = true;
		invalidate();
	}

	// Picks the smallest step that keeps the number of grid rows within what fits vertically.
	private double computeStep(double range) {
		// Example: a 600 px tall chart with 30 px text gives 600 / 90, rounded to 7 rows; a range
		// of 12 then passes step 1 (12 rows) and stops at 2.5 (4.8 rows). A chart shorter than
		// half a row gives 0, and the loop runs on to the largest step.
		float minItemHeight = textSize * 3;
		int minItemCount = Math.round(getChartBounds().height() / minItemHeight);

		stepIterator.reset();

		double result;
		// The do-while takes at least the first candidate, and the last candidate is returned if
		// the list runs out.
		do {
			result = stepIterator.next();
		} while (stepIterator.hasNext() && range / result > minItemCount);

		return result;
	}

	// Index of the data point nearest to x, limited to the visible viewport.
	private int indexAt(float x) {
		long[] times = getData().times;

		// From binarySearch's negative insertion result, start becomes the first index at or after
		// the viewport start, and end the last index at or before the viewport end.
		int start = Arrays.binarySearch(times, getViewportStart());
		if (start < 0) start = -start - 1;

		int end = Arrays.binarySearch(times, getViewportEnd());
		if (end < 0) end = -end - 2;

		long time = getAxisX().pixelToTime(x);
		int i = Arrays.binarySearch(times, time);
		// Between two samples the closer one wins, and on a tie the later one is kept: times 10
		// and 20 with time 15 pick 20.
		if (i < 0) {
			i = -i - 1;
			if (i == 0) return i;
			if (i == times.length) return i - 1;
			if (time - times[i - 1] < times[i] - time) i = i - 1;
		}

		// Keeps the selection on a point inside the visible window.
		i = Math.max(i, start);
		i = Math.min(i, end);
		return i;
	}

	private void selectAt(float x) {
		setSelectedIndex(indexAt(x));
	}

	private void setSelectedIndex(Integer index) {
		selectedIndex = index;
		// The listener is told before the redraw; a null index means the selection was cleared.
		if (listener != null) listener.onSelected(index);
		markDirty();
	}

	@Override
	protected void advanceAnimations(long elapsedMilliseconds) {
		super.advanceAnimations(elapsedMilliseconds);
		labelRenderer.advanceAnimations(elapsedMilliseconds);
	}

	@Override
	protected Pair<Double, Double> computeDataRange() {
		Pair<Double, Double> range = super.computeDataRange();
		double min = range.first;
		double max = range.second;
		double step = computeStep(max - min);
		// Only the bottom is snapped down to a multiple of the step, while max stays as computed:
		// min 103.7 with step 2.5 gives 102.5.
		min = Math.floor(min / step) * step;
		return new Pair<>(min, max);
	}

	@Override
	protected boolean isAnimating() {
		// Label animations keep frames coming after the base class's own animations have finished.
		return super.isAnimating() || labelRenderer.hasRunningAnimations();
	}

	@Override
	protected void drawAfterLines(Canvas canvas) {
		super.drawAfterLines(canvas);
		// Grid labels are drawn after the lines, so they paint over them.
		gridRenderer.drawGridLabels(canvas, labelRenderer.getBaselineY());

		if (selectedIndex != null) {
			Paint paint = getStrokePaint();

			// drawBeforeLines saved and clipped under the same two null checks, so this restore
			// matches that save.
			if (selectionPath != null) {
				// Undo the clip applied in drawBeforeLines
				canvas.restore();
				paint.setColor(getData().color);
				canvas.drawPath(selectionPath, paint);
			}
		}
	}

	@Override
	protected float getChartPaddingBottom() {
		// Keeps two text heights below the chart for the x-axis labels.
		return super.getChartPaddingBottom() + textSize * 2;
	}

	@Override
	protected float getChartPaddingTop() {
		// Twice the stroke width equals the selection circle's radius, so a circle around a point
		// at the top edge still fits.
		return super.getChartPaddingTop() + getStrokePaint().getStrokeWidth() * 2;
	}

	@Override
	protected void drawBeforeLines(Canvas canvas) {
		super.drawBeforeLines(canvas);
		// Layout is refreshed before the clip below, so selectionPath is current for both hooks.
		if (needsUpdate) onPointsUpdated();

		labelRenderer.drawLabels(canvas);
		gridRenderer.drawGridLines(canvas, labelRenderer.getBaselineY());

		if (selectedIndex != null) {
			if (selectionPath != null) {
				canvas.save();
				// The DIFFERENCE clip keeps the lines out of the selection circle until
				// drawAfterLines restores the canvas.
				canvas.clipPath(selectionPath, Region.Op.DIFFERENCE);
			}

			float x = getAxisX().timeToPixel(getData().times[selectedIndex]);
			canvas.drawLine(x, getChartBounds().top, x, getChartBounds().bottom, cursorPaint);
		}
	}

	@Override
	protected void onPointsUpdated() {
		labelRenderer.layoutLabels();
		gridRenderer.setStep(computeStep(getAxisY().getRange()));

		selectionPath = null;
		if (selectedIndex != null) {
			// The radius is twice the line stroke width.
			float pointRadius = getStrokePaint().getStrokeWidth() * 2;
			float x = getAxisX().timeToPixel(getData().times[selectedIndex]);
			float y = getAxisY().valueToPixel(getData().values[selectedIndex]);

			selectionPath = new Path();
			selectionPath.addCircle(x, y, pointRadius, Path.Direction.CW);
		}

		needsUpdate = false;
	}

	@Override
	protected void onViewportChanged() {
		// Clearing through setSelectedIndex also notifies the listener with null.
		setSelectedIndex(null);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				final float touchX = event.getX();
				touchDownX = touchX;
				isDragging = false;

				// A press held for 100 ms selects without any movement; a quicker tap selects on
				// ACTION_UP instead.
				postDelayed(pressRunnable = new Runnable() {
					@Override
					public void run() {
						selectAt(touchX);
					}
				}, 100);

				break;
			}
			case MotionEvent.ACTION_UP: {
				if (touchDownX != null) {
					final float touchX = event.getX();
					removeCallbacks(pressRunnable);
					selectAt(touchX);
					touchDownX = null;
				}

				touchDownX = null;
				removeCallbacks(pressRunnable);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (touchDownX == null) break;

				float touchX = event.getX();
				// Once horizontal travel passes the slop, the parent is kept from taking the
				// gesture, and the selection follows the finger.
				if (!isDragging && Math.abs(touchX - touchDownX) > touchSlop) {
					getParent().requestDisallowInterceptTouchEvent(true);
					isDragging = true;
				}

				if (isDragging) {
					selectAt(touchX);
					removeCallbacks(pressRunnable);
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				touchDownX = null;
				removeCallbacks(pressRunnable);
				break;
			}
		}

		// Returning true for every event keeps this view receiving the rest of the gesture.
		return true;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public interface SelectionListener {
		void onSelected(Integer index);
	}

	// Yields candidate grid steps in increasing order.
	static class StepIterator implements Iterator<Double> {
		private static final int[] MULTIPLIERS = {10, 25, 50};
		private static final double[] SCALES = {
				0, 0.0001, 0.001, .01d, .1d, 1d, 10d, 100d, 1000d, 10000d};

		private int index;

		StepIterator() {reset();}

		void reset() {
			index = -1;
		}

		@Override
		public boolean hasNext() {
			// This allows 30 values, indices 0 to 29; the last one is 50 × 10000 = 500000.
			return (index + 1) / MULTIPLIERS.length < SCALES.length;
		}

		@Override
		public Double next() {
			index++;
			// SCALES[0] is 0, so indices 0 to 2 are given directly. From index 3 on, the step is
			// MULTIPLIERS[index % 3] × SCALES[index / 3]: index 4 gives 25 × 0.0001 = 0.0025, and
			// index 13 gives 25 × 0.1 = 2.5.
			switch (index) {
				case 0:
					return 0.0001;
				case 1:
					return 0.0002;
				case 2:
					return 0.0005;
				default:
					int m = index % MULTIPLIERS.length;
					int s = index / MULTIPLIERS.length;
					return MULTIPLIERS[m] * SCALES[s];
			}
		}
	}
}
