/*
 * One-argument Kotlin function that AppState hands to edit on first open. Invoking it with the
 * store writes the current time as the first-open date and the captured version as the first-open
 * version, then returns Unit.
 */
package com.sollenia.quotes;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FirstOpenInitializer extends Lambda implements Function1 {
    final int version;

    FirstOpenInitializer(int version) {
        super(1);
        this.version = version;
    }

    public final void recordFirstOpen(AppState appState) {
        appState.setFirstOpenDate(System.currentTimeMillis());
        appState.setFirstOpenVersion(version);
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be an AppState, or the cast throws ClassCastException.
        recordFirstOpen((AppState) obj);
        return Unit.INSTANCE;
    }
}
