// Stand-in for Anko (org.jetbrains.anko), which no registry serves: the members the app calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val asyncExecutor = Executors.newCachedThreadPool()

/** Runs [task] on a background thread; a throwable goes to [exceptionHandler]. */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return asyncExecutor.submit<Unit> {
        try {
            context.task()
        } catch (thrown: Throwable) {
            // With no handler the throwable is rethrown and kept in the returned Future, showing
            // only from get(); Anko's default handler prints it and ends the task normally.
            exceptionHandler?.invoke(thrown) ?: throw thrown
        }
    }
}

/** Runs [f] on the main thread with the receiver, unless the receiver is gone; false then. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}

/** Every descendant of this view, depth first. */
fun View.childrenRecursiveSequence(): Sequence<View> = sequence {
    if (this@childrenRecursiveSequence is ViewGroup) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            yield(child)
            yieldAll(child.childrenRecursiveSequence())
        }
    }
}

/** This colour with its alpha set to [alpha] (0-255). */
fun Int.withAlpha(alpha: Int): Int = (this and 0x00ffffff) or (alpha shl 24)
