/*
 * Zero-argument Kotlin function whose shared INSTANCE supplies -1 as the default for AppState's
 * saleDontShowIndex preference.
 */
package com.sollenia.quotes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SaleIndexDefault extends Lambda implements Function0 {
    public static final SaleIndexDefault INSTANCE = new SaleIndexDefault();

    SaleIndexDefault() {
        super(0);
    }

    @Override
    public Object invoke() {
        return defaultValue();
    }

    public final int defaultValue() {
        return -1;
    }
}
