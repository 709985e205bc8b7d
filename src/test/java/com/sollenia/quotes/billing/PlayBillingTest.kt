/*
 * Runs license lookup and store requests against the billing service that PlayStore binds in
 * Robolectric. Every call goes through offMain, since billing requests refuse the main thread.
 * Purchases and prices are seeded on the service that install() returns.
 */
package com.sollenia.quotes.billing

import com.sollenia.quotes.license.model.LicenseEntry
import e.d.a.a.billing.BuyIntentRequest
import e.d.a.a.billing.ConsumeRequest
import e.d.a.a.billing.Inventory
import e.d.a.a.billing.ProductId
import e.d.a.a.billing.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds purchase JSON for the given package, so tests can make both own and foreign
     * purchases.
     */
    private fun purchaseJson(packageName: String) =
            """{"orderId":"GPA.7","packageName":"$packageName","productId":"full","purchaseToken":"tok"}"""

    @Test
    fun withoutTheStoreOrWithNothingOwnedThereIsNoLicence() {
        // Before install() the billing service cannot be bound, and queryLicense reports error 1.
        assertEquals(1, PlayStore.offMain { LocalLicenseProvider(app, 1).queryLicense() }.errorCode)

        PlayStore.install()
        val result = PlayStore.offMain { LocalLicenseProvider(app, 1).queryLicense() }
        assertNull(result.errorCode)
        assertEquals(emptyList<LicenseEntry>(), result.entries)
    }

    @Test
    fun aGivenPurchaseIsRefusedByTheSignatureCheck() {
        // The given signature fails verification, yet the purchase is still listed and looked up.
        PlayStore.install().givePurchase("inapp", purchaseJson(app.packageName), "c2lnbmF0dXJl")
        val before = System.currentTimeMillis()
        val entry = PlayStore.offMain { LocalLicenseProvider(app, 1).queryLicense() }.entries!!.single()

        val info = PlayPurchaseSource(app, 1).lookup(entry)
        assertEquals("GPA.7", info.licenseId)
        // Error 2 is the signature failure; the order id is still read from the purchase JSON.
        assertEquals(2, info.errorCode)
        assertFalse(LicenseStatus(info).isActive)
        // the snapshot's restore time, from which sync counts the licence's age
        assertEquals(QuoteSnapshot.helper.parse(entry.content).restoreTime, info.windowMillis)
        // The restore time is taken during the query, so it is at or after the time noted before
        // it.
        assert(info.windowMillis >= before)

        val foreign = QuoteSnapshot(Purchase("inapp", purchaseJson("com.other"), "c2lnbmF0dXJl"), before)
        // A purchase for another package reports error 1 instead of the signature error.
        assertEquals(1, PlayPurchaseSource(app, 1).lookup(LicenseEntry(1, foreign.toString())).errorCode)
    }

    @Test
    fun theStoreRefusesBuyingAndConsumingAndPricesOnlyListedProducts() {
        // 2_490_000 micros is the store's form of 2.49; Inventory divides by a million.
        PlayStore.install().addSkuDetails("inapp", "full", 2_490_000, "EUR", "€2.49")
        val full = ProductId("inapp", "full")

        // The service refuses buying and consuming with these two codes.
        assertEquals(0x13, PlayStore.offMain { BuyIntentRequest.buyIntent(app, full, null) }.code)
        assertEquals(0x18, PlayStore.offMain { ConsumeRequest.consume(app, "tok") }.code)

        // "full_sale" has no details on the service, so it is missing from the map rather than
        // mapped to null.
        val details = PlayStore.offMain { Inventory.querySkuDetails(app, listOf(full, ProductId("inapp", "full_sale"))) }.payload
        assertEquals(setOf(full), details.keys)
        assertEquals(2.49, details[full]!!.price, 1e-9)
        assertEquals("EUR", details[full]!!.currency)
        assertEquals("€2.49", details[full]!!.priceText)
    }
}
