package com.sollenia.quotes.ui.chart;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Maps timestamps to pixels on an axis built from closed intervals separated by gaps. Every gap is
 * drawn as gapDuration wide, whatever its real length. Breakpoints come in pairs: an even index
 * starts an interval and the next odd index ends it.
 */
public class TimeAxis {

    // gap in X values between neighbour closed intervals
    private long gapDuration;
    /**
     * Pixels per millisecond inside an interval. It is recomputed on every setViewport call.
     */
    float scale; // in pixels per time unit (milliseconds)
    // completely visible closed (trading) intervals are [0,1],[2,3],...
    private Long[] breakpoints;
    private Float[] pixelPositions;
    private final RectF bounds; // total rect for the time axis

    /**
     * Even indices of the intervals holding the viewport start and end. A clip flag is set when
     * that edge falls into the gap after its interval rather than inside the interval.
     */
    private int startIndex, endIndex;
    private boolean clipStart, clipEnd;

    //
    // Breakpoints
    //

    void setData(long[] times, long gapDuration) {
        this.gapDuration = gapDuration;
        this.breakpoints = computeBreakpoints(times);
    }

    /**
     * Call only after breakpoints hold at least one pair. The order matters here: the indices and
     * clip flags feed measureLength, which gives scale, and computePixelPositions needs all of
     * them.
     */
    void setViewport(long offset, long clip) {
        startIndex = findIndex(breakpoints, offset);
        endIndex = findIndex(breakpoints, clip);
        clipStart = (breakpoints[startIndex + 1] < offset) && (offset < breakpoints[breakpoints.length - 1]);
        clipEnd = clip > breakpoints[endIndex + 1] && clip < breakpoints[breakpoints.length - 1];
        // Example: bounds 300 px wide and a viewport measuring 60000 ms give a scale of 0.005
        // px/ms.
        scale = bounds.width() / measureLength(offset, clip);
        pixelPositions = computePixelPositions(offset);
    }

    // splits the times into pairs of breakpoints, detected by changes of the step between neighbour values
    private Long[] computeBreakpoints(long[] times) {
        ArrayList<Long> result = new ArrayList<>();

        int start = 0;

        // Only interior points have two neighbours to compare, so at least three times are needed
        // for any pair to be produced.
        for (int i = 1; i < times.length - 1; i++) {
            // comparing durations of the current interval to the previous and the next one
            long leftDuration = times[i] - times[i - 1];
            long rightDuration = times[i + 1] - times[i];

            // interval starts
            if (leftDuration < rightDuration) {
                result.add(times[start]);
                result.add(times[i]);
                start = i + 1;
                i++;
            } else if (leftDuration > rightDuration && i != start) {
                // interval ends
                result.add(times[start]);
                result.add(times[i - 1]);

                start = i;
            }
            // Close the last open interval with the final time and stop.
            int next = Math.min(i + 1, times.length - 1);
            if (next >= times.length - 1) {
                result.add(times[start]);
                result.add(times[next]);
                break;
            }

        }

        // Boxed so that the generic findIndex can compare the values.
        return result.toArray(new Long[0]);
    }

    //
    // Layout
    //

    TimeAxis(RectF bounds, long[] times, long gapDuration) {
        this.gapDuration = gapDuration;
        breakpoints = computeBreakpoints(times);
        this.bounds = bounds;
    }

    /**
     * left <= value, right >= value
     */
    private static <T extends Comparable<? super T>> int findIndex(T[] array, T value) {
        // The result is an even index whose breakpoint is at or left of value when possible.
        // Values before the first breakpoint give 0, and values after the last give the last
        // pair's start. Example with [0,2,10,12]: 5 gives 0 and 11 gives 2.
        int idx = Arrays.binarySearch(array, value);
        if (idx < 0) {
            idx = -idx - 1;
            if (idx >= array.length) // falls to the right 'side' of the rightmost interval
                --idx;
        }
        // normalize (into the LEFT 'side' of an interval)
        if (idx % 2 != 0)
            idx -= 1;

        // step back to the previous interval when the found one starts after the value
        if (value instanceof Float) {
            // The 0.001 px tolerance keeps float rounding at a boundary from pushing a pixel into
            // the previous interval.
            if (((Float)array[idx] - (Float)value) > 0.001f && idx > 0)
                idx -= 2;
        }
        else if (array[idx].compareTo(value) > 0 && idx > 0) // fails to the left 'side' of the leftmost interval
            idx -= 2;

        return idx;
    }

    private Float[] computePixelPositions(long offset) {
        assertInside(startIndex);

        Float[] result = new Float[breakpoints.length];

        // set values for breakpoints of the first interval
        int feb = startIndex + 1; // first end-breakpoint
        // When the offset lies in a gap, convert it to time past the end breakpoint on the gap's
        // scaled length.
        if (clipStart) {
            offset = breakpoints[feb] + interpolate(offset, feb, feb + 1);
        }
        // The start breakpoint sits left of bounds.left when the offset lies after it.
        result[startIndex] = bounds.left - (offset - breakpoints[startIndex]) * scale;
        result[feb] = result[startIndex] + (breakpoints[feb] - breakpoints[startIndex]) * scale;
        // forward calc
        for (int i = startIndex + 2; i < breakpoints.length; i += 2) {
            // i + 1 stays in range because breakpoints always come in pairs.
            result[i] = result[i - 1] + gapDuration * scale;
            result[i + 1] = result[i] + (breakpoints[i + 1] - breakpoints[i]) * scale;
        }
        // backward calc
        for (int i = startIndex - 2; i >= 0; i -= 2) {
            // Intervals before the visible one get positions off-screen to the left, so every
            // breakpoint has a position.
            result[i + 1] = result[i + 2] - gapDuration * scale;
            result[i] = result[i + 1] - (breakpoints[i + 1] - breakpoints[i]) * scale;
        }

        return result;
    }

    private void assertInside(int startIndex) {
        if (startIndex % 2 != 0)
            throw new RuntimeException("expected start of the interval, but index = "+this.startIndex);
    }

    /**
     * Slope (derivative) of a region with given index
     * @param index region boundary index; odd number
     * @return slope
     */
    private double getSlope(int index) {
        if (index % 2 == 0)
            throw new RuntimeException("expected end of the interval, but index="+index);

        // Pixels per millisecond across a gap. Example: with gapDuration 10 and scale 0.5 the gap
        // is 5 px, so a real span of 1000 ms gives 0.005.
        return (double) (pixelPositions[index + 1] - pixelPositions[index]) /
               (breakpoints[index + 1] - breakpoints[index]);
    }

    //
    // Axis transform
    //

    /**
     * Returns time value for the given x position.
     * @param px pixel screen position
     * @return timestamp
     */
    long pixelToTime(float px) {
        int i = findIndex(pixelPositions, px);
        int k = i + 1;
        double slope = scale;
        // cropped or not?
        if (px - pixelPositions[k] > 0.001f && k < pixelPositions.length - 1) {
            slope = getSlope(k);
            i = k;
        }
        return breakpoints[i] + Math.round((px - pixelPositions[i]) / slope);
    }

    /**
     * Returns x position for given timestamp.
     * @param time timestamp (x value, in milliseconds)
     * @return position in pixels
     */
    float timeToPixel(long time) {
        int i = findIndex(breakpoints, time);
        int k = i + 1;
        double slope = scale;
        // cropped or not?
        if (time > breakpoints[k] && k < breakpoints.length - 1) {
            slope = getSlope(k);
            i = k;
        }
        return pixelPositions[i] + (float)((time - breakpoints[i]) * slope);
    }

    /**
     * Computes duration in milliseconds for given time range.
     * All the gaps between segments are included into length.
     * @param offset start time
     * @param clip end time
     * @return duration
     */
    long measureLength(long offset, long clip) {

        // Each gap counts as gapDuration, not its real length.
        assertInside(startIndex);

        long result = 0;
        for (int i = startIndex; i <= endIndex; i += 2) {
            long start = breakpoints[i];
            long end = breakpoints[i + 1];

            if (i == startIndex) { // cropping the left interval
                if (clipStart) {
                    // offset lies in the gap after this interval: only the rest of the gap counts
                    result += gapDuration - interpolate(offset, i + 1, i + 2);
                    continue;
                }
                else
                    start = offset;
            }
            if (i == endIndex) { // cropping the right interval
                if (clipEnd) {
                    // A clip inside a gap adds the passed share of gapDuration to the interval
                    // end.
                    end = breakpoints[i + 1] + interpolate(clip, i + 1, i + 2);
                }
                else
                    end = clip;
            }
            result += end - start;
            if (i != endIndex) // gap to the next interval
                result += gapDuration;
        }

        return result;
    }

    /**
     * Maps the position of a time value between two breakpoints onto the gap duration.
     * @param time x value
     * @param fromIndex index of the first breakpoint
     * @param toIndex index of the second breakpoint
     * @return interpolated value
     */
    private long interpolate(long time, int fromIndex, int toIndex) {
        // Example: breakpoints 100 and 1100, gapDuration 10, time 600 gives 5.
        return Math.round((double)(time - breakpoints[fromIndex]) / (breakpoints[toIndex] - breakpoints[fromIndex]) * gapDuration);
    }
}
