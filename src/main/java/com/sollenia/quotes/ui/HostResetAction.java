/*
 * Provides a shared one-argument function that resets the given AppState by calling its reset with
 * null and returns Unit, for use wherever a Function1 over AppState is expected.
 */
package com.sollenia.quotes.ui;

import com.sollenia.quotes.AppState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HostResetAction extends Lambda<Unit> implements Function1<AppState, Unit> {
    public static final HostResetAction INSTANCE = new HostResetAction();

    @Override
    public Unit invoke(AppState state) {
        this.applyClear(state);
        return Unit.INSTANCE;
    }

    public final void applyClear(AppState state) {
        state.reset(null);
    }

    HostResetAction() {
        super(1);
    }
}
