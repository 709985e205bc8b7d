/*
 * Shows a SeekBarDialogPreference as an alert dialog with a live value label above a seek bar, and
 * writes the chosen value back when the dialog is confirmed. The SeekBar itself runs from 0 to max
 * minus min, so values pass through toRawProgress on the way in and toDisplayValue on the way out.
 * The unconfirmed position survives recreation through the saved bundle. The preference being
 * edited is found through the key argument that newInstance sets.
 */
package com.sollenia.quotes.ui.settings.preferences

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceDialogFragmentCompat
import com.sollenia.quotes.R
import kotlin.math.roundToInt

class SeekBarDialogPreferenceFragment : PreferenceDialogFragmentCompat(), SeekBar.OnSeekBarChangeListener {

    private lateinit var seekBar: SeekBar
    private lateinit var seekBarValue: TextView

    private fun dpToPx(dp: Int): Int {
        val metrics = context!!.resources.displayMetrics
        // For example, 24 dp at density 2.0 gives 48 px.
        return (dp * metrics.density).roundToInt()
    }

    private val seekBarPreference: SeekBarDialogPreference
        get() = preference as SeekBarDialogPreference

    /**
     * For example, min 5 and max 20 give a bar of 0..15, and a raw progress of 3 displays and
     * saves as 8.
     */
    private val progressRange: Int
        get() = seekBarPreference.max - seekBarPreference.min

    private fun toRawProgress(value: Int): Int {
        return value - seekBarPreference.min
    }

    private fun toDisplayValue(value: Int): Int {
        return value + seekBarPreference.min
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the raw offset, not the display value, so onCreateDialog restores it without
        // converting through toRawProgress.
        outState.putInt("stateProgress", seekBar.progress)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity

        seekBar = SeekBar(context)
        // The max is set before the progress, because SeekBar clamps progress to the current max.
        seekBar.max = progressRange
        if (savedInstanceState != null)
            seekBar.progress = savedInstanceState.getInt("stateProgress")
        else
            seekBar.progress = toRawProgress(seekBarPreference.progress)

        val lpParamsSeekBar = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        seekBar.setPadding(dpToPx(24),
                dpToPx(12),
                dpToPx(24),
                dpToPx(12))

        lpParamsSeekBar.gravity = Gravity.CENTER
        seekBar.layoutParams = lpParamsSeekBar

        seekBar.setOnSeekBarChangeListener(this)

        seekBarValue = TextView(activity)
        seekBarValue.text = seekBarPreference.formatValue(toDisplayValue(seekBar.progress))
        seekBarValue.textSize = 16f
        seekBarValue.id = R.id.textView
        val lpParamsTextView =  LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lpParamsTextView.gravity = Gravity.CENTER
        lpParamsTextView.setMargins(0, dpToPx(12), 0, 0)
        seekBarValue.layoutParams = lpParamsTextView

        val linearLayout = LinearLayout(activity!!)
        val lpParamsLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        lpParamsLayout.setMargins(dpToPx(24), dpToPx(8), dpToPx(24), 0)
        lpParamsLayout.gravity = Gravity.CENTER
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = lpParamsLayout
        linearLayout.addView(seekBarValue)
        linearLayout.addView(seekBar)

        val builder = AlertDialog.Builder(activity)
        return builder.setTitle(seekBarPreference.title)
                .setView(linearLayout)
                .setPositiveButton(seekBarPreference.positiveButtonText) { dialogInterface: DialogInterface?, i: Int -> onDialogClosed(true) }
                .setNegativeButton(seekBarPreference.negativeButtonText) { dialogInterface: DialogInterface?, i: Int -> onDialogClosed(false) }
                .create()
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // Only a confirmed dialog stores the new value; the summary is refreshed from the stored
        // progress either way.
        if (positiveResult) {
            seekBarPreference.progress = toDisplayValue(seekBar.progress)
        }
        seekBarPreference.updateSummary(seekBarPreference.progress)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Reads the bar's progress and adds min back, so the label shows the same value that
        // onDialogClosed would save.
        seekBarValue.text = seekBarPreference.formatValue(toDisplayValue(seekBar.progress))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    companion object {
        fun newInstance(key: String?): SeekBarDialogPreferenceFragment {
            val fragment = SeekBarDialogPreferenceFragment()
            val bundle = Bundle()
            // Stored under "key", which PreferenceDialogFragmentCompat reads to find the
            // preference this dialog edits.
            bundle.putString("key", key)
            fragment.arguments = bundle
            return fragment
        }
    }
}
