package com.sollenia.quotes.ui.widgets;

import android.app.Activity;
import android.view.View;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ViewFindersKt {

    /**
     * The lookup runs on first access, so this can be created before the layout is set. It throws
     * then if the id is absent.
     */
    public static <T extends View> Lazy<T> lazyActivityView(Activity activity, int id) {
        return lazyOf(() -> {
            T view = findActivityView(activity, id);
            Intrinsics.checkNotNull(view);
            return view;
        });
    }

    public static <T extends View> Lazy<T> lazyChildView(View parent, int id) {
        return lazyOf(() -> {
            T view = findChildView(parent, id);
            Intrinsics.checkNotNull(view);
            return view;
        });
    }

    /**
     * Returns null when not found. A wrong T fails with ClassCastException where the caller uses
     * it.
     */
    public static <T extends View> T findActivityView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static <T extends View> T findChildView(View view, int id) {
        return view.findViewById(id);
    }

    private static <T> Lazy<T> lazyOf(Function0<? extends T> function) {
        // NONE means no locking, so these must be used from a single thread.
        return LazyKt.lazy(LazyThreadSafetyMode.NONE, function);
    }
}
