/*
 * Holds a double that eases from its current value to a target over a fixed duration, shaped by a
 * TimeInterpolator. setTarget starts a run or jumps straight to the target, and update is then
 * called with the current tick on each frame; the first such tick becomes the start time.
 */
package com.sollenia.quotes.ui.chart;

import android.animation.TimeInterpolator;

class AnimatedDouble {

	double value;
	private double from;
	double target;

	private long startTime;
	private long duration;

	private TimeInterpolator interpolator;

	AnimatedDouble(double value, long duration, TimeInterpolator interpolator) {
		this.value = value;
		this.from = value;
		this.target = value;

		this.duration = duration;
		this.interpolator = interpolator;
	}

	boolean isAnimating() {
		return value != target;
	}

	boolean update(long tick) {
		if (!isAnimating())
			return false;

		if (startTime == -1) startTime = tick;

		float f = (float) (tick - startTime) / duration;
		f = Math.max(Math.min(f, 1), 0);
		double t = interpolator.getInterpolation(f);

		double previousValue = value;
		// At f 1 the exact target is stored, so isAnimating turns false even if the interpolated
		// sum lands just off it.
		value = f >= 1 ? target : from + (target - from) * t;

		return value != previousValue;
	}

	void setTarget(double target, boolean animate) {
		if (target == this.target)
			return;

		this.target = target;
		startTime = -1;
		from = animate ? value : target;

		if (!animate || duration <= 0)
			value = target;
	}
}
