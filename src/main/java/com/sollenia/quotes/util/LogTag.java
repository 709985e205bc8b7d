package com.sollenia.quotes.util;

/**
 * Keeps no state: the tag is accepted and then discarded.
 */
public final class LogTag {

    public LogTag(Class<?> cls) {
        this(cls.getSimpleName());
    }

    public LogTag(String tag) {}

}
