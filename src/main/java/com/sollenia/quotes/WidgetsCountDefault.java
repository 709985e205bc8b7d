/*
 * Zero-argument Kotlin function whose shared INSTANCE supplies 0 as the default for AppState's
 * widgetsCount preference.
 */
package com.sollenia.quotes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class WidgetsCountDefault extends Lambda implements Function0 {
    public static final WidgetsCountDefault INSTANCE = new WidgetsCountDefault();

    WidgetsCountDefault() {
        super(0);
    }

    @Override
    public Object invoke() {
        // invoke boxes the primitive from defaultValue, because Function0 returns Object.
        return defaultValue();
    }

    public final int defaultValue() {
        return 0;
    }
}
