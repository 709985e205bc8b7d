/*
 * CheckBoxPreference that can be locked: a LockDelegate holds the locked state and restyles the
 * row on every bind, and setLocked simply forwards to it.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LockableCheckBoxPreference extends CheckBoxPreference {
    @NotNull
    private final LockDelegate lockDelegate;

    public LockableCheckBoxPreference(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.lockDelegate = new LockDelegate(this);
    }

    @Override
    public void onBindViewHolder(@NotNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the checkbox's own bind so the delegate's enabled state and click listener
        // replace the ones just set.
        this.lockDelegate.applyLockStyle(holder);
    }

    public final void setLocked(boolean value) {
        this.lockDelegate.setLocked(value);
    }
}
