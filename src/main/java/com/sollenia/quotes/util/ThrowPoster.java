/*
 * Singleton function handed to Anko's doAsync as its exception handler. Each throwable it receives
 * is posted to the main looper inside a RethrowRunnable, so a background failure is raised again
 * on the main thread.
 */
package com.sollenia.quotes.util;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ThrowPoster extends Lambda implements Function1 {
    public static final ThrowPoster INSTANCE = new ThrowPoster();

    ThrowPoster() {
        super(1);
    }

    public final void postToMain(Throwable throwable) {
        new Handler(Looper.getMainLooper()).post(new RethrowRunnable(throwable));
    }

    @Override
    public Object invoke(Object o) {
        postToMain((Throwable) o);
        return Unit.INSTANCE;
    }
}
