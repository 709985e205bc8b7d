/*
 * Zero-argument Kotlin function whose shared INSTANCE supplies 0 as the default for AppState's
 * syncErrorCount preference, so a fresh store counts no errors.
 */
package com.sollenia.quotes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SyncErrorCountDefault extends Lambda implements Function0 {
    public static final SyncErrorCountDefault INSTANCE = new SyncErrorCountDefault();

    SyncErrorCountDefault() {
        super(0);
    }

    @Override
    public Object invoke() {
        return defaultValue();
    }

    public final int defaultValue() {
        return 0;
    }
}
