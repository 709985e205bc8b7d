/*
 * Counts taps on the build-info row and restarts its two-second reset timer on each one.
 */
package com.sollenia.quotes.ui.settings.preferences;

import android.view.View;

final class TapListener implements View.OnClickListener {
    final BuildInfoPreference boundPreference;
    final View boundView;

    TapListener(View view, BuildInfoPreference preference) {

        boundView = view;
        boundPreference = preference;

    }

    @Override
    public final void onClick(View view) {


        BuildInfoPreference.setTapCount(boundPreference, BuildInfoPreference.getTapCount(boundPreference) + 1);
        // Removing before posting keeps a single pending reset, so taps under 2000 ms apart keep
        // pushing it back.
        boundView.removeCallbacks(BuildInfoPreference.getResetRunnable(boundPreference));
        boundView.postDelayed(BuildInfoPreference.getResetRunnable(boundPreference), 2000);

    }

}
