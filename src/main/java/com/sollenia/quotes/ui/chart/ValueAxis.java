/*
 * Maps values linearly onto the vertical extent of a RectF shared with the chart: minValue lands
 * on bounds.bottom and maxValue on bounds.top, so a midpoint value lands halfway up.
 */
package com.sollenia.quotes.ui.chart;

import android.graphics.RectF;

class ValueAxis {

    double minValue;
    double maxValue;
    private final RectF bounds;

    ValueAxis(int minValue, int maxValue, RectF bounds) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.bounds = bounds;
    }

    float valueToPixel(double value) {
        float pxValue = bounds.bottom - (float)((value - minValue) / getRange()) * bounds.height();

        return pxValue;
    }

    double getRange() {
        return maxValue - minValue;
    }
}
