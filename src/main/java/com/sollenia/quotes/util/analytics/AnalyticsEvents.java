/*
 * Turns app actions into named Firebase Analytics events with fixed parameter names, and also sets
 * a license user property and wraps Firebase Performance traces. Each log method builds an Event
 * from a lazily created AnalyticsTracker, fills it and sends it. The tracker is constructed with
 * debug false, so it is never disabled. Error codes are written as at least four hex digits after
 * "0x", and the Event cuts every string value to 100 characters, on top of any shortening done
 * here.
 */
package com.sollenia.quotes.util.analytics;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.sollenia.quotes.billing.CodeEncoder;
import com.sollenia.quotes.billing.LicenseStatus;
import com.sollenia.quotes.billing.SkuInfo;
import com.sollenia.quotes.license.model.LicInfo;

import app.core.lib.common.StringUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

public final class AnalyticsEvents {
    private final Context context;
    private final boolean debug;
    /**
     * Created on first use by the initializer below, so no tracker exists until the first log or
     * user-property call.
     */
    private final Lazy<AnalyticsTracker> tracker;

    public AnalyticsEvents(Context context) {
        this.context = context;
        this.debug = false;
        final class TrackerInitializer extends Lambda<AnalyticsTracker> implements Function0<AnalyticsTracker> {
            TrackerInitializer() {
                super(0);
            }

            @Override
            public final AnalyticsTracker invoke() {
                // The debug flag becomes the tracker's disabled flag.
                return new AnalyticsTracker(AnalyticsEvents.this.getContext(), debug);
            }
        }
        this.tracker = LazyKt.lazy(new TrackerInitializer());
    }

    private final AnalyticsTracker getTracker() {
        return this.tracker.getValue();
    }

    private final String sourceName(int id) {
        // Only source id 1 has a name, and any other id throws. sneakyThrow lets that checked
        // exception leave without a throws clause, so callers of formatLicenseId fail for unknown
        // sources.
        try {
            if (id == 1) {
                return "play_inapp";
            }
            throw new Exception("unkn src: id=" + id);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final String formatLicenseId(LicInfo licInfo) {
        // For source id 1 and license id L the result is "play_inapp:L".
        return sourceName(licInfo.getSourceId()) + ":" + licInfo.getLicenseId();
    }

    /**
     * The label is always sent; message and origin are left out when null.
     */
    private final void logException(String label, String message, String origin) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("exception");
        newEvent.putString("label", label);
        if (message != null) {
            newEvent.putString("message", message);
        }
        if (origin != null) {
            newEvent.putString("origin", origin);
        }
        newEvent.send();
    }

    // Joins ids with "|" while the result stays within 100 characters
    private final String joinIds(Iterable<String> ids) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = ids.iterator();
        while (it.hasNext()) {
            String id = it.next();
            // The check counts the "|" added before the id. The first id that doesn't fit ends the
            // loop, so shorter ids after it are also dropped. If the first id is over 100 chars,
            // the result is "".
            if (sb.length() + (sb.length() > 0 ? 1 : 0) + id.length() > 100) {
                // With ids of 60 and 50 characters, the first fits, then 60 + 1 + 50 = 111 exceeds
                // 100, so only the first is kept.
                break;
            }
            // Adds the separator only after something is already in the builder, so ids "a" and
            // "b" give "a|b".
            boolean notEmpty = true;
            if (sb.length() <= 0) {
                notEmpty = false;
            }
            if (notEmpty) {
                sb.append("|");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    public final void logAddToCart(SkuInfo skuInfo, LicInfo licInfo, String screen) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("add_to_cart");
        newEvent.putString("item_id", licInfo.getProductId());
        // Quantity is fixed at 1, and the same price goes into both price and value.
        newEvent.putLong("quantity", 1);
        newEvent.putDouble("price", skuInfo.getPrice());
        newEvent.putDouble("value", skuInfo.getPrice());
        newEvent.putString("currency", skuInfo.getCurrency());
        newEvent.send();
        // The second event is built after add_to_cart has been sent. If formatLicenseId throws for
        // an unknown source, add_to_cart is still recorded but the purchase event isn't.
        AnalyticsTracker.Event purchaseEvent = getTracker().newEvent("ecommerce_purchase");
        purchaseEvent.putString("item_id", licInfo.getProductId());
        purchaseEvent.putDouble("value", skuInfo.getPrice());
        purchaseEvent.putString("currency", skuInfo.getCurrency());
        purchaseEvent.putString("transaction_id", formatLicenseId(licInfo));
        purchaseEvent.putString("screen", screen);
        purchaseEvent.send();
    }

    public final void logApiError(int errorCode) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("api_error");
        // For example, 42 becomes "0x002a"; larger codes keep all their digits, so 0x12345 becomes
        // "0x12345".
        newEvent.putString("error", String.format("0x%04x", errorCode));
        newEvent.send();
    }

    public final void logDailyUpdate(Iterable<String> watchlistIds, String priceChangeNotif, int widgetsCount, int updatePeriod, String launcher) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("daily_update");
        // The Iterable is walked twice, once here and once in joinIds, so it must yield the same
        // ids again. The size counts every id even when the joined list is cut.
        newEvent.putLong("watchlistSize", CollectionsKt.count(watchlistIds));
        newEvent.putString("watchlistIds", joinIds(watchlistIds));
        newEvent.putString("priceChangeNotif", priceChangeNotif);
        newEvent.putLong("widgetsCount", widgetsCount);
        newEvent.putLong("updatePeriod", updatePeriod);
        newEvent.putString("launcher", launcher);
        newEvent.send();
    }

    public final void logDialogContact(String result, String screen) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("dialog_contact");
        newEvent.putString("result", result);
        newEvent.putString("screen", screen);
        newEvent.send();
    }

    public final void logDialogSale(String itemId, Integer errorCode) {
        String error;
        AnalyticsTracker.Event newEvent = getTracker().newEvent("dialog_sale");
        newEvent.putString("item_id", itemId);
        // A null code leaves the error parameter out, since putString drops null values.
        if (errorCode != null) {
            error = String.format("0x%04x", errorCode);
        } else {
            error = null;
        }
        newEvent.putString("error", error);
        newEvent.send();
    }

    public final void logDialogUnlock(String itemId, Integer errorCode, String origin) {
        String error;
        AnalyticsTracker.Event newEvent = getTracker().newEvent("dialog_unlock");
        newEvent.putString("item_id", itemId);
        if (errorCode != null) {
            error = String.format("0x%04x", errorCode);
        } else {
            error = null;
        }
        newEvent.putString("error", error);
        // Origin, like error, is left out when null.
        newEvent.putString("origin", origin);
        newEvent.send();
    }

    public final void logError(Throwable error, String origin) {
        // Reports the innermost cause, so a wrapper exception is replaced by the one that started
        // the chain.
        while (error.getCause() != null) {
            error = error.getCause();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(error.getClass().getSimpleName());
        Context appContext = this.context;
        // A ".debug" suffix is removed so frames match the package in debug and release builds
        // alike; with package "a.b.debug" the prefix is "a.b".
        String packagePrefix = StringsKt.removeSuffix(appContext.getPackageName(), ".debug");
        StackTraceElement[] stackTrace = error.getStackTrace();
        StackTraceElement stackTraceElement = null;
        boolean isEmpty = true;
        if (!(stackTrace.length == 0)) {
            isEmpty = false;
        }
        if (!isEmpty) {
            int length = stackTrace.length;
            int index = 0;
            // Prefer the first frame from the app's own package
            while (true) {
                if (index >= length) {
                    break;
                }
                StackTraceElement it = stackTrace[index];
                if (StringsKt.startsWith(it.getClassName(), packagePrefix, false)) {
                    stackTraceElement = it;
                    break;
                }
                index++;
            }
            if (stackTraceElement == null) {
                // When no frame belongs to the app, the top frame is used; an empty trace skips
                // this block and leaves the label as just the class name.
                stackTraceElement = stackTrace[0];
            }
            StackTraceElement el = stackTraceElement;
            sb.append(" at ");
            // Only the prefix is removed, not the whole name: an IOException thrown in method
            // "load" of frame class "a.b.net.Api" gives "IOException at .net.Api.load".
            String className = StringsKt.replace(el.getClassName(), packagePrefix, "", false);
            sb.append(className);
            sb.append(".");
            sb.append(el.getMethodName());
        }
        String message = error.getMessage();
        // Package names are stripped from the message too, and it then goes through
        // StringUtils.truncate with 500. putString later keeps only the first 100 characters, so
        // the event's message is at most 100 characters.
        String strippedMessage = message != null ? StringsKt.replace(message, packagePrefix, "", false) : null;
        String shortMessage = StringUtils.truncate(strippedMessage, 500);
        logException(sb.toString(), shortMessage, origin);
    }

    public final void logHadClick(String label) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("had_click");
        newEvent.putString("label", label);
        newEvent.send();
    }

    public final void logLicenseActivated(LicInfo licInfo, boolean restored) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("license_activated");
        newEvent.putString("item_id", licInfo.getProductId());
        // license_id uses the same "source:licenseId" form as the purchase transaction_id, and
        // throws for unknown sources.
        newEvent.putString("license_id", formatLicenseId(licInfo));
        // A restored license is labelled "restored", any other "new".
        newEvent.putString("label", restored ? "restored" : "new");
        newEvent.send();
    }

    public final void logLicenseNotFound(Integer errorCode) {
        String error;
        AnalyticsTracker.Event newEvent = getTracker().newEvent("license_not_found");
        if (errorCode != null) {
            error = String.format("0x%04x", errorCode);
        } else {
            error = null;
        }
        newEvent.putString("error", error);
        newEvent.send();
    }

    public final void logLicenseResult(LicenseStatus licenseStatus) {
        String license;
        if (licenseStatus == null) {
            license = "none";
        } else if (licenseStatus.isActive()) {
            license = "valid";
        } else {
            // Null means no license, an active status is "valid", and any other status is reported
            // as "err_" plus its encoded code in hex.
            license = "err_" + String.format("0x%04x", CodeEncoder.instance.encodeStatus(licenseStatus));
        }
        // This goes through setUserProperty, so no event is sent.
        getTracker().setUserProperty("license", license);
    }

    public final void logManualSync(String origin, boolean overdue) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("manual_sync");
        newEvent.putString("origin", origin);
        // Sent as the string "true" or "false", not as a number.
        newEvent.putString("isOverdue", String.valueOf(overdue));
        newEvent.send();
    }

    public final void logNotifAction(String action) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("notif_action");
        newEvent.putString("action", action);
        newEvent.send();
    }

    public final void logNotifHide(Iterable<String> quoteIds) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("notif_hide");
        // No item limit is set, so all ids are joined, but the Event still cuts the result to 100
        // characters.
        newEvent.putString("quoteIds", CollectionsKt.joinToString(quoteIds, "|", "", "", -1, "...", null));
        newEvent.send();
    }

    public final void logNotifShow(Iterable<String> quoteIds) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("notif_show");
        newEvent.putString("quoteIds", CollectionsKt.joinToString(quoteIds, "|", "", "", -1, "...", null));
        newEvent.send();
    }

    public final void logOnboardingResult(String style, List<String> assets) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("onbrd_result");
        newEvent.putString("style", style);
        // An empty list leaves mainAsset out. The rest of the list goes through joinIds, which
        // gives "" when nothing is left, and that empty string is still sent.
        newEvent.putString("mainAsset", CollectionsKt.firstOrNull(assets));
        newEvent.putString("additionalAssets", joinIds(CollectionsKt.drop(assets, 1)));
        newEvent.send();
    }

    public final void logOnboardingStart(String cfgLoadResult, String style, String mainAsset) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("onbrd_start");
        newEvent.putString("cfgLoadResult", cfgLoadResult);
        newEvent.putString("style", style);
        newEvent.putString("mainAsset", mainAsset);
        newEvent.send();
    }

    public final void logOverdueSync(String origin) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("overdue_sync");
        newEvent.putString("origin", origin);
        newEvent.send();
    }

    public final void logPurchaseAttempt(String itemId, boolean success, Integer errorCode, String screen) {
        String result;
        // An error code takes precedence over the success flag: code 7 gives "err_0x0007" whatever
        // success is.
        if (errorCode != null) {
            result = "err_" + String.format("0x%04x", errorCode);
        } else {
            result = success ? "success" : "canceled";
        }
        AnalyticsTracker.Event newEvent = getTracker().newEvent("purchase_attempt");
        newEvent.putString("item_id", itemId);
        newEvent.putString("result", result);
        newEvent.putString("screen", screen);
        newEvent.send();
    }

    public final void logPurchaseError(String itemId, int errorCode, String screen) {
        // Unlike logPurchaseAttempt, the code here is a non-null int, so error is always present.
        AnalyticsTracker.Event newEvent = getTracker().newEvent("purchase_error");
        newEvent.putString("item_id", itemId);
        newEvent.putString("error", String.format("0x%04x", errorCode));
        newEvent.putString("screen", screen);
        newEvent.send();
    }

    public final void logRateIt() {
        // Sends an event with no parameters, so its bundle stays null.
        getTracker().newEvent("rate_it").send();
    }

    public final void logScreenLicenseInfo(String itemId, Integer errorCode, String origin) {
        String error;
        AnalyticsTracker.Event newEvent = getTracker().newEvent("screen_lic_info");
        newEvent.putString("item_id", itemId);
        if (errorCode != null) {
            error = String.format("0x%04x", errorCode);
        } else {
            error = null;
        }
        newEvent.putString("error", error);
        newEvent.putString("origin", origin);
        newEvent.send();
    }

    public final void logWatchlistAdd(String quoteId) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("watchlist_add");
        newEvent.putString("quoteId", quoteId);
        newEvent.send();
    }

    public final void logWatchlistRemove(String quoteId) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("watchlist_remove");
        newEvent.putString("quoteId", quoteId);
        newEvent.send();
    }

    public final void logWatchlistRename(String quoteId, String name) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("watchlist_rename");
        newEvent.putString("quoteId", quoteId);
        if (name == null) {
            // A missing name is sent as the text "null" rather than left out.
            name = "null";
        }
        newEvent.putString("name", name);
        newEvent.send();
    }

    public final void logWatchlistReorder(String quoteId, int position) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("watchlist_reorder");
        newEvent.putString("quoteId", quoteId);
        newEvent.putLong("position", position);
        newEvent.send();
    }

    public final void logWidgetAction(String action) {
        AnalyticsTracker.Event newEvent = getTracker().newEvent("widget_action");
        newEvent.putString("action", action);
        newEvent.send();
    }

    public final void logWidgetAdded() {
        getTracker().newEvent("widget_added").send();
    }

    public final void logWidgetRemoved() {
        getTracker().newEvent("widget_removed").send();
    }

    public final void logYadClosed() {
        getTracker().newEvent("yad_closed").send();
    }

    public final void logYadLeftApp() {
        getTracker().newEvent("yad_left_app").send();
    }

    public final void logYadLoadError(String errorDescription) {
        // A null description drops the only parameter, leaving an event with a null bundle.
        AnalyticsTracker.Event newEvent = getTracker().newEvent("yad_load_error");
        newEvent.putString("error", errorDescription);
        newEvent.send();
    }

    public final void logYadLoaded() {
        getTracker().newEvent("yad_loaded").send();
    }

    public final void logYadOpened() {
        getTracker().newEvent("yad_opened").send();
    }

    /**
     * Used by the tracker initializer to read the context when the tracker is first needed.
     */
    public final Context getContext() {
        return this.context;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Wraps one named Firebase Performance trace; start must be called before stop for the trace
     * to measure anything.
     */
    public static final class PerformanceTrace {
        private final Trace trace;

        public PerformanceTrace(String name) {
            this.trace = FirebasePerformance.getInstance().newTrace(name);
        }

        public final void start() {
            this.trace.start();
        }

        public final void stop() {
            this.trace.stop();
        }
    }
}
