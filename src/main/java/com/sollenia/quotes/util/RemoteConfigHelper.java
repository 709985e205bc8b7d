package com.sollenia.quotes.util;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;
import com.sollenia.quotes.util.analytics.AnalyticsEvents;

import g.d0.c.l;
import g.d0.c.p;
import g.d0.d.s;
import g.w;
import g.y.x;

/**
 * Fetches remote config and reports a status string to a callback, giving up after 5 seconds. Once
 * the lifecycle is destroyed, no callback is delivered.
 */
public final class RemoteConfigHelper implements LifecycleObserver {
    private final FirebaseRemoteConfig remoteConfig;
    private final Handler handler;
    private boolean active;

    public RemoteConfigHelper(Context context, Lifecycle lifecycle) {
        this.remoteConfig = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE);
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one. The timeout then runs on that thread.
        this.handler = new Handler();
        lifecycle.a(this);
        active = true;
    }

    private void fetchMainCurrency(final l<? super String, w> callback) {
        // If the previous fetch succeeded, the callback gets "success" at once, with no trace and
        // no timeout.
        if (isLastFetchSuccessful()) {
            callback.i("success");
            return;
        }
        AnalyticsEvents.PerformanceTrace trace = new AnalyticsEvents.PerformanceTrace("mainCurrencyFetch");
        trace.start();

        // ref stays null until a successful completion stores its result, and the timeout checks
        // it.
        final s<Boolean> ref = new s<>();
        ref.a = null;

        // Reports a timeout unless the fetch has completed with a result within 5 seconds
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (!g.d0.d.i.a(ref.a, true)) {
                    // Nothing sets active back to true. After one timeout, every later completion
                    // on this instance is ignored, so later fetches can only report "timeout" or
                    // the cached "success".
                    RemoteConfigHelper.setActive(RemoteConfigHelper.this, false);
                    callback.i("timeout");
                }
            }
        };

        handler.postDelayed(runnable, 5000);

        remoteConfig.d().b(new e.b.a.c.j.c_2<Boolean>() {
            @Override
            public final void a(e.b.a.c.j.h_2<Boolean> task) {
                // The trace is stopped even when the helper is inactive, so every started trace
                // ends when its fetch completes.
                trace.stop();
                if (isActive(RemoteConfigHelper.this)) {
                    // Cancelling the pending timeout keeps the callback to one call per fetch.
                    getHandler(RemoteConfigHelper.this).removeCallbacks(runnable);

                    final String status;
                    if (task.o()) {
                        ref.a = task.k();
                        status = "success";
                    } else {
                        Exception exception = task.j();
                        Class clazz;
                        String className = null;

                        // A failure with no exception gives "error: null". Otherwise the result
                        // looks like "error: IOException".
                        if (exception != null && (clazz = exception.getClass()) != null) {
                            className = clazz.getSimpleName();
                        }
                        status = "error: " + className;
                    }

                    callback.i(status);
                }
            }
        });
    }

    private final boolean isLastFetchSuccessful() {
        return remoteConfig.f().a() == -1;
    }

    public final void fetchWithDefault(final String key, String defaultValue, final p<? super String, ? super String, w> callback) {
        remoteConfig.p(x.b(g.s.a(key, defaultValue)));

        // Adapts the one-argument status callback to the two-argument one. It passes the status
        // and the config's value for key, read at delivery time.
        final class ResultCallback extends g.d0.d.j implements l {
            ResultCallback() {
                super(1);
            }

            public final void deliver(String result) {
                callback.g(result, RemoteConfigHelper.getRemoteConfig(RemoteConfigHelper.this).i(key));
            }

            @Override
            public Object i(Object o) {
                deliver((String) o);
                return w.a;
            }
        }
        fetchMainCurrency(new ResultCallback());
    }

    /**
     * Static accessors let the inner callback classes reach private state.
     */
    public static final Handler getHandler(RemoteConfigHelper remoteConfigHelper) {
        return remoteConfigHelper.handler;
    }

    public static final FirebaseRemoteConfig getRemoteConfig(RemoteConfigHelper remoteConfigHelper) {
        return remoteConfigHelper.remoteConfig;
    }

    public static final boolean isActive(RemoteConfigHelper remoteConfigHelper) {
        return remoteConfigHelper.active;
    }

    public static final void setActive(RemoteConfigHelper remoteConfigHelper, boolean active) {
        remoteConfigHelper.active = active;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        // Clearing active drops late completions. Removing all pending messages cancels any
        // outstanding timeout, so no callback runs after destroy.
        this.active = false;
        this.handler.removeCallbacksAndMessages(null);
    }
}
