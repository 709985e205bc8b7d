/*
 * Shows a chart for one quote whose id is stored in the fragment arguments and parsed on first
 * use. onCreateView inflates the layout and observes the activity-scoped ChartViewModel for the
 * quote formula's symbols. It then starts a history fetch and wires the chart, preview and info
 * views. Each emitted map is evaluated through the formula into one series and bound to all three
 * views. The preview's selected range drives the chart viewport, and chart selection shows or
 * hides the info view. With debug tools enabled, extra controls toggle full range, delete recent
 * history and request history again.
 */
package com.sollenia.quotes.ui

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.db.QuoteHist
import com.sollenia.quotes.source.Quote
import com.sollenia.quotes.source.SourceCache
import com.sollenia.quotes.ui.chart.Chart
import com.sollenia.quotes.ui.chart.ChartData
import com.sollenia.quotes.ui.chart.ChartPreview
import com.sollenia.quotes.ui.chart.InfoView
import com.sollenia.quotes.ui.widgets.ViewAnimator
import com.sollenia.quotes.ui.widgets.findChildView
import kotlin.math.roundToInt

class DetailsFragment : Fragment() {

    companion object {
        fun newInstance(quote: Quote): DetailsFragment {
            val fragment = DetailsFragment()
            val arguments = Bundle()
            arguments.putString("quoteId", quote.id)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Parsed once from the id stored by newInstance; a missing argument throws on first access.
     */
    private val quote: Quote by lazy {
        val quoteId = requireArguments().getString("quoteId")!!
        Quote.parser.parse(quoteId)
    }
    private val historyHelper: SourceCache by lazy { SourceCache(requireContext()) }
    private val viewModel: ChartViewModel by lazy {
        // Scoped to the activity, so fragments of the same activity share one ChartViewModel and
        // its apiErrorCode.
        ViewModelProvider(requireActivity()).get(ChartViewModel::class.java)
    }

    private lateinit var chart: Chart
    private lateinit var preview: ChartPreview
    private lateinit var infoView: InfoView

    private fun setupViews(view: ViewGroup) {
        infoView = view.findChildView<InfoView>(R.id.info)!!
        infoView.visibility = View.GONE

        preview = view.findChildView<ChartPreview>(R.id.preview)!!
        preview.setListener { start, end -> chart.setViewport(start, end) }

        chart = view.findChildView<Chart>(R.id.chart)!!
        // Holds the previous selection: the info view animates in when a selection starts or while
        // it is hidden, and fades out only when a selection ends, so repeated nulls do nothing.
        var lastIndex: Int? = null
        chart.setListener {
            val animator = ViewAnimator(requireContext())

            if (it != null) {
                infoView.setDataIndex(it)
                if (lastIndex == null || infoView.visibility == View.GONE) {
                    animator.animateIn(infoView, 0L)
                }
            } else if (lastIndex != null) {
                animator.fadeOut(infoView, 0L)
            }

            lastIndex = it
        }
    }

    private fun bindData(view: ViewGroup, history: QuoteHist?) {
        // A null series leaves the progress bar showing and the views untouched.
        if (history == null) {
            return
        }

        view.findChildView<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
        view.findChildView<FrameLayout>(R.id.chartRootFrameLayout)!!.visibility = View.VISIBLE

        val data = ChartData(
                history.periodList,
                history.closeList,
                ContextCompat.getColor(requireContext(), R.color.fab),
                quote.unit.symbol,
                historyHelper.getOrCreate(quote.source)
        )

        infoView.setData(data)
        preview.setData(data)

        chart.setData(data)
        // Applies the preview's current selection so the chart shows the same range as the preview
        // after new data.
        chart.setViewport(preview.getSelectedVpStart(), preview.getSelectedVpEnd())
    }

    @SuppressLint("SetTextI18n")
    fun addRangeControls(view: ViewGroup) {
        val chartContainer = view.findChildView<LinearLayout>(R.id.chartContainer)!!

        val fullRangeLabel = CheckBox(chartContainer.context)
        fullRangeLabel.text = "Use full range"
        fullRangeLabel.isChecked = true
        val fullRangeLabelLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        fullRangeLabelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        fullRangeLabel.layoutParams = fullRangeLabelLayoutParams
        fullRangeLabel.setOnCheckedChangeListener { _, isChecked ->
            chart.showAll = isChecked
            chart.requestRefresh()
        }
        chartContainer.addView(fullRangeLabel)

        val rangeLabel = TextView(chartContainer.context)
        rangeLabel.text = "0% of History"

        val rangeBar = SeekBar(chartContainer.context)
        rangeBar.max = 100
        rangeBar.progress = 0
        rangeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                rangeLabel.text = "${seekBar?.progress}% of History"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        chartContainer.addView(rangeLabel)
        chartContainer.addView(rangeBar)

        val clearHist = Button(chartContainer.context)
        clearHist.text = "delete hist"
        clearHist.setOnClickListener {
            val app = clearHist.context.applicationContext as App
            // The history delete runs inside a database transaction.
            app.database.runInTransaction {
                val dao = (clearHist.context.applicationContext as App).database.quoteHistDao

                val methods = quote.formula.symbols
                // Progress 0, or no chart data, deletes nothing.
                if (rangeBar.progress != 0 && chart.data != null) {
                    val size = chart.data.times.size
                    // For example, 200 points at 25% give rangePoint 50, so history from
                    // times[150] on is deleted and the oldest 150 points remain.
                    val rangePoint = (size * rangeBar.progress / 100.0).roundToInt().coerceAtLeast(1)
                    // At 100% rangePoint equals size, so the index is 0 and all charted history
                    // for the formula's symbols is deleted.
                    val timeSinceEpoch = chart.data.times[size - rangePoint]

                    dao.deleteHistoryFrom(methods, timeSinceEpoch)

                    (clearHist.context.applicationContext as App).installInfo.edit(HostResetAction.INSTANCE)
                }
            }
        }
        chartContainer.addView(clearHist)

        val requestHist = Button(chartContainer.context)
        requestHist.text = "request hist"
        requestHist.setOnClickListener {
            // Starts a new poll for the formula's symbols, the same call onCreateView makes.
            viewModel.fetchHistory(quote.formula.symbols)
        }
        chartContainer.addView(requestHist)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_details, container, false) as ViewGroup

        val toolbar = view.findChildView<Toolbar>(R.id.toolbar)!!
        toolbar.title = quote.base.symbol + "/" + quote.unit.symbol
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)

        // Below Lollipop a drawable foreground on the chart frame supplies the shadow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val frameLayout = view.findChildView<FrameLayout>(R.id.chartRootFrameLayout)!!
            frameLayout.foreground = ContextCompat.getDrawable(requireContext(), R.drawable.actionbar_shadow)
        }

        // Observed with the view lifecycle, so values arrive only after onCreateView returns, when
        // setupViews has assigned the lateinit views that bindData uses. Updates stop when the
        // view is destroyed.
        viewModel.loadQuotes(quote.formula.symbols).observe(viewLifecycleOwner, Observer {
            if (it != null && !it.isEmpty()) {
                val rateHist = quote.formula.evaluateSeries(it)
                bindData(view, rateHist)
            }
        })
        // Starts a poll each time the view is created.
        viewModel.fetchHistory(quote.formula.symbols)

        setupViews(view)
        if ((requireContext().applicationContext as App).utils.isDebugToolsEnabled) {
            addRangeControls(view)
        }

        return view
    }
}
