/*
 * Shows the app version as a settings row and runs an optional callback when the row is tapped in
 * a quick burst. Each tap, through TapListener, raises tapCount and re-posts resetRunnable two
 * seconds out on the row's view, so the runnable runs only once tapping pauses; it then fires the
 * callback if the count matches and always zeroes the count. The preference reports itself
 * disabled, while onBindViewHolder re-enables the bound view so taps still arrive.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollenia.quotes.util.BugReport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BuildInfoPreference extends Preference {
    @Nullable
    private Function0<Unit> callback;
    private int tapCount = 0;
    // Runs once the taps pause; the callback fires only after exactly 21 taps in a row.
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public final void run() {
            // Example: 22 quick taps reach here with tapCount 22, so nothing fires and the count
            // is reset.
            if (tapCount == 21) {
                Function0<Unit> callback = getCallback();
                if (callback != null) {
                    callback.invoke();
                }
            }
            tapCount = 0;
        }
    };

    public BuildInfoPreference(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSummary((new BugReport(getContext()).getAppVersion()));
    }

    /**
     * These static accessors give TapListener in this package access to the private timer and
     * counter.
     */
    public static final Runnable getResetRunnable(BuildInfoPreference preference) {
        return preference.resetRunnable;
    }

    public static final int getTapCount(BuildInfoPreference preference) {
        return preference.tapCount;
    }

    public static final void setTapCount(BuildInfoPreference preference, int count) {
        preference.tapCount = count;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Nullable
    public final Function0<Unit> getCallback() {
        return this.callback;
    }

    public final void setCallback(@Nullable Function0<Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(@NotNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final View view = holder.itemView;
        view.setEnabled(true);
        view.setHapticFeedbackEnabled(false);
        view.setSoundEffectsEnabled(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnClickListener(new TapListener(view, this));
    }
}
