package com.sollenia.quotes.notif;

import g.d0.d.j;
import g.y.x;

import h.b.a.n;

import java.util.Map;

/**
 * Single shared supplier of the showingNotifs value used when nothing is stored under that key.
 */
final class ShowingNotifsDefault extends j<Map<String, n>> implements g.d0.c.a<Map<String, n>> {
    public static final ShowingNotifsDefault INSTANCE = new ShowingNotifsDefault();

    @Override
    public final Map<String, n> a() {
        return x.d();
    }

    ShowingNotifsDefault() {
        super(0);
    }
}
