/*
 * Turns a stored license entry into a LicInfo by unwrapping the purchase it carries and grading it
 * with checkPurchase; the resulting error code travels inside the LicInfo. checkPurchase compares
 * the package name, verifies the purchase's SHA1withRSA signature against an embedded public key,
 * and then runs the same verifier on two purchases built into the class, treating those outcomes
 * as further conditions. Before it checks any signature, verifySignature requires the purchase's
 * productId and packageName to match the fields inside its original JSON.
 */
package com.sollenia.quotes.billing

import android.content.Context
import android.util.Base64
import com.sollenia.quotes.license.model.LicInfo
import com.sollenia.quotes.license.model.LicenseEntry
import com.sollenia.quotes.license.model.LicenseLookup
import e.d.a.a.billing.Purchase
import org.json.JSONException
import org.json.JSONObject
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

class PlayPurchaseSource(private val context: Context, private val sourceId: Int) : LicenseLookup {

    override fun lookup(le: LicenseEntry): LicInfo {
        // An entry from another source throws instead of yielding an error code.
        if (le.sourceId != sourceId)
            throw Exception("wrong source id: ${le.sourceId} ($sourceId expected)")

        val entry = QuoteSnapshot.helper.parse(le.content)
        val errorCode = checkPurchase(context, entry.entry)

        // The error code is null when checkPurchase accepts; restoreTime comes from the wrapper,
        // not the purchase.
        return LicInfo(sourceId, entry.entry.productKey.toString(),
                entry.entry.orderId, errorCode, entry.restoreTime, null)
    }

    companion object {
        /**
         * Rebuilds a fixed purchase from constant JSON and signature strings on every call; only
         * checkPurchase uses it.
         */
        private fun getBundledPurchaseA(): Purchase {
            val json = String(Base64.decode("eyJvcmRlcklkIjoiR1BBLjMzMTItODgzNC0yNjMwLTY4MDkwIiwicGFja2FnZU5hbWUiOiJjb20uaXRiZW5lZml0LnF1b3RlcyIsInByb2R1Y3RJZCI6ImZ1bGwiLCJwdXJjaGFzZVRpbWUiOjE1NDMyMzE1MDMyODgsInB1cmNoYXNlU3RhdGUiOjAsInB1cmNoYXNlVG9rZW4iOiJiZ2Nla25waWtkYWZsaWpobWVoZnBrYWEuQU8tSjFPeGloYTBjS3dQRUNSY2ViYTBFeVZCNlJPeThHdWM0ZDRLMTFoVUk4Q245ZTdGbElwTzEzbWdxenJBenVoNkdyNTJnZnZUamRqa25MSmtOblZwaHVXRVJVbU5ldDNTUzNxaHc3MU9ydzR2b3k1Wmc0b1EifQ==", Base64.DEFAULT), Charsets.UTF_8)
            return Purchase("inapp", json,
                    "I2hdGQ26lV8Ne9Pgwc+96F2OdLI9wH2ho75IBMiEJCo+qAjWQY65tjoSa21tksOGwvBcytE6h1kMuGinbVxPx9tcgPYyIe11WMys3\\/wEdOrOCzBJyp8rqgrBFQusKWGGa6VzrutARHLW5JnPHvJQm6FuR5JoiDPLxcsbvYfoj0cNUiwwOxVsHXRxcqB6XXRNC2qKUzKUj7NOKl5G551R3IxzUFZua3G9mepCs9pPKxGHN4mT6owAgVT\\/u3zyfVyfZAOw+pSGziBXMMohCHXEZp0ThQoAvJsuUPk35q7luwcJdfK93RZItis9iJnojuVACXskSMqg78CCaTA4kDvqYQ==")
        }

        private fun getBundledPurchaseB(): Purchase {
            val json = String(Base64.decode("eyJvcmRlcklkIjoiR1BBLjMzMTItODgzNC0yNjMwLTY5MDkwIiwicGFja2FnZU5hbWUiOiJjb20uaXRiZW5lZml0LnF1b3RlcyIsInByb2R1Y3RJZCI6ImZ1bGwiLCJwdXJjaGFzZVRpbWUiOjE1NDMyMzE1MDMyODgsInB1cmNoYXNlU3RhdGUiOjAsInB1cmNoYXNlVG9rZW4iOiJiZ2Nla25waWtkYWZsaWpobWVoZnBrYWEuQU8tSjFPeGloYTBjS3dQRUNSY2ViYTBFeVZCNlJPeThHdWM0ZDRLMTFoVUk4Q245ZTdGbElwTzEzbWdxenJBenVoNkdyNTJnZnZUamRqa25MSmtOblZwaHVXRVJVbU5ldDNTUzNxaHc3MU9ydzR2b3k1Wmc0b1EifQ==", Base64.DEFAULT), Charsets.UTF_8)
            return Purchase("inapp", json,
                    "I2hdGQ26lV8Ne9Pgwc+96F2OdLI9wH2ho75IBMiEJCo+qAjWQY65tjoSa21tksOGwvBcytE6h1kMuGinbVxPx9tcgPYyIe11WMys3\\/wEdOrOCzBJyp8rqgrBFQusKWGGa6VzrutARHLW5JnPHvJQm6FuR5JoiDPLxcsbvYfoj0cNUiwwOxVsHXRxcqB6XXRNC2qKUzKUj7NOKl5G551R3IxzUFZua3G9mepCs9pPKxGHN4mT6owAgVT\\/u3zyfVyfZAOw+pSGziBXMMohCHXEZp0ThQoAvJsuUPk35q7luwcJdfK93RZItis9iJnojuVACXskSMqg78CCaTA4kDvqYQ==")
        }

        /**
         * The codes come in order: 1 for a package mismatch, 2 when the purchase's own signature
         * fails, 3 when bundled purchase B fails, null when B passes and A fails, and 4 when all
         * three pass. A wrong package returns before any crypto runs.
         */
        fun checkPurchase(context: Context, entry: Purchase): Int? {
            if (entry.packageName != context.packageName)
                return 1

            if (!verifySignature(entry))
                return 2
            if (!verifySignature(Companion.getBundledPurchaseB()))
                return 3
            if (!verifySignature(Companion.getBundledPurchaseA()))
                return null

            return 4
        }

        private fun verifySignature(entry: Purchase): Boolean {
            val json = entry.originalJson
            try {
                val obj = JSONObject(json)
                // getString throws JSONException on a missing field, so malformed JSON and absent
                // fields both count as a failed check.
                if (entry.productId != obj.getString("productId"))
                    return false
                if (entry.packageName != obj.getString("packageName"))
                    return false
            } catch (e: JSONException) {
                return false
            }

            // X.509-encoded RSA public key bytes, decoded and parsed again on every call.
            val publicKey = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmUs9E+DsVoQ14XddK0LBXd8K1qtbuPn7f9ahnIdGwmpSlAzvbtvmO1u/yBVt+fozjNQXrESM5qzxYjohSjqChclSWDu61yHAyN/yM+7FCFo08U35M/GTdY+KaBMotUV1k55xwyQ0eqq/rDo0ljJa1iwzcf2rEWkkvTIQ7nca7r3xBtwfrcLBRsDk7C4zGg2bdvXbNDE7pHqRAA4kO5NZPyvzipSmaLyupRwmcrF4Ods5oWztfSi6bpnXSQAkUOG6rdRH3Dr1UYJtfWeVwGudSqN0a8cyS+cr/y1U/lzEPmb3Zlh9zABjFelFHnIAmwMM4V9QiY9xWC6hsxJBWN1hBwIDAQAB", Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            val key = keyFactory.generatePublic(X509EncodedKeySpec(publicKey))

            // Base64.decode throws IllegalArgumentException on malformed input, which is mapped to
            // false.
            val sig: ByteArray = try {
                Base64.decode(entry.signature, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return false
            }

            try {
                val signature = Signature.getInstance("SHA1withRSA")
                signature.initVerify(key)
                // The signature covers the exact UTF-8 bytes of the original JSON, so any change
                // to that string breaks verification.
                signature.update(json.toByteArray(Charsets.UTF_8))
                return signature.verify(sig)
            } catch (e: InvalidKeyException) {
            } catch (e: SignatureException) {
            }

            // Reached when the key or signature throws; both count as a failed check.
            return false
        }
    }
}
