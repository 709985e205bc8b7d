/*
 * Base for integer settings edited through a dialog. The value lives in the persisted int store,
 * and min and max come from android:min and android:max in XML. The summary is whatever
 * formatValue returns, which subclasses override.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.sollenia.quotes.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SeekBarDialogPreference extends DialogPreference {
    private int max;
    private int min;

    public final int getProgress() {
        // Returns 0 when nothing has been persisted yet.
        return getPersistedInt(0);
    }

    public final void setProgress(int progress) {
        persistInt(progress);
        callChangeListener(progress);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // The summary is first set when the preference attaches, from the stored value.
        updateSummary(getProgress());
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        if (defaultValue != null) {

            // A stored value wins over the XML default: stored 5 with default 0 calls
            // setProgress(5), and with nothing stored the default itself is saved.
            setProgress(getPersistedInt((Integer) defaultValue));

        }
        super.onSetInitialValue(defaultValue);
    }



    @NotNull
    public String formatValue(int value) {
        return String.valueOf(value);
    }

    public final int getMax() {
        return this.max;
    }

    public final int getMin() {
        return this.min;
    }

    @Override
    protected Integer onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    public SeekBarDialogPreference(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference, 0, 0);
        // Both fall back to 0.
        this.max = a.getInt(R.styleable.SeekBarDialogPreference_android_max, 0);
        this.min = a.getInt(R.styleable.SeekBarDialogPreference_android_min, 0);
        a.recycle();
    }

    public void updateSummary(int progress) {
        // Each call replaces the provider, so the summary keeps showing this progress until
        // updateSummary is called again.
        setSummaryProvider(new Preference.SummaryProvider<Preference>() {
            @Override
            public final CharSequence provideSummary(Preference preference) {
                return SeekBarDialogPreference.this.formatValue(progress);
            }
        });

    }



}
