/*
 * Turns the system window insets it receives into left, top and right padding, setting bottom
 * padding to zero.
 */
package com.sollenia.quotes.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

/**
 * FrameLayout that pads its content by the system window insets, except at the bottom.
 */
public final class StatusBarBackgroundView extends FrameLayout {
    public StatusBarBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets onApplyWindowInsets(@NotNull WindowInsets insets) {
        // WindowInsets exists from API 20 (KITKAT_WATCH); below that no padding is applied here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            this.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);
        }

        // Insets are returned unconsumed, so dispatch goes on to the children.
        return insets;
    }
}
