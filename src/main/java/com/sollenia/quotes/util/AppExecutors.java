/*
 * Supplies a background executor and a main-thread executor to callers. The no-argument
 * constructor uses a single-thread executor, so background tasks run one at a time in submission
 * order.
 */
package com.sollenia.quotes.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AppExecutors {
    private final Executor backgroundExecutor;
    private final Executor mainExecutor;

    public AppExecutors() {
        this(Executors.newSingleThreadExecutor(), new MainThreadExecutor());
    }

    public AppExecutors(Executor backgroundExecutor, Executor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    private static final class MainThreadExecutor implements Executor {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public MainThreadExecutor() {}

        @Override
        public void execute(Runnable runnable) {
            // Posting queues the task on the main looper, so it runs later even when execute is
            // called on the main thread.
            mainHandler.post(runnable);
        }
    }

    public final Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public final Executor getMainExecutor() {
        return mainExecutor;
    }
}
