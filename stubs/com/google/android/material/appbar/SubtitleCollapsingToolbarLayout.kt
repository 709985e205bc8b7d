// Stand-in for SubtitleCollapsingToolbarLayout (a CollapsingToolbarLayout with a subtitle, not in
// the served material library): the subtitle member MainFragment calls, shown as a line of text
// under the expanded title.
package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

class SubtitleCollapsingToolbarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CollapsingToolbarLayout(context, attrs, defStyleAttr) {

    private val subtitleView: TextView by lazy {
        TextView(context).also {
            val density = resources.displayMetrics.density
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            lp.gravity = Gravity.BOTTOM or Gravity.START
            lp.marginStart = expandedTitleMarginStart
            lp.bottomMargin = (8 * density).toInt()
            lp.collapseMode = LayoutParams.COLLAPSE_MODE_PARALLAX
            it.setTextColor(0xB3FFFFFF.toInt())
            addView(it, lp)
        }
    }

    /** The line under the title; null hides it. */
    var subtitle: CharSequence?
        get() = if (subtitleView.visibility == View.VISIBLE) subtitleView.text else null
        set(value) {
            subtitleView.text = value
            subtitleView.visibility = if (value == null) View.GONE else View.VISIBLE
        }
}
