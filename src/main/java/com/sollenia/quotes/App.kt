package com.sollenia.quotes

import android.content.Intent
import android.content.SharedPreferences
import android.os.Process
import android.preference.PreferenceManager
import androidx.room.Room
import com.sollenia.quotes.billing.LicenseManager
import com.sollenia.quotes.sale.SaleChecker
import com.sollenia.quotes.db.Database
import com.sollenia.quotes.notif.NotifInfoStore
import com.sollenia.quotes.repository.QuoteRepository
import com.sollenia.quotes.sync.CheckOverdueWorker
import com.sollenia.quotes.sync.SyncManager
import com.sollenia.quotes.util.AppExecutors
import com.sollenia.quotes.util.AppSettings
import com.sollenia.quotes.util.ErrorHandler
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.NotificationHelper
import com.sollenia.quotes.widget.AppWidgetUpdater.UpdateHandle
import e.d.a.a.log.DatabaseAppender
import e.d.a.a.log.Log2
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class App : androidx.multidex.MultiDexApplication() {
    companion object {
        private val log = LogTag(App::class.java)
    }

    val executors: AppExecutors by lazy {
        AppExecutors()
    }

    val database: Database by lazy {
        buildDatabase("quotes")
    }

    private var dataStoreInstance: QuoteRepository? = null

    /**
     * The lock keeps concurrent first callers sharing one repository.
     */
    val dataStore: QuoteRepository
        get() = synchronized(this) {
            dataStoreInstance ?: QuoteRepository(this).also { dataStoreInstance = it }
        }

    val notifier: NotifInfoStore by lazy {
        NotifInfoStore(this)
    }

    val utils: AppSettings by lazy {
        AppSettings(this)
    }

    val syncManager: SyncManager by lazy {
        // The overdue check is scheduled only on first access, once per process.
        SyncManager(this).apply { CheckOverdueWorker.schedule(this@App) }
    }

    val notificationHelper: NotificationHelper by lazy {
        NotificationHelper(this)
    }

    private var widgetHelperInstance: LicenseManager? = null

    val widgetHelper: LicenseManager
        get() = widgetHelperInstance ?: LicenseManager(this).also { widgetHelperInstance = it }

    private var preferenceHelperInstance: SaleChecker? = null

    val preferenceHelper: SaleChecker
        get() = preferenceHelperInstance ?: SaleChecker(this).also { preferenceHelperInstance = it }

    private var installInfoInstance: AppState? = null

    val installInfo: AppState
        get() = installInfoInstance ?: throw IllegalStateException("installInfo not initialized")

    private var espLoggerInstance: LicenseStorage? = null

    val espLogger: LicenseStorage
        get() {
            if (espLoggerInstance == null) {
                // An installNumber of 3 gives the name "18".
                espLoggerInstance = LicenseStorage(this, (installInfo.installNumber() + 15).toString(), "esp")
            }
            return espLoggerInstance!!
        }

    val launchIntent: Intent by lazy {
        // The !! throws if the package has no launchable activity.
        packageManager.getLaunchIntentForPackage(packageName)!!.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; a local object
     * could be collected and stop receiving changes.
     */
    private val preferenceListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, s: String?) {
            if (s == getString(R.string.PREF_UPDATE_PERIOD)) {
                startSync()
            }
            if (shouldRefreshWidgets(s)) {
                showWidget("settings")
            }
        }
    }

    val crashHandler: ErrorHandler

    init {
        // Requires a default handler already installed; ErrorHandler receives the previous one.
        crashHandler = ErrorHandler(this, Thread.getDefaultUncaughtExceptionHandler()!!)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    override fun onCreate() {
        super.onCreate()

        // Set before the first log call so the creation line reaches the database.
        Log2.setAppender(DatabaseAppender(this, "dev_log", 5000))
        Log2.log("app", "instance created (pid=${Process.myPid()})")

        check(installInfoInstance == null) { "installInfo already initialized" }
        // onAppUpdated runs only when the previous version is below 10, and it clears the quote
        // table.
        installInfoInstance = AppState(this, { old, new -> Log2.log("app", "app updated: $old -> $new") ; if (old < 10) onAppUpdated() })

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    private fun onAppUpdated() {
        database.quoteDao.clear()
    }

    private fun shouldRefreshWidgets(s: String?): Boolean = s == getString(R.string.PREF_WIDGET_OPACITY)
            || s == getString(R.string.PREF_WIDGET_TEXT_SIZE)
            || s == getString(R.string.PREF_WIDGET_SYNC_BUTTON)
            || s == getString(R.string.PREF_WIDGET_CHANGE)
            || s == getString(R.string.PREF_WIDGET_PERCENTAGE_CHANGE)

    private fun startSync() {
        syncManager.scheduleNextSync()
    }

    private fun showWidget(s: String) {
        UpdateHandle(this, s).updateAll()
    }

    fun refreshWidget(extra: String) {
        // Sync is rescheduled before the widgets redraw.
        startSync()

        showWidget(extra)
    }

    fun flushLog() {
        // Waits at most 100 ms; a timeout or interrupt is swallowed and the unflushed entries stay
        // queued.
        try {
            (Log2.getAppender() as DatabaseAppender).awaitFlush(100, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
        } catch (e: InterruptedException) { }
    }

    fun buildDatabase(dbName: String): Database = Room.databaseBuilder(this,
                Database::class.java, dbName).addMigrations(*Database.getAllMigrations()).allowMainThreadQueries().build()
}
