/*
 * Lifecycle adapter that forwards ON_DESTROY events to CoachMark.onDestroy and ignores every other
 * event.
 */
package com.sollenia.quotes.ui.coachMarks;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class CoachMark_LifecycleAdapter implements GeneratedAdapter {

    final CoachMark coachMark;

    CoachMark_LifecycleAdapter(CoachMark coachMark) {
        this.coachMark = coachMark;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                  MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls made for ON_ANY observers are skipped, since only ON_DESTROY is handled.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Without a logger the call goes through; with one, approveCall decides whether
            // onDestroy still needs to run.
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                coachMark.onDestroy();
            }
        }
    }
}
