/*
 * Draws a drawable as a bitmap of an exact pixel size for widgets, optionally recoloured.
 */
package com.sollenia.quotes.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

object BitmapHelper {
    /**
     * Draws a drawable into a square bitmap whose side is the dimension times scale, tinted with
     * the colour resource unless that is null. RemoteViews take the bitmap where they cannot scale
     * a drawable.
     */
    fun create(context: Context, drawableRes: Int, colorRes: Int?, sizeRes: Int, scale: Double): Bitmap {
        // Rounded to whole pixels with a floor of 1, since createBitmap rejects a zero size: 24 px
        // at scale 1.5 gives 36, and at scale 0 gives 1.
        val size = maxOf(1, (context.resources.getDimension(sizeRes) * scale).roundToInt())
        // mutate keeps the colour filter off other drawables loaded from the same resource.
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!.mutate()
        if (colorRes != null) {
            // SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
            drawable.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}
