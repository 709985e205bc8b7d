/*
 * Adds a lockable state to any Preference. setLocked disables the wrapped preference.
 * applyLockStyle, called on each bind, re-enables the row view, shows a tinted lock icon after the
 * title while locked and installs LockClickListener; that listener opens the unlock screen for
 * locked rows and otherwise calls performClick. applyLockStyle must run after the preference's own
 * bind so its enabled state and listener are the ones left on the view.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class LockDelegate {
    @NotNull
    private final Preference preference;
    private boolean locked;

    public LockDelegate(@NotNull Preference preference) {
        super();
        this.preference = preference;
    }

    public static final Preference getPreference(LockDelegate delegate) {
        return delegate.preference;
    }

    public final void applyLockStyle(@NotNull PreferenceViewHolder holder) {
        final View itemView = holder.itemView;
        // The view stays enabled even when the preference is disabled, so clicks on a locked row
        // still reach LockClickListener.
        itemView.setEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            final TextView titleTextView = (TextView) ViewFindersKt.findChildView(itemView, android.R.id.title);
            Intrinsics.checkNotNull(titleTextView);
            Drawable drawable = null;
            if (locked) {
                drawable = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.ic_lock_24dp, null);
                Intrinsics.checkNotNull(drawable);
                drawable.setTint(titleTextView.getCurrentTextColor());
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            // A null drawable clears an icon left by an earlier bind of the same view.
            titleTextView.setCompoundDrawables(null, null, drawable, null);
            titleTextView.setCompoundDrawablePadding(MathKt.roundToInt(3.0F * titleTextView.getResources().getDisplayMetrics().density));
        }

        itemView.setOnClickListener(new LockClickListener(itemView, this));
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(boolean value) {
        if (locked != value) {
            locked = value;
            // This runs only on an actual change: locking disables the preference, and unlocking
            // enables it.
            preference.setEnabled(!locked);
        }
    }
}
