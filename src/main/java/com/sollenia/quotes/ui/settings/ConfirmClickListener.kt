/*
 * Adapts a no-argument callback to a dialog button, ignoring which dialog and button fired.
 */
package com.sollenia.quotes.ui.settings

import android.content.DialogInterface

internal class ConfirmClickListener(
    private val onConfirm: () -> Unit
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        onConfirm()
    }
}
