/*
 * View lookups that infer the view type from the call site. The lazy forms defer findViewById
 * until first access, and a missing id fails at that access.
 */
package com.sollenia.quotes.ui.widgets

import android.app.Activity
import android.view.View

// Extensions for Kotlin callers; Java callers reach the same functions as statics of ViewFindersKt.

/**
 * The lookup runs on first access, so this can be created before the layout is set. It throws
 * then if the id is absent.
 */
fun <T : View> Activity.lazyActivityView(id: Int): Lazy<T> = lazyOf { findActivityView<T>(id)!! }

/**
 * Same deferral, searching this view and its descendants.
 */
fun <T : View> View.lazyChildView(id: Int): Lazy<T> = lazyOf { findChildView<T>(id)!! }

/**
 * Returns null when not found. A wrong T fails with ClassCastException where the caller uses
 * it.
 */
fun <T : View> Activity.findActivityView(id: Int): T? = findViewById(id)

fun <T : View> View.findChildView(id: Int): T? = findViewById(id)

// NONE means no locking, so these must be used from a single thread.
private fun <T> lazyOf(function: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, function)
