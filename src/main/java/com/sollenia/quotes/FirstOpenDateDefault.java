/*
 * Zero-argument Kotlin function whose shared INSTANCE returns 0L as the first-open date default;
 * AppState reads 0 as not yet recorded.
 */
package com.sollenia.quotes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FirstOpenDateDefault extends Lambda implements Function0 {
    public static final FirstOpenDateDefault INSTANCE = new FirstOpenDateDefault();

    FirstOpenDateDefault() {
        super(0);
    }

    @Override
    public Object invoke() {
        return defaultValue();
    }

    public final long defaultValue() {
        return 0L;
    }
}
