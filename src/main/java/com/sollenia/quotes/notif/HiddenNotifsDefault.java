/*
 * Supplies the default for the stored hidden-notification map. It is a shared zero-argument
 * function that returns an empty map, and NotifInfoStore passes it to its hidden-notifications
 * preference.
 */
package com.sollenia.quotes.notif;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.joda.time.LocalDate;

final class HiddenNotifsDefault extends Lambda<Map<String, LocalDate>> implements Function0<Map<String, LocalDate>> {
    public static final HiddenNotifsDefault INSTANCE = new HiddenNotifsDefault();

    @Override
    public final Map<String, LocalDate> invoke() {
        return MapsKt.emptyMap();
    }

    HiddenNotifsDefault() {
        super(0);
    }
}
