/*
 * Zero-argument Kotlin function whose shared INSTANCE supplies an empty list as the default for
 * AppState's coachMarkDismissedIds preference.
 */
package com.sollenia.quotes;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CoachMarksDefault extends Lambda<List<String>> implements Function0<List<String>> {
    public static final CoachMarksDefault INSTANCE = new CoachMarksDefault();

    CoachMarksDefault() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public final List<String> invoke() {
        return CollectionsKt.emptyList();
    }
}
