/*
 * Routes lifecycle events to RemoteConfigHelper: only ON_DESTROY is acted on, by calling
 * onDestroy, and ON_ANY dispatches return at once. When a MethodCallsLogger is supplied, onDestroy
 * runs only if the logger approves it, which prevents a second call for the same event.
 */
package com.sollenia.quotes.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class RemoteConfigHelper_LifecycleAdapter implements GeneratedAdapter {

    final RemoteConfigHelper helper;

    RemoteConfigHelper_LifecycleAdapter(RemoteConfigHelper receiver) {
        this.helper = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                this.helper.onDestroy();
            }
        }
    }
}
