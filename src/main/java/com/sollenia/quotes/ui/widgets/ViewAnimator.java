/*
 * Runs fade and slide animations on views, timed by the platform's long animation duration, which
 * is read on first use along with the screen height. While animations are enabled, each start gets
 * an extra stagger that grows by 100 ms with every call on the instance and is never reset, so
 * successive views appear one after another. When they are disabled, only the caller's delay
 * applies.
 */
package com.sollenia.quotes.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ViewAnimator {
    private boolean animationsEnabled;
    private int staggerCount;
    private final Lazy<Long> duration;
    private final Lazy<Float> screenHeight;

    public ViewAnimator(Context context) {
        duration = LazyKt.lazy(() -> (long) context.getResources().getInteger(android.R.integer.config_longAnimTime));
        screenHeight = LazyKt.lazy(() -> {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = ContextCompat.getSystemService(context, WindowManager.class);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return (float) metrics.heightPixels;
        });
    }

    private ObjectAnimator createFadeIn(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(getDuration());
        // animateIn replaces this delay, but inside slideIn's set it still adds to the set's own
        // delay.
        animator.setStartDelay(100L);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The fade makes the view visible itself, so callers can leave it hidden until
                // then.
                view.setVisibility(View.VISIBLE);
            }
        });
        return animator;
    }

    private long nextStaggerDelay() {
        // The first call yields 100, the second 200, and so on.
        return ++staggerCount * 100L;
    }

    private float getScreenHeight() {
        return screenHeight.getValue();
    }

    private long getDuration() {
        return duration.getValue();
    }

    public void animateIn(View view, long delay) {
        ObjectAnimator animator = createFadeIn(view);
        animator.setStartDelay(animationsEnabled ? delay + nextStaggerDelay() : delay);
        animator.start();
    }

    public void fadeOut(View view, long delay) {
        // With a single value it animates from the current alpha to 0; visibility is left
        // unchanged.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f);
        animator.setDuration(getDuration());
        animator.setStartDelay(animationsEnabled ? delay + nextStaggerDelay() : delay);
        animator.start();
    }

    public void slideIn(View view, long delay) {
        // Starts the view one screen height below its position, then the slide and fade run
        // together.
        view.setTranslationY(getScreenHeight());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                slideOut(view, 0L, null),
                createFadeIn(view)
        );
        set.setStartDelay(animationsEnabled ? delay + nextStaggerDelay() : delay);
        set.start();
    }

    public ObjectAnimator slideOut(View view, long delay, Function0<Unit> onEnd) {
        // getY includes the translation, so dy equals minus the view's top; a top of 300 gives
        // translationY -300, ending the slide at the parent's top edge.
        float dy = view.getTranslationY() - view.getY();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", dy);
        animator.setStartDelay(delay);
        animator.setDuration(getDuration());
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (onEnd != null) {
                    onEnd.invoke();
                }
                // onEnd runs first, then the translation returns to 0, putting the view back at
                // its layout position.
                view.setTranslationY(0f);
            }
        });
        return animator;
    }

    public void setAnimationsEnabled(boolean enabled) {
        this.animationsEnabled = enabled;
    }
}
