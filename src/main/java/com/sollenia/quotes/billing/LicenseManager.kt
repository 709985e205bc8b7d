/*
 * Keeps the app's current license. A serialized entry held in the license storage's second value
 * is parsed, looked up through a reader chosen by its source id, and cached together with a loaded
 * flag, so the first read of activeLicense triggers the query. setActiveLicense writes new entries
 * in, and storeLicense is the only place that updates the cache and pushes it to the LiveData. The
 * storage's first value holds a token or error string from saveToken and refreshLicense. State
 * changes lock on the manager itself; the lock is reentrant, so queryLicense can call storeLicense
 * while holding it.
 */
package com.sollenia.quotes.billing

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollenia.quotes.App
import com.sollenia.quotes.LicenseStorage
import com.sollenia.quotes.license.model.LicInfo
import com.sollenia.quotes.license.model.LicenseEntry
import com.sollenia.quotes.license.model.LicenseLookup
import com.sollenia.quotes.license.model.LicenseProvider
import com.sollenia.quotes.util.AsyncUtils
import com.sollenia.quotes.util.LogTag
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import e.d.a.a.billing.ConsumeRequest
import e.d.a.a.log.Log2

class LicenseManager(private val context: Context) {
    companion object {
        private val LOG = LogTag(LicenseManager::class.java)
    }

    /**
     * Stays false until storeLicense runs, so the first activeLicense read loads from storage.
     */
    private var loaded: Boolean = false
    var activeLicense: LicInfo? = null
        get() {
            // Checking and querying under one lock keeps two threads from loading at the same
            // time.
            synchronized(this) {
                if (!loaded)
                    queryLicense()
                return field
            }
        }
        private set

    private val notifier: AnalyticsEvents by lazy {
        AnalyticsEvents(context)
    }

    private val defaultProduct: SkuInfo by lazy {
        SkuInfo("inapp:full", 2.99, "USD", null)
    }

    private val licenseStore: LicenseStorage
        get() = (context.applicationContext as App).espLogger

    val storedId: String?
        get() = licenseStore.firstValue

    private val storedProduct: SkuInfo?
        get() {
            val app = (context.applicationContext as App)
            return app.preferenceHelper.activeSale()?.skuInfo
        }

    val productIfAvailable: SkuInfo?
        get() = if (storedProduct != null) defaultProduct else null

    /**
     * Without an active sale from the preference helper, this is the fixed 2.99 USD product.
     */
    val productOrDefault: SkuInfo
        get() = storedProduct ?: defaultProduct

    /**
     * Stays null until getLicenseLiveData is first called, so storeLicense posts nothing before
     * then.
     */
    private var liveLicense: MutableLiveData<LicInfo?>? = null

    /**
     * Consumes the stored purchase token. On failure the code is packed with source 1 and printed
     * as four hex digits; for example, a packed 26 prints as 0x001a.
     */
    fun describeStatus(): String {
        val payload = licenseStore.secondValue ?: return "no active license"
        val entry = QuoteSnapshot.helper.parse(LicenseEntry.parser.parse(payload).content)
        val r = ConsumeRequest.consume(context, entry.entry.purchaseToken)
        return if (r.isSuccess)
            "consumed: " + entry.entry.productKey
        else
            "error: " + String.format("0x%04x", CodeEncoder.instance.packType512(1, r.code))
    }

    fun findLicense(): RestoreResult {
        var lastErrorCode: Int? = null
        // Only source 1 is tried; createSource and createReader throw for any other id.
        for (source in listOf(createSource(1))) {
            val reader = createReader(source.sourceId)

            val result = source.queryLicense()
            // A failed query records its packed error and moves on to the next source.
            if (result.errorCode != null) {
                lastErrorCode = CodeEncoder.instance.packType512(source.sourceId, result.errorCode)
            } else {
                // Returns on the first active entry. Each inactive entry overwrites lastErrorCode,
                // so only the last one checked is reported. With no entries and no error, the code
                // stays null.
                for (e in result.entries!!) {
                    val info = reader.lookup(e)
                    val ls = LicenseStatus(info)
                    if (ls.isActive) {
                        Log2.log("billing", "find license: $ls")
                        return RestoreResult(e)
                    }
                    lastErrorCode = CodeEncoder.instance.encodeStatus(ls)
                }
            }
        }

        Log2.log("billing", "find license: not found (lastErrorCode=${if (lastErrorCode != null) String.format("0x%04x", lastErrorCode) else null})")
        return RestoreResult(null, lastErrorCode)
    }

    private fun createSource(id: Int): LicenseProvider = when (id) {
        1 -> LocalLicenseProvider(context, id)
        else -> throw Exception("unkn src: id=$id")
    }

    private fun createReader(id: Int): LicenseLookup = when (id) {
        1 -> PlayPurchaseSource(context, id)
        else -> throw Exception("unkn src: id=$id")
    }

    fun setActiveLicense(le: LicenseEntry?, silently: Boolean) : LicInfo? {
        val timestamp = System.nanoTime()

        // Writing, clearing the token and re-reading happen under one lock, so the old/new pair
        // can't interleave with another update. A null entry yields a null license.
        val (oldLicense, newLicense) = synchronized(this) {
            val oldValue = activeLicense
            licenseStore.setSecondValue(le?.toString())
            saveToken(null)
            Pair(oldValue, queryLicense())
        }

        Log2.log("billing", "active license set: ${newLicense?.licenseId}")

        // Logs only when a non-null license with a different id arrives; clearing, or setting the
        // same id again, logs nothing.
        if (newLicense != null && newLicense.licenseId != oldLicense?.licenseId) {
            notifier.logLicenseActivated(newLicense, silently)
        }
        return newLicense
    }

    fun saveToken(v: String?) {
        licenseStore.setFirstValue(v)
    }

    fun storeLicense(value: LicInfo?) {
        synchronized(this) {
            this.activeLicense = value
            loaded = true
            // postValue hands the value to the main thread, so this may run on any thread.
            liveLicense?.postValue(activeLicense)
        }
    }

    private fun queryLicense(): LicInfo? {
        val timestamp = System.nanoTime()

        synchronized(this) {
            val content = licenseStore.secondValue
            val le = if (content != null) LicenseEntry.parser.parse(content) else null
            val lic = if (le != null) createReader(le.sourceId).lookup(le) else null
            storeLicense(lic)
        }

        notifier.logLicenseResult(activeLicense?.let { LicenseStatus(it) })

        return activeLicense
    }

    fun getLicenseLiveData(): LiveData<LicInfo?> {
        synchronized(this) {
            if (liveLicense != null)
                return liveLicense!!
            val liveData = MutableLiveData<LicInfo?>()
            this.liveLicense = liveData
            AsyncUtils.doAsync(this) {
                liveData.postValue(activeLicense)
            }
            return liveData
        }
    }

    /**
     * Needs a current license, or the !! throws. On success it re-selects the entry whose id
     * matches, or clears the license if none does. On failure it keeps the license and saves the
     * packed code with a U suffix, e.g. 0x001aU.
     */
    fun refreshLicense() {
        val al = activeLicense!!

        val r = createSource(al.sourceId).queryLicense()
        if (r.isSuccess) {
            val src = createReader(al.sourceId)

            setActiveLicense(r.entries!!.firstOrNull { src.lookup(it).licenseId == al.licenseId }, false)
        } else {
            val code = CodeEncoder.instance.packType512(al.sourceId, r.errorCode!!)
            saveToken(String.format("0x%04x", code) + "U")
        }
    }
}
