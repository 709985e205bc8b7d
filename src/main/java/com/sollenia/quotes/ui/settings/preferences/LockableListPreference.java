/*
 * ListPreference that can be locked, with the locked state and row styling handled by a
 * LockDelegate that setLocked forwards to.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LockableListPreference extends ListPreference {
    @NotNull
    private final LockDelegate lockDelegate;

    public LockableListPreference(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.lockDelegate = new LockDelegate(this);
    }

    @Override
    public void onBindViewHolder(@NotNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Follows the superclass bind so the delegate's enabled state and click listener are the
        // last ones set on the row view.
        this.lockDelegate.applyLockStyle(holder);
    }

    public final void setLocked(boolean value) {
        this.lockDelegate.setLocked(value);
    }
}
