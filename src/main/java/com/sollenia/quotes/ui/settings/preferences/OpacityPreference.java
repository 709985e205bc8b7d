/*
 * Seek-bar preference whose summary shows the value as a percentage of the maximum.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpacityPreference extends SeekBarDialogPreference {
    public OpacityPreference(@NotNull Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    @NotNull
    @Override
    public String formatValue(int value) {
        // Integer division truncates: with max 255 and value 128, 12800 / 255 gives "50%".
        return value * 100 / getMax() + "%";
    }
}
