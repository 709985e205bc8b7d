/*
 * Small widget helpers that work in pixels throughout, so a getDimension value, already scaled for
 * density, goes to setTextSize without another conversion.
 */
package com.sollenia.quotes.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.TypedValue
import android.widget.RemoteViews

object WidgetUtils {
    /**
     * How many home-screen widgets of this app are placed.
     */
    fun getWidgetCount(context: Context): Int =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, WidgetProvider::class.java)).size

    /**
     * A dimension resource in pixels.
     */
    fun getDimension(context: Context, dimenRes: Int): Float = context.resources.getDimension(dimenRes)

    /**
     * Sets a text view's size to sizePx times scale, in pixels.
     */
    fun setTextSize(views: RemoteViews, viewId: Int, sizePx: Float, scale: Double) {
        // The PX unit stops the size from being scaled again, so 14 px at scale 1.5 sets 21 px.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, (sizePx * scale).toFloat())
    }
}
