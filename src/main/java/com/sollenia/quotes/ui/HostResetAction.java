package com.sollenia.quotes.ui;

import com.sollenia.quotes.AppState;

import g.d0.c.l;
import g.w;

/**
 * Single shared action that calls reset(null) on the AppState it gets. Any other argument type
 * fails the cast.
 */
final class HostResetAction extends g.d0.d.j implements l {
    public static final HostResetAction INSTANCE = new HostResetAction();

    @Override
    public Object i(Object state) {
        this.applyClear((AppState) state);
        return w.a;
    }

    public final void applyClear(AppState state) {
        state.reset(null);
    }

    HostResetAction() {
        super(1);
    }
}
