/*
 * Builds named analytics events and hands them to Firebase Analytics. Callers get an Event from
 * newEvent, add parameters with the put methods, and call send, which passes the event back to its
 * tracker. The tracker logs the event unless it was built as disabled. The FirebaseAnalytics
 * instance is fetched lazily on the first send or user-property call.
 */
package com.sollenia.quotes.util.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollenia.quotes.util.LogTag;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class AnalyticsTracker {
    private static final LogTag logTag = new LogTag(AnalyticsTracker.class);

    private final Context context;
    private final boolean disabled;
    private final Lazy<FirebaseAnalytics> analytics;

    public AnalyticsTracker(Context context, boolean disabled) {
        this.context = context;
        this.disabled = disabled;

        final class AnalyticsInitializer extends Lambda<FirebaseAnalytics> implements Function0<FirebaseAnalytics> {
            AnalyticsInitializer() {
                super(0);
            }

            @Override
            public final FirebaseAnalytics invoke() {
                return FirebaseAnalytics.getInstance(context);
            }
        }
        this.analytics = LazyKt.lazy(new AnalyticsInitializer());
    }

    private final FirebaseAnalytics getAnalytics() {
        return this.analytics.getValue();
    }

    private final void send(Event event) {
        if (!this.disabled) {
            getAnalytics().logEvent(event.getName(), event.getParams());
        }
    }

    public final Event newEvent(String name) {
        return new Event(this, name);
    }

    public final void setUserProperty(String key, String value) {
        // Unlike send, this ignores the disabled flag.
        getAnalytics().setUserProperty(key, value);
    }

    public static final class Event {
        /**
         * Stays null until the first parameter is added, so an event with none is logged with a
         * null bundle.
         */
        private Bundle params;
        private final AnalyticsTracker tracker;
        private final String name;

        public Event(AnalyticsTracker analyticsTracker, String name) {
            this.tracker = analyticsTracker;
            this.name = name;
        }

        /**
         * The lock makes two threads adding the first parameters share one bundle instead of each
         * creating its own.
         */
        private final Bundle getOrCreateParams() {
            Bundle bundle;
            synchronized (this) {
                if (this.params == null) {
                    this.params = new Bundle();
                }
                bundle = this.params;
                Intrinsics.checkNotNull(bundle);
            }
            return bundle;
        }

        private final void removeParam(String key) {
            // With no bundle yet there is nothing to remove, and the check avoids creating an
            // empty one.
            if (this.params != null) {
                getOrCreateParams().remove(key);
            }
        }

        public final String getName() {
            return this.name;
        }

        public final Bundle getParams() {
            return this.params;
        }

        public final Event putDouble(String key, double value) {
            getOrCreateParams().putDouble(key, value);
            return this;
        }

        public final Event putLong(String key, long value) {
            getOrCreateParams().putLong(key, value);
            return this;
        }

        public final Event putString(String key, String value) {
            if (value != null) {
                // Values longer than 100 characters are cut to their first 100: a 150-character
                // message keeps characters 0 to 99.
                getOrCreateParams().putString(key, StringsKt.take(value, 100));
            } else {
                // A null value removes any earlier value under the key rather than storing null,
                // so the parameter is left out.
                removeParam(key);
            }
            return this;
        }

        public final void send() {
            this.tracker.send(this);
        }
    }
}
