/*
 * Shows a dialog with one text field holding the quote's current title, with the default title
 * shown as the hint. On confirm, it passes the edited title to the activity-scoped
 * WatchlistViewModel. newInstance packs the id and both titles into the arguments, and the lazy
 * properties read them back on first use. A blank entry becomes null. The rename and its toast
 * happen only when the result differs from the old title.
 */
package com.sollenia.quotes.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.sollenia.quotes.R
import com.sollenia.quotes.ui.list.WatchlistViewModel
import kotlin.math.roundToInt
import lib.android.common.util.ui.showToast

class RenameQuoteDialog : DialogFragment() {

    companion object {
        fun newInstance(
            quoteId: String,
            title: String?,
            defaultTitle: String?
        ) = RenameQuoteDialog().apply {
            // These keys must match the ones read by the lazy properties below.
            arguments = Bundle().apply {
                putString("quoteId", quoteId)
                putString("oldTitle", title)
                putString("defTitle", defaultTitle)
            }
        }
    }

    private val quoteId by lazy {
        // The id is required: a missing argument throws here instead of renaming an unknown quote.
        arguments!!.getString("quoteId")!!
    }
    private val oldTitle by lazy {
        arguments!!.getString("oldTitle")
    }
    private val defaultTitle by lazy {
        arguments!!.getString("defTitle")
    }

    private val viewModel by lazy {
        // The ViewModel is scoped to the activity, so this dialog shares the instance the
        // watchlist screens use.
        ViewModelProvider(requireActivity())[WatchlistViewModel::class.java]
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contextThemeWrapper = ContextThemeWrapper(activity!!, R.style.AppTheme_Dialog)
        val edittext = EditText(contextThemeWrapper).apply {
            id = R.id.textView
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            hint = defaultTitle
            append(oldTitle)
        }
        val l = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // These convert dp to pixels. For example, density 2.0 gives an 8 px top margin and 40
            // px side margins.
            topMargin = (4f * resources.displayMetrics.density).roundToInt()
            leftMargin = (20f * resources.displayMetrics.density).roundToInt()
            rightMargin = leftMargin
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val layout = FrameLayout(activity!!)
        layout.addView(edittext, l)

        return AlertDialog.Builder(activity).apply {
            setTitle(R.string.watchlist_dialog_rename_title)
            setView(layout)
            setPositiveButton(R.string.watchlist_item_menu_rename) { _, _ ->
                val title = edittext.text.toString()
                    .takeIf { it.trim().isNotEmpty() }
                // Whitespace-only input becomes null, so clearing a title that was already null
                // compares equal and skips the rename and toast.
                if (title != oldTitle) {
                    viewModel.renameQuote(quoteId, title)
                    this@RenameQuoteDialog.requireContext()
                        .showToast(R.string.watchlist_dialog_rename_completed)
                }
            }
            // A null listener lets Cancel just dismiss the dialog.
            setNegativeButton(R.string.cancel, null)
        }.create()
    }
}
