package com.sollenia.quotes.util;

import android.os.Handler;
import android.os.Looper;

import g.d0.c.l;
import g.d0.d.j;
import g.w;

/**
 * A function object that takes a Throwable and rethrows it on the main thread. There it surfaces
 * as an uncaught exception instead of being lost on a worker thread.
 */
final class ThrowPoster extends j implements l {
    public static final ThrowPoster INSTANCE = new ThrowPoster();

    ThrowPoster() {
        super(1);
    }

    public final void postToMain(Throwable throwable) {
        new Handler(Looper.getMainLooper()).post(new RethrowRunnable(throwable));
    }

    @Override
    public Object i(Object o) {
        postToMain((Throwable) o);
        return w.a;
    }
}
