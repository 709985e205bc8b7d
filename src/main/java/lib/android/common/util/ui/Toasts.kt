/*
 * Context extensions that show a short toast; the resource overload reads the text with getText,
 * so the resource's styling is kept.
 */
package lib.android.common.util.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Shows a short toast with the text. */
fun Context.showToast(text: CharSequence) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/** Shows a short toast with the string resource. */
fun Context.showToast(@StringRes resId: Int) = showToast(getText(resId))
