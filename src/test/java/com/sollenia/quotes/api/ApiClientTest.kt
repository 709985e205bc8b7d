package com.sollenia.quotes.api

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val data = """{"quotes": [["fx.USDEUR", 1000, 0.95, 0.94, 1100], ["fx.USDRUB", 1000, 80.5, 80.1, 1100]],
        "hist": [["fx.USDEUR", 100, 1, 2, 3, 0.5], ["fx.USDEUR", 200, 2, 3, null, null], ["fx.USDRUB", 200, 80, 81, 82, 79]]}"""

    private class Call(client: ApiClient, private val method: String, params: Map<String, String>) :
        ApiCall<Map<String, String>, JSONObject>(client, params) {
        override fun buildRequest(params: Map<String, String>) = ApiCallRequest(method, params, null)
        override fun parseJson(result: JSONObject) = result
    }

    private fun call(method: String, vararg params: Pair<String, String>) =
        Call(ApiClient(RuntimeEnvironment.getApplication(), null), method, mapOf(*params))

    @Test
    fun getAndGethistAnswerTheRequestedRows() {
        QuoteServerProcess(data, 1).use {
            val quotes = call("get", "symbols" to "fx.USDEUR, fx.XXX").get().getJSONArray("quotes")
            assertEquals("""[["fx.USDEUR",1000,0.95,0.94,1100]]""", quotes.toString())

            val hist = call("gethist", "symbols" to "fx.USDEUR, fx.USDRUB", "lastPeriod" to "200").get().getJSONArray("hist")
            assertEquals("""[["fx.USDEUR",200,2,3,null,null],["fx.USDRUB",200,80,81,82,79]]""", hist.toString())
        }
    }

    @Test
    fun serverCodeOrNetworkFailureBecomesApiExceptionStatus() {
        QuoteServerProcess(data, 2).use {
            try {
                call("get", "symbols" to "fx.USDEUR").get()
                fail()
            } catch (e: ApiException) {
                assertEquals(ApiException.APP_VERSION_NOT_SERVED, e.status)
                assertTrue(ApiException.isNonRetryable(e.status))
            }
        }
        try {
            call("get", "symbols" to "fx.USDEUR").get()
            fail()
        } catch (e: ApiException) {
            assertEquals(ApiException.NETWORK_ERROR, e.status)
            assertFalse(ApiException.isNonRetryable(e.status))
        }
    }

    @Test
    fun enqueueDeliversSuccessAndErrorOffTheMainThread() {
        val results = LinkedBlockingQueue<Pair<Any, Thread>>()
        val callback = object : ApiCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) { results.add(result to Thread.currentThread()) }
            override fun onError(e: ApiException) { results.add(e to Thread.currentThread()) }
        }
        QuoteServerProcess(data, 1).use {
            call("get", "symbols" to "fx.USDRUB").enqueue(callback)
            val (result, thread) = results.poll(20, TimeUnit.SECONDS)!!
            assertEquals(1, (result as JSONObject).getJSONArray("quotes").length())
            assertNotEquals(Looper.getMainLooper().thread, thread)
        }
        call("get", "symbols" to "fx.USDRUB").enqueue(callback)
        assertEquals(ApiException.NETWORK_ERROR, (results.poll(20, TimeUnit.SECONDS)!!.first as ApiException).status)
    }
}
