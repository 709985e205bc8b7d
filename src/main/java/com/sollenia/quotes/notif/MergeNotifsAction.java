package com.sollenia.quotes.notif;

import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Adds the given entries to the stored hidden notifications.
final class MergeNotifsAction extends Lambda implements Function1 {
    final Map map;

    @Override
    public Object invoke(Object store) {
        this.applyMerge((NotifInfoStore) store);
        return Unit.INSTANCE;
    }

    /**
     * Reads the stored hidden map first, passes it to MapsKt.plus along with map, and stores the result as
     * the new hidden map.
     */
    public final void applyMerge(NotifInfoStore store) {
        store.setHiddenNotifs(MapsKt.plus(store.getHiddenNotifs(), this.map));
    }

    MergeNotifsAction(Map map) {
        super(1);
        this.map = map;
    }
}
