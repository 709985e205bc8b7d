/*
 * Runs one request against the Play Store in-app billing service and wraps the outcome in a
 * BillingResult. A subclass supplies sendRequest, which makes the remote call, and parseResponse,
 * which turns the reply Bundle into the payload. execute times executeRequest, which binds the
 * service, blocks on BillingConnection.takeService until the service callback has delivered the
 * binder, sends the request, unbinds, and then maps the reply's RESPONSE_CODE. Because of that
 * blocking wait, execute must be called off the main thread.
 */
package e.d.a.a.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.android.vending.billing.IInAppBillingService;

public abstract class BillingRequest<T> {

    BillingRequest(String tag) {
        String prefix = "[" + tag + "] ";
    }

    /**
     * Resolves the billing bind intent to a concrete service component and binds it. Failures turn
     * into BillingException codes: 1 when nothing resolves or the first match has no ServiceInfo,
     * 3 when the match is not in the com.android.vending package or has no class name, and 2 when
     * bindService refuses. Only the first resolved service is considered.
     */
    private BillingConnection bindService(Context context) throws BillingException {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);

        if (services != null && !services.isEmpty()) {
            ServiceInfo serviceInfo = services.get(0).serviceInfo;
            if (serviceInfo != null) {
                String packageName = serviceInfo.packageName;
                String className = serviceInfo.name;
                if ("com.android.vending".equals(packageName) && className != null) {
                    ComponentName component = new ComponentName(packageName, className);
                    Intent intent = new Intent(serviceIntent);
                    intent.setComponent(component);
                    BillingConnection connection = new BillingConnection();
                    // Flag value 1 is Context.BIND_AUTO_CREATE, so the service is created if it is
                    // not already running.
                    if (!context.bindService(intent, connection, 1)) {
                        throw new BillingException(2);
                    } else {
                        return connection;
                    }
                } else {
                    throw new BillingException(3);
                }
            } else {
                throw new BillingException(1);
            }
        } else {
            throw new BillingException(1);
        }
    }

    /**
     * The application context is used so that the binding is not tied to an Activity's lifetime.
     */
    private BillingResult<T> executeRequest(Context context) {
        context = context.getApplicationContext();
        Bundle bundle;
        int errorCode;
        // takeService blocks until onServiceConnected runs, and that callback is delivered on the
        // main thread, so waiting on the main thread would never return; calls from the main
        // thread therefore throw.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("not in main thread");
        } else {
            try {
                debug("connect...");
                BillingRequest.BillingConnection connection = bindService(context);
                debug("retrieve service...");
                IInAppBillingService service = connection.takeService();
                debug("perform request...");
                bundle = sendRequest(service);
                debug("disconnect...");
                context.unbindService(connection);
                debug("parse response...");
                // A non-zero code from the service becomes BillingResult.error, which stores it
                // encoded. Local failures fall through to failure() with the raw code: 4 for
                // RemoteException, 5 when the wait is interrupted, or the BillingException code (1
                // to 3) from bindService.
                errorCode = bundle.getInt("RESPONSE_CODE");
                if (errorCode != 0) {
                    return BillingResult.error(errorCode);
                } else {
                    return BillingResult.success(parseResponse(bundle));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                errorCode = 4;
            } catch (BillingException e) {
                errorCode = e.getResponseCode();
            } catch (InterruptedException e) {
                errorCode = 5;
            }

            return BillingResult.failure(errorCode);
        }
    }

    /**
     * Hook that does nothing here; a subclass can override it to receive the progress messages and
     * the timing line from execute.
     */
    protected void debug(String debugMessage) {
    }

    abstract T parseResponse(Bundle bundle);

    abstract Bundle sendRequest(IInAppBillingService service) throws RemoteException;

    /**
     * Public entry point; it returns a result for every handled failure and does not throw them,
     * and it reports the elapsed milliseconds through debug.
     */
    public BillingResult<T> execute(Context context) {
        long start = System.currentTimeMillis();
        BillingResult<T> result = executeRequest(context);
        debug(String.format("result (%sms): %s", System.currentTimeMillis() - start, result));
        return result;
    }

    /**
     * ServiceConnection that hands the binder from the binding callback to the thread waiting in
     * takeService; the AtomicReference is both the slot and the monitor.
     */
    private static class BillingConnection implements ServiceConnection {
        private final AtomicReference<IInAppBillingService> service;

        private BillingConnection() {
            this.service = new AtomicReference<>();
        }

        /**
         * Waits on the reference's monitor until a service has been set. The loop re-checks after
         * each wakeup, so a spurious wakeup or a callback that arrived before the wait began is
         * handled either way.
         */
        IInAppBillingService takeService() throws InterruptedException {
            synchronized (this.service) {
                while (true) {
                    if (this.service.get() != null) {
                        break;
                    }

                    this.service.wait();
                }
            }

            return this.service.get();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (this.service) {
                // The binder is converted to the AIDL interface before it is published, and
                // notifyAll wakes the waiting thread while the lock is still held.
                this.service.set(IInAppBillingService.Stub.asInterface(service));
                this.service.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
