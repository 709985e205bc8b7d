package com.sollenia.quotes.util;

import kotlin.jvm.functions.Function0;

/**
 * Keeps no state: the tag is accepted and then discarded.
 */
public final class LogTag {

    public LogTag(Class<?> cls) {
        this(cls.getSimpleName());
    }

    public LogTag(String tag) {}

    /**
     * Debug message; like the tag, it is discarded.
     */
    public void d(Function0<String> message) {}

    /**
     * Verbose message; like the tag, it is discarded.
     */
    public void v(Function0<String> message) {}

}
