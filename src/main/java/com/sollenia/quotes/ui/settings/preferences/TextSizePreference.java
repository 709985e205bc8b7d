/*
 * Seek-bar preference whose summary shows the value with an explicit sign, and a default label at
 * zero.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.sollenia.quotes.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextSizePreference extends SeekBarDialogPreference {


    public TextSizePreference(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public @NotNull
    String formatValue(int value) {
        // Examples: 0 shows the default_value_title string, 3 shows "+3", and -2 shows "-2".
        return (value == 0)
                ? getContext().getString(R.string.default_value_title)
                : ((value > 0)
                ? ('+' + String.valueOf(value))
                : String.valueOf(value));
    }
}
