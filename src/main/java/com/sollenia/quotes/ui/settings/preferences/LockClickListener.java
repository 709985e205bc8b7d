package com.sollenia.quotes.ui.settings.preferences;

import android.view.View;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.billing.UnlockActivity;

final class LockClickListener implements View.OnClickListener {
    final LockDelegate delegate;
    final View targetView;

    LockClickListener(View view, LockDelegate delegate) {

        targetView = view;
        this.delegate = delegate;

    }

    @Override
    public final void onClick(View view) {

        // While locked, the click opens the unlock screen instead of reaching the preference;
        // otherwise the preference's performClick runs.
        if (delegate.isLocked()) {

            UnlockActivity.start(targetView.getContext(), R.string.dlg_unlock_message_preference, LockDelegate.getPreference(delegate).getKey());

        } else {

            LockDelegate.getPreference(delegate).performClick();

        }

    }

}
