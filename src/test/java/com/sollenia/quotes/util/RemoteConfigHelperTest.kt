/*
 * Runs RemoteConfigHelper against the FirebaseRemoteConfig shown here, whose every fetch fails
 * with FirebaseNetworkException, and records each callback as a status and value pair. Without a
 * server, the default JSON arrives with an error status naming the exception. If the lifecycle is
 * destroyed before the main looper runs, no callback arrives at all.
 */
package com.sollenia.quotes.util

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteConfigHelperTest {

    private val owner = object : LifecycleOwner {
        // The owner starts RESUMED so the helper sees it as live; the second test moves it to
        // DESTROYED.
        val registry = LifecycleRegistry(this).apply { handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
        override fun getLifecycle() = registry
    }
    private val results = mutableListOf<Pair<String, String>>()

    private fun fetch() = RemoteConfigHelper(RuntimeEnvironment.getApplication(), owner.lifecycle)
        .fetchWithDefault("onboardingConfig", "{\"style\":\"list\"}") { status, value -> results.add(status to value) }

    @Test
    fun withNoConfigServerTheDefaultComesWithAnErrorStatus() {
        fetch()
        // Six seconds of main-looper time lets any delivery due within that span run, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("error: FirebaseNetworkException" to "{\"style\":\"list\"}"), results)
    }

    @Test
    fun nothingIsDeliveredOnceTheLifecycleIsDestroyed() {
        fetch()
        // Destroying before idling means the fetch result can only arrive after the owner is gone.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(emptyList<Pair<String, String>>(), results)
    }
}
