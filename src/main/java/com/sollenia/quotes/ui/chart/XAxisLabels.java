/*
 * Keeps a set of date labels under a line chart's time axis and decides which of them to show as
 * the viewport changes. layoutLabels asks TickGenerator for month and day ticks level by level and
 * keeps adding levels while they fit without overlap. It starts a fade in or out for each label
 * whose visibility changes. Labels are cached by timestamp in the labels map, which all methods
 * share. The caller is expected to run layoutLabels, then advanceAnimations with the frame time,
 * then drawLabels, which also drops labels that have fully faded out.
 */
package com.sollenia.quotes.ui.chart;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

class XAxisLabels {
    /**
     * Cache keyed by tick timestamp, so a label keeps its text, width and running fade across
     * layouts until drawLabels removes it.
     */
    private Map<Long, AnimatedLabel> labels = new HashMap<>();
    private LineChartView chart;

    /**
     * Previous viewport X axis scale.
     */
    private float previousScale;

    private TimeInterpolator interpolator = new DecelerateInterpolator();
    private float textSize;
    private Paint paint;
    private float narrowLabelWidth = 0;
    private float wideLabelWidth = 0;
    private AxisDateFormatter formatter;
    private float axisLabelY;

    /**
     * Level of X axis labels that was shown after the previous layout.
     */
    private int previousLevel;

    XAxisLabels(LineChartView chart, int color, float textSize) {
        this.chart = chart;
        this.textSize = textSize;
        paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(this.textSize);
        paint.setAntiAlias(true);
        formatter = new AxisDateFormatter(chart.getTimeZone());
    }

    /**
     * Formats the given day of the month in each of the 12 months, starting from now in the
     * chart's time zone, and returns the widest measured text. The result is a fixed upper bound,
     * so overlap checks don't depend on which months are on screen.
     */
    private float maxLabelWidth(int day) {
        Calendar calendar = Calendar.getInstance(chart.getTimeZone());
        calendar.set(Calendar.DAY_OF_MONTH, day);
        float maxWidth = 0;
        for (int i = 0; i < 12; i++) {
            String label = formatter.format(calendar.getTimeInMillis());
            float width = paint.measureText(label);
            if (width > maxWidth) {
                maxWidth = width;
            }
            calendar.add(Calendar.MONTH, 1);
        }
        return maxWidth;
    }

    /**
     * Only advances fades; positions are set by layoutLabels.
     */
    void advanceAnimations(long frameTime) {
        for (AnimatedLabel label : labels.values()) {
            label.animation.update(frameTime);
        }
    }

    void drawLabels(Canvas canvas) {
        Iterator<AnimatedLabel> i = labels.values().iterator();
        while (i.hasNext()) {
            AnimatedLabel label = i.next();
            if (label.animation.value > 0) {
                // The animation runs from 0 to 255, so its value is used directly as the paint
                // alpha.
                paint.setAlpha(Math.round((float)label.animation.value));
                canvas.drawText(label.text, label.x, axisLabelY, paint);
            } else if (!label.animation.isAnimating()) {
                i.remove();
            }
        }
    }

    float getBaselineY() {
        return this.axisLabelY;
    }

    boolean hasRunningAnimations() {
        for (AnimatedLabel label : labels.values()) {
            if (label.animation.isAnimating()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out the labels level by level. Labels of the levels that fit without
     * overlapping (keeping a gap of one text size) are shown, the others are faded out.
     * Month levels (0-3) are checked with the narrow label width, day levels with the wide one.
     */
    void layoutLabels() {
        // The required gap between labels equals one text size.
        final float GAP = this.textSize * 1;

        TimeAxis x = chart.getAxisX();
        float scale = x.scale;

        // With no data, first and last are 0, so no label gets the edge alignment in layoutLabel.
        long first, last;
        if (chart.getData() != null) {
            long[] timestamps = chart.getData().times;
            first = timestamps[0];
            last = timestamps[timestamps.length - 1];
        } else {
            first = last = 0;
        }

        // Measured once on first layout and then cached; day 1 is used for the month levels and
        // day 23 for the day levels.
        if (narrowLabelWidth == 0) { // Lazy init
            narrowLabelWidth = maxLabelWidth(1);
            wideLabelWidth = maxLabelWidth(23);
        }

        // The baseline sits one and a half text sizes below the chart bounds.
        this.axisLabelY = chart.getChartBounds().bottom + textSize * 1.5f;

        // Ticks are computed in the chart's time zone and then shifted by the offset of the data
        // source's zone, or of UTC when there is no data.
        TickGenerator tickGenerator = new TickGenerator(chart.getViewportStart(), chart.getViewportEnd(), chart.getTimeZone(), chart.getData() != null ? chart.getData().unit.getSource().getTimeZone().toTimeZone() : TimeZone.getTimeZone("UTC"));
        Map<Long,AnimatedLabel> selectedForDrawing = new HashMap<>();
        // lastFittingLevel starts at 0, so if level 0 already overlaps, the level 0 labels that
        // did fit are still shown.
        int level, lastFittingLevel = 0;
        final int FIRST_LEVEL = 0;
        final int LAST_LEVEL = 8;
        for (level = FIRST_LEVEL; level <= LAST_LEVEL; level++) {
            boolean levelFitsWithoutOverlaps = true;
            // A label that fits is added to selectedForDrawing even when its level later fails;
            // the visibility pass filters it out by comparing its level with lastFittingLevel.
            for (Long ts : tickGenerator.getTimestampsForLevel(level)) {
                AnimatedLabel label = labels.get(ts);
                if (label == null) {
                    label = new AnimatedLabel(ts, formatter.format(ts), level);
                    label.width = paint.measureText(label.text);
                    labels.put(ts, label);
                }
                layoutLabel(x, first, last, label);
                // Levels 0-3 are month ticks and 4-8 are day ticks, matching TickGenerator.
                float labelWidth = (level <= 3) ? narrowLabelWidth : wideLabelWidth;
                // When the scale equals the previous one (pure scrolling), the overlap test is
                // skipped, so the set of levels stays the same and labels don't flicker.
                if (previousScale == scale || fitsWithoutOverlap(selectedForDrawing.values(), label.x, labelWidth, GAP)) {
                    selectedForDrawing.put(ts, label);
                } else {
                    levelFitsWithoutOverlaps = false;
                }
            }
            // Overlaps are not checked while the scale doesn't change
            if (previousScale != scale && !levelFitsWithoutOverlaps) {
                // The first level with any overlap stops the search, so lastFittingLevel stays at
                // the level before it.
                break;
            }
            lastFittingLevel = level;
            // With an unchanged scale stop at the level shown before
            if (previousScale == scale && level == previousLevel) {
                // On a scroll, levels are added up to the one reached last time and no further.
                break;
            }
        }

        for (Map.Entry<Long,AnimatedLabel> entry : labels.entrySet()) {
            // Visible only if selected and its level did not exceed the last level that fully fit.
            boolean willBeVisible = (selectedForDrawing.containsKey(entry.getKey()) && (entry.getValue().level <= lastFittingLevel));

            if (!willBeVisible) { // includes not being drawn at all
                // Labels that won't be visible are laid out again
                layoutLabel(x, first, last, entry.getValue());
            }

            // isFullyVisible compares the animation target, so a fade is started only when the
            // desired state actually flips, not on every layout.
            if (entry.getValue().isFullyVisible() != willBeVisible) {
                entry.getValue().animateVisibility(willBeVisible);
            }
        }
        // Stored for the next call, which compares against them to tell scrolling from zooming.
        previousScale = scale;
        previousLevel = lastFittingLevel;
    }

    /**
     * Both labels are treated as labelWidth wide; the candidate is padded by gap on its left and 2
     * * gap on its right. Example with width 40 and gap 12 against a label at 100: a candidate at
     * x fits only if x >= 152 or x <= 36.
     */
    private boolean fitsWithoutOverlap(Iterable<AnimatedLabel> labels, float x, float labelWidth, float gap) {
        for (AnimatedLabel anotherLabel : labels) {
            float anotherX = anotherLabel.x;
            if (x - gap < anotherX + labelWidth && x + labelWidth + gap * 2 > anotherX) {
                // intervals intersect
                return false;
            }
        }
        return true;
    }

    /**
     * Centers the text on the tick's pixel, e.g. pixel 300 and width 60 give x = 270.
     */
    private void layoutLabel(TimeAxis x, long first, long last, AnimatedLabel label) {
        float pixelX = x.timeToPixel(label.timestamp);
        label.x = pixelX - label.width / 2;
        // Adjust left- and right-most labels
        if (label.timestamp == first) {
            // The label at the first data timestamp starts at its tick, and the label at the last
            // one ends at it, so neither sticks out past the data's edge.
            label.x = pixelX;
        } else if (label.timestamp == last) {
            label.x = pixelX - label.width;
        }
    }

    /**
     * Produces tick timestamps for one level at a time between the viewport bounds, starting at
     * midnight of the start day.
     */
    private static class TickGenerator {
        private long startMillis;
        private long endMillis;
        private TimeZone timeZone, offsetZone;

        TickGenerator(long startMillis, long endMillis, TimeZone timeZone, TimeZone offsetZone) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.timeZone = timeZone;
            this.offsetZone = offsetZone;
        }

        Iterable<Long> getTimestampsForLevel(int level) {
            LinkedList<Long> l = new LinkedList<>();
            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTimeInMillis(startMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The same offset, taken at the current instant, is added to every tick.
            long tzOffset = getTimeZoneOffset();
            if (level <= 3) /* months */ {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // The loop tests the previous tick, so the first tick at or past endMillis is
                // still examined and may be included.
                long tick = Long.MIN_VALUE;
                while (tick < endMillis) {
                    tick = calendar.getTimeInMillis();
                    if (levelOfMonth(calendar.get(Calendar.MONTH)) == level) {
                        l.add(tick + tzOffset);
                    }
                    calendar.add(Calendar.MONTH, 1);
                }
            } else /* days */ {
                // Skipping first day of month because it is already included in month levels 0-3
                long tick = Long.MIN_VALUE;
                // Walks day by day from the start day; day 1 is never listed here, since every
                // month start already has a month level.
                while (tick < endMillis) {
                    tick = calendar.getTimeInMillis();
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    if (dayOfMonth != 1 && levelOfDay(dayOfMonth) == level) {
                        l.add(tick + tzOffset);
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            return l;
        }

        long getTimeZoneOffset() {
            return this.offsetZone.getOffset(System.currentTimeMillis());
        }

        /**
         * Maps a day to levels 4-8: 16 is 4, 8 and 23 are 5, 5/12/20/27 are 6, 3/10/14/18/25/29
         * are 7, and all other days are 8. A higher level is added later and is dropped first when
         * labels crowd.
         */
        private static int levelOfDay(int dayOfMonth) {
            switch (dayOfMonth) {
                case 5:
                case 12:
                case 20:
                case 27:
                    return 6;
                case 3:
                case 10:
                case 14:
                case 18:
                case 25:
                case 29:
                    return 7;
                case 16:
                    return 4;
                case 8:
                case 23:
                    return 5;
                default:
                    return 8;
            }
        }

        /**
         * January is level 0, July 1, April and October 2, and the remaining months 3.
         */
        private static int levelOfMonth(int month) {
            switch (month) {
                case Calendar.JANUARY:
                    return 0;
                case Calendar.APRIL:
                case Calendar.OCTOBER:
                    return 2;
                case Calendar.JULY:
                    return 1;
                default:
                    return 3;
            }
        }
    }

    /**
     * Combines string itself with its position on the axis and its opacity.
     * The level is used to differentiate labels. If they overlap, labels
     * with higher levels are not displayed.
     */
    private class AnimatedLabel {
        long timestamp;
        float x;
        String text;
        float width;
        int level;

        /**
         * Opacity from 0 to 255; it starts at 0 so each new label fades in.
         */
        AnimatedDouble animation;

        AnimatedLabel(long timestamp, String text, int level) {
            this.timestamp = timestamp;
            this.text = text;
            this.level = level;
            this.animation = new AnimatedDouble(0, chart.getAnimDuration(), interpolator);
        }

        boolean isFullyVisible() {
            return animation.target == 255.0;
        }

        /**
         * Sets the fade target to 255 or 0.
         */
        void animateVisibility(boolean visible) {
            animation.setTarget(visible ? 255 : 0, chart.isReady());
        }

    }
}
