/*
 * Pins license status rules, billing result codes and the stored license entry format without a
 * store. LicenseStatus is active only when LicInfo has no error code. A QuoteSnapshot wrapped in a
 * LicenseEntry must parse back equal.
 */
package com.sollenia.quotes.billing

import com.sollenia.quotes.license.model.LicInfo
import com.sollenia.quotes.license.model.LicenseEntry
import e.d.a.a.billing.BillingResult
import e.d.a.a.billing.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceRulesTest {

    @Test
    fun statusIsActiveOnlyWithoutErrorAndPacksSourceAndCode() {
        val now = System.currentTimeMillis()
        // The fourth argument is the error code; null here gives active status 1.
        val valid = LicenseStatus(LicInfo(1, "inapp:full", "GPA.1", null, now, null))
        assertTrue(valid.isActive)
        assertEquals(1, valid.status)

        // Error code 2 makes the same licence inactive.
        val badSignature = LicenseStatus(LicInfo(1, "inapp:full", "GPA.1", 2, now, null))
        assertFalse(badSignature.isActive)
        // The exact encoded values are asserted, so any change to the encoding shows up here.
        assertEquals(0x12, badSignature.status)
        assertEquals(0x1112, CodeEncoder.instance.encodeStatus(badSignature))
        assertEquals("0x1112/GPA.1", badSignature.toString())
        assertEquals(0x1214, CodeEncoder.instance.packType512(1, BillingResult.UNAVAILABLE))
    }

    @Test
    fun billingResultCodes() {
        assertTrue(BillingResult.success("x").isSuccess)
        // error(3) reports 0x13 while failure(2) keeps 2, so the two factories build codes
        // differently.
        val refused = BillingResult.error<Any>(3)
        assertEquals(0x13, refused.code)
        assertFalse(refused.isSuccess)
        // error(1) counts as canceled and matches the CANCELED constant.
        assertTrue(BillingResult.error<Any>(1).isCanceled)
        assertEquals(0x11, BillingResult.CANCELED)
        assertEquals(2, BillingResult.failure<Any>(2).code)
    }

    @Test
    fun snapshotSurvivesTheStoredEntryRoundTrip() {
        val purchase = Purchase("inapp", """{"orderId":"GPA.1","packageName":"p","productId":"full","purchaseToken":"t"}""", "c2ln")
        // Goes through snapshot, then entry, then string, which is the form held in storage.
        val stored = LicenseEntry(1, QuoteSnapshot(purchase, 1234L).toString()).toString()

        val entry = LicenseEntry.parser.parse(stored)
        assertEquals(1, entry.sourceId)
        assertEquals(QuoteSnapshot(purchase, 1234L), QuoteSnapshot.helper.parse(entry.content))
    }
}
