/*
 * Zero-argument Kotlin function whose shared INSTANCE supplies false as the default for AppState's
 * watchlistInitialized preference.
 */
package com.sollenia.quotes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class WatchlistDefault extends Lambda implements Function0 {
    public static final WatchlistDefault INSTANCE = new WatchlistDefault();

    WatchlistDefault() {
        super(0);
    }

    @Override
    public Object invoke() {
        return defaultValue();
    }

    public final boolean defaultValue() {
        return false;
    }
}
