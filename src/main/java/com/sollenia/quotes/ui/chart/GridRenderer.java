package com.sollenia.quotes.ui.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws horizontal grid lines and labels for them. The first drawn
 * grid line uses {@link #firstColor}, the following ones {@link #gridColor}.
 */
class GridRenderer {
    private Paint paint;
    private LineChartView chart;
    private float labelSize;
    private int gridColor;
    private int firstColor;
    private int labelColor;
    private double firstValue;
    private double step;

    GridRenderer(LineChartView chart, int gridColor, int firstColor, int labelColor, float labelSize, float lineWidth) {
        super();
        this.chart = chart;
        this.gridColor = gridColor;
        this.firstColor = firstColor;
        this.labelColor = labelColor;
        this.labelSize = labelSize;
        this.paint = new Paint();
        paint.setTextSize(this.labelSize);
        paint.setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);
    }

    /**
     * Draw grid lines above the given Y. Just lines, not labels.
     *
     * @param canvas canvas to draw on
     * @param thresholdY only lines with a smaller Y are drawn
     */
    void drawGridLines(Canvas canvas, float thresholdY) {
        // The first colour goes to the first line actually drawn below thresholdY, which is not
        // necessarily the line for firstValue.
        ValueAxis v = chart.getAxisY();
        RectF bounds = chart.getChartBounds();

        double value = firstValue;
        int color = firstColor;
        while (value < v.maxValue) {
            float y = v.valueToPixel(value);
            if (y < thresholdY) {
                paint.setColor(color);
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
                color = gridColor;
            }
            // A zero or negative step never ends this loop.
            value += this.step; // requires reasonable step value
        }
    }

    void drawGridLabels(Canvas canvas, float thresholdY) {
        ValueAxis v = chart.getAxisY();
        RectF bounds = chart.getChartBounds();
        paint.setColor(labelColor);
        float labelMargin = labelSize / 2;

        double value = firstValue;
        while (value < v.maxValue) {
            // Text sits half a label size above its grid line, and the threshold is tested at that
            // text baseline.
            if (v.valueToPixel(value) - labelMargin < thresholdY) {
                canvas.drawText(chart.getData().unit.formatValue(null, value), bounds.left,
                                v.valueToPixel(value) - labelMargin, paint);
            }
            value += step;
        }
    }

    void setStep(double step) {
        this.step = step;
        // Largest multiple of step at or below the axis minimum; for example, min 103 with step 25
        // gives 100. It is recomputed only here, so call this again after the axis minimum
        // changes.
        this.firstValue = Math.floor(chart.getAxisY().minValue / step) * step;
    }
}
