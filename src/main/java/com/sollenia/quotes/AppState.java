/*
 * Keeps install and sync bookkeeping in the "install_info" preference store. Each property has a
 * typed Pref field, and its getter and setter pass that field this store plus the matching entry
 * of delegatedProperties. The constructor reads the installed version code, last update time and
 * debuggable flag from the platform. It then records the first-open date and version once while
 * the stored date is still 0, and compares the stored last-open version with the current one.
 * Update time and the debuggable flag live only in fields and are read again for each new
 * AppState.
 */
package com.sollenia.quotes;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sollenia.quotes.util.PrefsStore;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AppState extends PrefsStore<AppState> {
    // Property references passed to the delegates, indexed in declaration order
    static final KProperty[] delegatedProperties = {
            delegatedProperty("firstOpenDate", "getFirstOpenDate()J"),
            delegatedProperty("firstOpenVersion", "getFirstOpenVersion()Ljava/lang/Integer;"),
            delegatedProperty("lastOpenVersion", "getLastOpenVersion()Ljava/lang/Integer;"),
            delegatedProperty("lastSyncTime", "getLastSyncTime()Ljava/lang/Long;"),
            delegatedProperty("lastSyncAttemptTime", "getLastSyncAttemptTime()Ljava/lang/Long;"),
            delegatedProperty("syncErrorCount", "getSyncErrorCount()I"),
            delegatedProperty("lastSyncAttemptErrorCode", "getLastSyncAttemptErrorCode()Ljava/lang/Integer;"),
            delegatedProperty("isWatchlistInitialized", "isWatchlistInitialized()Z"),
            delegatedProperty("widgetsCount", "getWidgetsCount()I"),
            delegatedProperty("coachMarkDismissedIds", "getCoachMarkDismissedIds()Ljava/util/List;"),
            delegatedProperty("wasAlreadyOverdue", "getWasAlreadyOverdue()Z"),
            delegatedProperty("saleDontShowIndex", "getSaleDontShowIndex()I"),
            delegatedProperty("historyCutoff", "getHistoryCutoff()Ljava/lang/Long;")
    };

    /**
     * Defaults to 0 through FirstOpenDateDefault; the constructor reads 0 as first open not yet
     * recorded.
     */
    private final LongPref firstOpenDate = new LongPref("firstOpenDate", FirstOpenDateDefault.INSTANCE);
    /**
     * Has no default and stays null until FirstOpenInitializer writes the first-open version.
     */
    private final NullableIntPref firstOpenVersion = new NullableIntPref("firstOpenVersion");
    private final NullableIntPref lastOpenVersion = new NullableIntPref("lastOpenVersion");
    private final NullableLongPref lastSyncTime = new NullableLongPref("lastSyncTime");
    private final NullableLongPref lastSyncAttemptTime = new NullableLongPref("lastSyncAttemptTime");
    /**
     * Defaults to 0 through SyncErrorCountDefault.
     */
    private final IntPref syncErrorCount = new IntPref("syncErrorCount", SyncErrorCountDefault.INSTANCE);
    private final NullableIntPref lastSyncAttemptErrorCode = new NullableIntPref("lastSyncAttemptErrorCode");
    /**
     * Stored under the key isWatchlistInitialized, not under the field name.
     */
    private final BooleanPref watchlistInitialized =
            new BooleanPref("isWatchlistInitialized", false, WatchlistDefault.INSTANCE);
    private final IntPref widgetsCount = new IntPref("widgetsCount", WidgetsCountDefault.INSTANCE);
    private final StringListPref coachMarkDismissedIds =
            new StringListPref("coachMarkDismissedIds", false, CoachMarksDefault.INSTANCE);
    private final BooleanPref wasAlreadyOverdue =
            new BooleanPref("wasAlreadyOverdue", false, OverdueDefault.INSTANCE);
    /**
     * Defaults to -1 through SaleIndexDefault.
     */
    private final IntPref saleDontShowIndex = new IntPref("saleDontShowIndex", SaleIndexDefault.INSTANCE);
    private final NullableLongPref historyCutoff = new NullableLongPref("historyCutoff");

    // Read from the package manager, not stored.
    private final long updateTime;
    private final boolean debuggable;

    /**
     * onVersionChange receives the previous and current version codes; it runs only when a stored
     * last-open version exists and differs, so a fresh install never triggers it.
     */
    public AppState(Context context, Function2<? super Integer, ? super Integer, Unit> onVersionChange) {
        super(context, "install_info");

        int version;
        try {
            // Both values come from this package's PackageInfo, fetched twice with flags 0.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            updateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is checked, so rethrow passes it on unchecked and construction
            // fails with it.
            throw rethrow(e);
        }

        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Runs before the version check. A 0 date means no first open was recorded, and
        // FirstOpenInitializer, handed to edit, writes the current time and this version.
        if (getFirstOpenDate () == 0L) {
            edit(new FirstOpenInitializer(version));
        }

        Integer priorVersion = getLastOpenVersion ();
        // Example: stored 41 and current 42 calls onVersionChange(41, 42) and then stores 42;
        // stored null stores 42 with no callback; stored 42 changes nothing. The Integer is
        // unboxed for the comparison.
        if (priorVersion == null || priorVersion != version) {
            if (priorVersion != null) {
                onVersionChange.invoke(priorVersion, version);
            }
            setLastOpenVersion(version);
        }
    }

    /**
     * Builds a Kotlin mutable property reference owned by AppState from the property name and its
     * JVM getter signature. The result of Reflection.mutableProperty1 is not kept; the built
     * reference is returned.
     */
    private static KProperty delegatedProperty(String name, String getterSignature) {
        MutablePropertyReference1Impl reference =
                new MutablePropertyReference1Impl(AppState.class, name, getterSignature, 0);
        Reflection.mutableProperty1(reference);
        return reference;
    }

    public final void setWidgetsCount(int count) {
        // Each accessor's index must match that property's position in delegatedProperties, here 8
        // for widgetsCount, or the delegate gets another property's reference.
        widgetsCount.setValue(this, delegatedProperties[8], count);
    }

    public final List<String> getCoachMarkDismissedIds() {
        // Unchecked cast of the delegate's result to the list type.
        return (List) coachMarkDismissedIds.getValue(this, delegatedProperties[9]);
    }

    public final long getFirstOpenDate() {
        // The delegate returns a boxed value, so it is cast to Number and unboxed.
        return ((Number) firstOpenDate.getValue(this, delegatedProperties[0])).longValue();
    }

    public final Integer getLastOpenVersion() {
        return lastOpenVersion.getValue(this, delegatedProperties[2]);
    }

    public final Integer getLastSyncAttemptErrorCode() {
        return lastSyncAttemptErrorCode.getValue(this, delegatedProperties[6]);
    }

    public final Long getLastSyncAttemptTime() {
        return lastSyncAttemptTime.getValue(this, delegatedProperties[4]);
    }

    public final Long getLastSyncTime() {
        return lastSyncTime.getValue(this, delegatedProperties[3]);
    }

    public final int getSaleDontShowIndex() {
        return ((Number) saleDontShowIndex.getValue(this, delegatedProperties[11])).intValue();
    }

    public final int getSyncErrorCount() {
        return ((Number) syncErrorCount.getValue(this, delegatedProperties[5])).intValue();
    }

    public final boolean getWasAlreadyOverdue() {
        return (Boolean) wasAlreadyOverdue.getValue(this, delegatedProperties[10]);
    }

    public final int getWidgetsCount() {
        return ((Number) widgetsCount.getValue(this, delegatedProperties[8])).intValue();
    }

    public final boolean isWatchlistInitialized() {
        return (Boolean) watchlistInitialized.getValue(this, delegatedProperties[7]);
    }

    public final void setCoachMarkDismissedIds(List<String> ids) {
        coachMarkDismissedIds.setValue(this, delegatedProperties[9], ids);
    }

    public final void setFirstOpenDate(long date) {
        firstOpenDate.setValue(this, delegatedProperties[0], date);
    }

    public final void setFirstOpenVersion(Integer version) {
        firstOpenVersion.setValue(this, delegatedProperties[1], version);
    }

    public final void setLastOpenVersion(Integer version) {
        lastOpenVersion.setValue(this, delegatedProperties[2], version);
    }

    public final void setLastSyncAttemptErrorCode(Integer errorCode) {
        lastSyncAttemptErrorCode.setValue(this, delegatedProperties[6], errorCode);
    }

    public final void setLastSyncAttemptTime(Long time) {
        lastSyncAttemptTime.setValue(this, delegatedProperties[4], time);
    }

    public final void setLastSyncTime(Long time) {
        lastSyncTime.setValue(this, delegatedProperties[3], time);
    }

    public final void setSaleDontShowIndex(int index) {
        saleDontShowIndex.setValue(this, delegatedProperties[11], index);
    }

    public final void setSyncErrorCount(int count) {
        syncErrorCount.setValue(this, delegatedProperties[5], count);
    }

    public final void setWasAlreadyOverdue(boolean overdue) {
        wasAlreadyOverdue.setValue(this, delegatedProperties[10], overdue);
    }

    public final void setWatchlistInitialized(boolean initialized) {
        watchlistInitialized.setValue(this, delegatedProperties[7], initialized);
    }

    /**
     * The version this install first opened with, recorded once at first open; it names the
     * licence storage file.
     */
    public final int installNumber() {
        // Unboxes the stored Integer, so it throws NullPointerException while no first-open
        // version is stored.
        return firstOpenVersion.getValue(this, delegatedProperties[1]);
    }

    /**
     * The period the next history request starts from; null requests all history.
     */
    public final Long getHistoryCutoff() {
        return historyCutoff.getValue(this, delegatedProperties[12]);
    }

    /**
     * Writes only the history cutoff; sync times and error counts are left as they are.
     */
    public final void reset(Long cutoff) {
        historyCutoff.setValue(this, delegatedProperties[12], cutoff);
    }

    /**
     * When the installed package was last updated (PackageInfo.lastUpdateTime).
     */
    public final long getUpdateTime() {
        // Fixed at construction, so a package update is seen only by a new AppState.
        return updateTime;
    }

    public final boolean isDebuggable() {
        return debuggable;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the checked exception leaves as T. The
        // RuntimeException return type lets callers write throw rethrow(e), so the compiler knows
        // the branch ends.
        throw (T) thrown;
    }
}
