/*
 * Holds one line series as parallel times and values arrays, plus its color, label and a
 * QuoteFormatter unit.
 */
package com.sollenia.quotes.ui.chart;

import com.sollenia.quotes.source.QuoteFormatter;

public class ChartData {
    public long[] times;
    public double[] values;
    public int color;
    public String label;
    public QuoteFormatter unit;

    public ChartData(long[] times, double[] values, int color, String label, QuoteFormatter unit) {
        this.times = times;
        this.values = values;
        this.color = color;
        this.label = label;
        this.unit = unit;

        validate();
    }

    /**
     * Checked only in the constructor; the public fields can later be replaced with arrays of
     * other lengths.
     */
    private void validate() {
        if (values.length != times.length) {
            throw new IllegalArgumentException("line data size not equals to x data size ("
                    + "data.length="+values.length+", time.length="+times.length+")");
        }
    }
}
