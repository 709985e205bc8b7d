/*
 * Zero-argument Kotlin function whose shared INSTANCE supplies false as the default for AppState's
 * wasAlreadyOverdue preference.
 */
package com.sollenia.quotes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OverdueDefault extends Lambda implements Function0 {
    public static final OverdueDefault INSTANCE = new OverdueDefault();

    OverdueDefault() {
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
