/*
 * Fetches and activates Firebase Remote Config, then reports a status string and the current value
 * for a requested key. fetchWithDefault registers a default for the key and runs
 * fetchMainCurrency. That method answers "success" at once if the last fetch succeeded; otherwise
 * it starts a fetch that races a 5-second timeout posted on the handler. The lifecycle passed in
 * calls onDestroy, after which pending timeouts are dropped and late fetch results are ignored.
 */
package com.sollenia.quotes.util;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;
import com.sollenia.quotes.util.analytics.AnalyticsEvents;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class RemoteConfigHelper implements LifecycleObserver {
    private final FirebaseRemoteConfig remoteConfig;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the helper, and the timeout runs on that thread.
     */
    private final Handler handler;
    /**
     * Cleared on destroy so a fetch completing afterwards doesn't call back.
     */
    private boolean active;

    public RemoteConfigHelper(Context context, Lifecycle lifecycle) {
        this.remoteConfig = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE);
        this.handler = new Handler();
        lifecycle.addObserver(this);
        active = true;
    }

    private void fetchMainCurrency(final Function1<? super String, Unit> callback) {
        // Skips the network and the trace entirely when a previous fetch already succeeded.
        if (isLastFetchSuccessful()) {
            callback.invoke("success");
            return;
        }
        AnalyticsEvents.PerformanceTrace trace = new AnalyticsEvents.PerformanceTrace("mainCurrencyFetch");
        trace.start();

        // ref stays null until a successful completion stores its result, and the timeout checks
        // it. A timeout sets it to false, so this fetch's late completion is ignored.
        final Ref.ObjectRef<Boolean> ref = new Ref.ObjectRef<>();
        ref.element = null;

        // Reports a timeout unless the fetch has completed with a result within 5 seconds
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (!Intrinsics.areEqual(ref.element, true)) {
                    ref.element = false;
                    callback.invoke("timeout");
                }
            }
        };

        handler.postDelayed(runnable, 5000);

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public final void onComplete(Task<Boolean> task) {
                trace.stop();
                // Runs only if the timeout hasn't fired (it would have set ref to false) and the
                // helper isn't destroyed. Removing the runnable keeps the callback from being
                // invoked a second time.
                if (active && ref.element == null) {
                    handler.removeCallbacks(runnable);

                    final String status;
                    if (task.isSuccessful()) {
                        ref.element = task.getResult();
                        status = "success";
                    } else {
                        Exception exception = task.getException();
                        Class clazz;
                        String className = null;

                        if (exception != null && (clazz = exception.getClass()) != null) {
                            className = clazz.getSimpleName();
                        }
                        // A failure with no exception yields "error: null".
                        status = "error: " + className;
                    }

                    callback.invoke(status);
                }
            }
        });
    }

    private final boolean isLastFetchSuccessful() {
        return remoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS;
    }

    public final void fetchWithDefault(final String key, String defaultValue, final Function2<? super String, ? super String, Unit> callback) {
        remoteConfig.setDefaultsAsync(MapsKt.<String, Object>mapOf(TuplesKt.<String, Object>to(key, defaultValue)));

        final class ResultCallback extends Lambda implements Function1 {
            ResultCallback() {
                super(1);
            }

            public final void deliver(String result) {
                // The value is read at delivery time, so on "timeout" or an error it comes from
                // whatever config is active then, falling back to the registered default.
                callback.invoke(result, remoteConfig.getString(key));
            }

            @Override
            public Object invoke(Object o) {
                deliver((String) o);
                return Unit.INSTANCE;
            }
        }
        fetchMainCurrency(new ResultCallback());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        this.active = false;
        // Drops the pending timeout so it can't fire after destroy.
        this.handler.removeCallbacksAndMessages(null);
    }
}
