/*
 * Overview strip of the series with a draggable window: two handles and edge lines mark the
 * selected span, and a translucent mask covers the chart outside it. The window is kept both as
 * times (selectedVpStart, selectedVpEnd) and as pixels (selectionLeft, selectionRight). After new
 * data or an axis change, the next draw converts the times to pixels; during a drag the pixels
 * move and the times are derived from them. Changes to the times are reported to a RangeListener,
 * and the times are carried through instance state save and restore.
 */
package com.sollenia.quotes.ui.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sollenia.quotes.R;

import java.util.Calendar;

public class ChartPreview extends LineChartView {
	/**
	 * Drag modes returned by hitTest; 0 means no drag.
	 */
	private static final int DRAG_LEFT = 1;
	private static final int DRAG_RIGHT = 2;
	private static final int DRAG_MOVE = 3;

	private Paint paint;
	private int selectedColor;
	private int maskColor;

	/**
	 * Selected window as times in the same units as data.times; pixels are rebuilt from these when
	 * needsLayout is set.
	 */
	private long selectedVpStart;
	private long selectedVpEnd;
	private float touchDownX;
	private int dragMode = 0;
	private float handleWidth;
	private float lineWidth;
	/**
	 * Window edges in view pixels; during a drag these lead.
	 */
	private float selectionLeft;
	private float selectionRight;

	private float density;
	/**
	 * Edge pixel at touch down, the right edge for DRAG_RIGHT and the left edge otherwise;
	 * together with touchDownX it turns finger travel into an edge position.
	 */
	private float dragStart;
	/**
	 * Finger position minus that edge at touch down.
	 */
	private float touchOffset;
	private int touchSlop;
	private RangeListener listener;

	/**
	 * Becomes true once this drag has moved past the touch slop.
	 */
	private boolean isMoved;
	private boolean needsUpdate = true;

	/**
	 * Set when the times come from saved state, so setData keeps them instead of choosing a
	 * default.
	 */
	private boolean restoredFromState = false;

	/**
	 * Set by setData and whenever the axis is recomputed. Selection pixels must be recomputed from
	 * the selected times at the next draw, and touches are refused until then.
	 */
	private boolean needsLayout = false;

	public ChartPreview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChartPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChartPreview,
				defStyle, defStyleRes);

		selectedColor = ta.getColor(R.styleable.ChartPreview_selectedColor, 0x2F3C7DAE);
		maskColor = ta.getColor(R.styleable.ChartPreview_maskColor, 0x8EEDF2F4);

		ta.recycle();

		density = context.getResources().getDisplayMetrics().density;
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private void markDirty() {
		needsUpdate = true;
		invalidate();
	}

	private void recomputePoints() {
		if (needsLayout) {
			// Times are converted after setData or an axis change. During a drag the pixels lead
			// and the times are derived from them.
			selectionLeft = getAxisX().timeToPixel(selectedVpStart);
			selectionRight = getAxisX().timeToPixel(selectedVpEnd);
			needsLayout = false;
		}

		handleWidth = 4 * density;
		lineWidth = 1 * density;
	}

	private int hitTest(float x) {
		// Distances to each handle's center line and to the middle of the window. With density 2,
		// 8 px handles, a window from 100 to 300 and a 32 px threshold: x 110 is 6 from the left
		// center at 104 and gives DRAG_LEFT; x 150 is 46 away, so it falls through to DRAG_MOVE; x
		// 50 gives 0.
		float leftDistance = Math.abs(selectionLeft + handleWidth / 2 - x);
		float rightDistance = Math.abs(selectionRight - handleWidth / 2 - x);
		float middleDistance = Math.abs(selectionLeft + (selectionRight - selectionLeft) / 2 - x);
		float threshold = 16 * density;

		// A handle wins only if it is strictly nearest of the three and within 16 dp.
		if (leftDistance < rightDistance && leftDistance < middleDistance && leftDistance < threshold)
			return DRAG_LEFT;

		if (rightDistance < leftDistance && rightDistance < middleDistance && rightDistance < threshold)
			return DRAG_RIGHT;

		if (x >= selectionLeft && x <= selectionRight)
			return DRAG_MOVE;

		return 0;
	}

	private void notifyListener(long selectedVpStart, long selectedVpEnd) {
		if (listener != null) {
			listener.onRangeChanged(selectedVpStart, selectedVpEnd);
		}
	}

	@Override
	protected void drawAfterLines(Canvas canvas) {
		super.drawAfterLines(canvas);

		// The pixel layout is redone lazily here, after the base class has drawn.
		if (needsUpdate) {
			recomputePoints();
			needsUpdate = false;
		}

		// Decorations span the padded view height, not just the chart bounds.
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();

		if (getData() != null) {
			paint.setColor(selectedColor);
			paint.setStyle(Paint.Style.STROKE);

			paint.setStrokeWidth(handleWidth);
			// Handles are thick strokes centered half their width inside the edges, so they lie
			// within the window.
			canvas.drawLine(selectionLeft + handleWidth / 2, top, selectionLeft + handleWidth / 2, bottom, paint);
			canvas.drawLine(selectionRight - handleWidth / 2, top, selectionRight - handleWidth / 2, bottom, paint);

			paint.setStrokeWidth(lineWidth);
			// Edge lines run between the handles, inset by half a line width so they stay inside
			// the top and bottom.
			canvas.drawLine(selectionLeft + handleWidth, top + lineWidth / 2, selectionRight - handleWidth, top + lineWidth / 2, paint);
			canvas.drawLine(selectionLeft + handleWidth, bottom - lineWidth / 2, selectionRight - handleWidth, bottom - lineWidth / 2, paint);
		}

		paint.setColor(maskColor);
		paint.setStyle(Paint.Style.FILL);

		RectF chartBounds = getChartBounds();
		// The mask covers only chart area outside the window; each side is skipped once the window
		// reaches that edge.
		if (selectionLeft > chartBounds.left) {
			canvas.drawRect(chartBounds.left, top, selectionLeft, bottom, paint);
		}

		if (selectionRight < chartBounds.right) {
			canvas.drawRect(selectionRight, top, chartBounds.right, bottom, paint);
		}
	}

	public long getSelectedVpEnd() {
		return selectedVpEnd;
	}

	public long getSelectedVpStart() {
		return selectedVpStart;
	}

	@Override
	protected void onPointsUpdated() {
		// An axis change re-derives the pixels from the stored times at the next draw.
		needsLayout = true;
		markDirty();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof RangeSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		RangeSavedState ss = (RangeSavedState) state;
		// Keeps a later setData from replacing the restored window with the default.
		restoredFromState = true;
		super.onRestoreInstanceState(ss.getSuperState());

		selectedVpStart = ss.start;
		selectedVpEnd = ss.end;

		// The listener hears the restored window straight away.
		notifyListener(selectedVpStart, selectedVpEnd);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new RangeSavedState(superState, selectedVpStart, selectedVpEnd);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the first draw maps times to pixels, selectionLeft and selectionRight are stale;
		// without data there is nothing to select.
		if (needsLayout || getData() == null)
			return false;

		long previousStart;
		long previousEnd;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// A DOWN is ignored while a drag is still marked active.
				if (dragMode != 0) break;

				float touchX = event.getX();
				dragMode = hitTest(touchX);
				if (dragMode != 0) {
					touchDownX = touchX;
					// For DRAG_MOVE the left edge is the anchor, and the width is kept separately.
					dragStart = dragMode == DRAG_RIGHT ? selectionRight : selectionLeft;
					touchOffset = touchX - (dragMode == DRAG_RIGHT ? selectionRight : selectionLeft);
					isMoved = false;
				}

				break;
			}
			case MotionEvent.ACTION_UP: {
				if (dragMode == 0) {
					// A touch that hit neither a handle nor the window counts as a click.
					performClick();
				}
			}
			// ACTION_UP falls through to here with no break, so every end of a gesture clears
			// dragMode.
			case MotionEvent.ACTION_CANCEL: {
				dragMode = 0;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (dragMode == 0) break;

				previousStart = selectedVpStart;
				previousEnd = selectedVpEnd;

				float touchX = event.getX();
				if (!isMoved && Math.abs(touchX - touchDownX) > touchSlop) {
					getParent().requestDisallowInterceptTouchEvent(true);
					isMoved = true;
				}

				if (dragMode == DRAG_LEFT) {
					// Because dragStart - touchDownX equals -touchOffset, this is min(touchX -
					// touchOffset, selectionRight - 2 × handleWidth): the edge keeps its grab
					// offset and stays two handle widths left of the right edge. For an edge at
					// 100 grabbed at 106, a finger at 150 gives 144.
					float left = Math.min(touchX, selectionRight - handleWidth * 2 + touchOffset);
					left = dragStart - touchDownX + left;
					selectionLeft = left;
					// The edge is then clamped to the first data point and to at least one week
					// before the selected end; the week limit is applied last, so it wins.
					selectionLeft = Math.max(selectionLeft, getAxisX().timeToPixel(getData().times[0]));
					selectionLeft = Math.min(selectionLeft, getAxisX().timeToPixel(selectedVpEnd - DateUtils.WEEK_IN_MILLIS));
				} else if (dragMode == DRAG_RIGHT) {
					// Mirrors the left case: at least two handle widths right of the left edge, at
					// most the last data point, and at least one week after the selected start.
					float right = Math.max(touchX, selectionLeft + handleWidth * 2 + touchOffset);
					right = dragStart - touchDownX + right;
					selectionRight = right;
					selectionRight = Math.min(selectionRight, getAxisX().timeToPixel(getData().times[getData().times.length - 1]));
					selectionRight = Math.max(selectionRight, getAxisX().timeToPixel(selectedVpStart + DateUtils.WEEK_IN_MILLIS));
				} else if (dragMode == DRAG_MOVE) {
					// The width is kept while the window slides, clamped so both edges stay
					// between the first and last data points.
					float w = selectionRight - selectionLeft;

					float left = dragStart - touchDownX + touchX;
					left = Math.max(left, getAxisX().timeToPixel(getData().times[0]));
					left = Math.min(left, getAxisX().timeToPixel(getData().times[getData().times.length - 1]) - w);
					selectionLeft = left;
					selectionRight = left + w;
				}

				selectedVpStart = getAxisX().pixelToTime(selectionLeft);
				selectedVpEnd = getAxisX().pixelToTime(selectionRight);

				// The listener fires only when a time actually changed, not while a clamp holds
				// the edge still.
				if (selectedVpStart != previousStart || selectedVpEnd != previousEnd) {
					notifyListener(selectedVpStart, selectedVpEnd);
				}

				// Redraws without setting needsLayout, so the dragged pixels are kept.
				markDirty();
				break;
			}
		}

		return true;
	}

	@Override
	public void setData(ChartData data) {
		boolean hadData = getData() != null;

		super.setData(data);

		// Only for the first data set without restored state: the window defaults to the last 30
		// calendar days in the chart's time zone, but starts no earlier than the first point.
		if (!restoredFromState && !hadData) {
			selectedVpEnd = data.times[data.times.length - 1];

			Calendar c = Calendar.getInstance(getTimeZone());
			c.setTimeInMillis(selectedVpEnd);
			c.add(Calendar.DAY_OF_MONTH, -30);
			selectedVpStart = Math.max(data.times[0], c.getTimeInMillis());
		}

		needsLayout = true;
	}

	public void setListener(RangeListener listener) {
		this.listener = listener;
	}

	public interface RangeListener {
		void onRangeChanged(long start, long end);
	}

	/**
	 * Carries the selected times through view state save and restore.
	 */
	private static class RangeSavedState extends View.BaseSavedState {
		long start;
		long end;

		/**
		 * Parcelable needs this to rebuild the state from a Parcel.
		 */
		public static final Creator<RangeSavedState> CREATOR =
				new Creator<RangeSavedState>() {
					public RangeSavedState createFromParcel(Parcel in) {
						return new RangeSavedState(in);
					}

					public RangeSavedState[] newArray(int size) {
						return new RangeSavedState[size];
					}
				};

		private RangeSavedState(Parcel in) {
			super(in);
			// The read order must match writeToParcel: start, then end.
			start = in.readLong();
			end = in.readLong();
		}

		RangeSavedState(Parcelable superState, long start, long end) {
			super(superState);

			this.start = start;
			this.end = end;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeLong(start);
			out.writeLong(end);
		}
	}
}
