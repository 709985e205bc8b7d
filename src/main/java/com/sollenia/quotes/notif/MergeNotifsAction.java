package com.sollenia.quotes.notif;

import g.d0.c.l;
import g.d0.d.j;
import g.w;
import g.y.x;

import java.util.Map;

// Adds the given entries to the stored hidden notifications.
final class MergeNotifsAction extends j implements l {
    final Map map;

    @Override
    public Object i(Object store) {
        this.applyMerge((NotifInfoStore) store);
        return w.a;
    }

    /**
     * Reads the stored hidden map first, passes it to x.g along with map, and stores the result as
     * the new hidden map.
     */
    public final void applyMerge(NotifInfoStore store) {
        store.setHiddenNotifs(x.g(store.getHiddenNotifs(), this.map));
    }

    MergeNotifsAction(Map map) {
        super(1);
        this.map = map;
    }
}
