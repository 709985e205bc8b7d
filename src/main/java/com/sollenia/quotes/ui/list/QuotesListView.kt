/*
 * Shows one of three stacked children, a spinner, a list or a no-results message, depending on the
 * state of a group tree and a map of quote data. Setting either listRoot or quotesData posts a
 * refresh. The refresh evaluates each quote's formula against the data, reports symbols that have
 * no data to listListener, and flattens the tree into the adapter. Expanded groups are tracked by
 * path, so expansion carries over when the tree is replaced or the state is restored. Restored
 * state waits in pendingState until a refresh can apply it.
 */
package com.sollenia.quotes.ui.list

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollenia.quotes.R
import com.sollenia.quotes.db.QuoteData
import com.sollenia.quotes.ui.list.item.GroupItem
import com.sollenia.quotes.ui.list.item.Item
import com.sollenia.quotes.ui.list.item.QuoteItem
import com.sollenia.quotes.ui.list.view.ItemView
import com.sollenia.quotes.util.LogTag
import kotlin.math.roundToInt

class QuotesListView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
	
	companion object {
		private val LOG = LogTag(QuotesListView::class.java)
	}
	
	private val progressBar: ProgressBar
	private val recyclerView: RecyclerView
	private val emptyView: TextView
	
	/**
	 * Must be set before any refresh that finds missing symbols, because refresh dereferences it
	 * with !!.
	 */
	var listListener: ListCallback? = null
	
	/**
	 * Holds restored state until a refresh runs with a non-null root that has children; it is
	 * cleared once applied.
	 */
	private var pendingState: SavedState? = null
	
	/**
	 * Returning true skips the default group toggle in onItemClick.
	 */
	var onItemViewClick: ((view: ItemView) -> Boolean)? = null
	
	private val adapter: QuotesAdapter
		get() = recyclerView.adapter as QuotesAdapter
	
	fun addRecyclerListener(listener: RecyclerView.OnScrollListener) {
		recyclerView.addOnScrollListener(listener)
	}
	
	var listRoot: GroupItem? = null
		set(value) {
			// Only when both the old and the new tree are non-null, each group in the new tree is
			// expanded exactly when a group with the same path was expanded in the old one.
			field?.run {
				value?.let {
					applySelection(value, collectKeys(field))
				}
			}
			field = value
			scheduleRefresh()
		}
	
	var quotesData: Map<String, QuoteData>? = null
		set(value) {
			field = value
			scheduleRefresh()
		}
	
	/**
	 * Returns null for a null root. The check throws IllegalStateException if two expanded groups
	 * share a path.
	 */
	private fun collectKeys(root: GroupItem?): HashSet<String>? {
		if (root == null)
			return null
		val result = HashSet<String>()
		root.forEachItem(false) {
			if (it is GroupItem && it.isExpanded) {
				val key = it.path
				check(!result.contains(key)) { "duplicated key: $key" }
				result.add(key)
			}
		}
		return result
	}
	
	/**
	 * Several setter calls before the next frame queue several copies of the task, but refresh
	 * starts with removeCallbacks, so only the first copy runs.
	 */
	private fun scheduleRefresh() {
		post(refreshTask)
	}
	
	/**
	 * Kept as a single instance so that removeCallbacks can match the posted copies.
	 */
	private val refreshTask = Runnable { refresh() }
	
	private fun applySelection(root: GroupItem, selection: HashSet<String>?) {
		if (selection == null)
			return
		root.forEachItem(false) { item ->
			if (item is GroupItem) {
				
				val path = item.path
				item.isExpanded = selection.contains(path)
				
			}
		}
	}
	
	/**
	 * Stores each quote's evaluated category on the item. When the category is null, adds the
	 * formula symbols that have no entry in the data, so repeats across quotes are possible.
	 */
	private fun collectQuotes(root: GroupItem, data: Map<String, QuoteData>): List<String> {
		val result = ArrayList<String>()
		root.forEachItem(true) { item ->
			if (item is QuoteItem) {
				item.category = item.entry.formula.evaluateQuote(data)
				if (item.category == null)
					result.addAll(item.entry.formula.symbols.filter { data[it] == null })
			}
		}
		return result
	}
	
	fun refresh() {
		removeCallbacks(refreshTask)
		val root = listRoot
		val qd: Map<String, QuoteData>? = quotesData
		if (root == null || qd == null) {
			recyclerView.visibility = View.GONE
			progressBar.visibility = View.VISIBLE
			emptyView.visibility = View.GONE
			adapter.setItems(null)
			return
		}
		// In the empty-tree case the adapter keeps its previous items while they are hidden.
		if (root.getChildren().isEmpty()) {
			recyclerView.visibility = View.GONE
			progressBar.visibility = View.GONE
			emptyView.visibility = View.VISIBLE
			return
		}
		// The pending state is applied before the tree is flattened, so the new item list already
		// reflects the restored expansion.
		pendingState?.apply {
			pendingState = null
			selectedKeys?.apply {
				applySelection(listRoot!!, this)
			}
			recyclerView.layoutManager!!.onRestoreInstanceState(childState)
		}
		val result = collectQuotes(root, qd)
		if (result.isNotEmpty()) {
			listListener!!.onQuotesMissing(result)
		}
		// On a first load where any symbol is missing, the adapter items are still null, so the
		// spinner stays. If items were shown earlier, the list is rebuilt even while some quotes
		// lack data.
		if (adapter.getItems() == null && result.isNotEmpty()) {
			recyclerView.visibility = View.GONE
			progressBar.visibility = View.VISIBLE
			emptyView.visibility = View.GONE
			return
		} else {
			progressBar.visibility = View.GONE
			emptyView.visibility = View.GONE
			recyclerView.visibility = View.VISIBLE
			adapter.setItems(ArrayList<Item>().also { root.collectInto(it) })
		}
	}
	
	fun onItemClick(itemView: ItemView) {
		onItemViewClick?.run {
			if (invoke(itemView)) {
				// clicked handled internally
				return
			}
		}
		val item = itemView.item
		if (item is GroupItem) {
			item.toggleExpanded()
			scheduleRefresh()
			// After 100 ms, if the row below the clicked group is not fully visible, the list
			// scrolls down 48 dp; at a density of 2.0 that is 96 px.
			if (item.isExpanded) {
				recyclerView.postDelayed({
					val layoutManager = recyclerView.layoutManager as LinearLayoutManager
					if (layoutManager.findLastCompletelyVisibleItemPosition() < itemView.position!! + 1) {
						recyclerView.smoothScrollBy(0, (48 * resources.displayMetrics.density).roundToInt())
					}
				}, 100)
			}
		}
	}
	
	override fun onRestoreInstanceState(state: Parcelable?) {
		if(state !is SavedState){
			super.onRestoreInstanceState(state)
			return
		}
		// Any state that is not a SavedState is passed straight through. When the root is still
		// null, the refresh that its setter posts will apply the pending state.
		super.onRestoreInstanceState(state.superState)
		pendingState = state
		if(listRoot != null){
			scheduleRefresh()
		}
	}
	
	override fun onSaveInstanceState(): Parcelable {
		val result = SavedState(super.onSaveInstanceState())
		result.selectedKeys = collectKeys(listRoot)
		result.childState = recyclerView.layoutManager!!.onSaveInstanceState()
		return result
	}
	
	/**
	 * The parcel constructor must read the fields in the same order that writeToParcel writes
	 * them: the key list, then the child state.
	 */
	private class SavedState: View.BaseSavedState{
		constructor(parcelable:Parcelable?):super(parcelable)
		constructor(parcel: Parcel):super(parcel){
			selectedKeys = parcel.createStringArrayList()?.let { HashSet(it) }
			childState = parcel.readParcelable<Parcelable>(SavedState::class.java.classLoader)
		}
		var selectedKeys: HashSet<String>? = null
		var childState: Parcelable? = null
		
		override fun writeToParcel(parcel: Parcel, flags: Int) {
			super.writeToParcel(parcel, flags)
			parcel.writeStringList(selectedKeys?.toList())
			parcel.writeParcelable(childState, flags)
		}
		
		companion object{
			/**
			 * Exposes CREATOR as the static field that Android looks up when it recreates a
			 * Parcelable.
			 */
			@JvmField
			val CREATOR = SavedStateCreator()
			
			class SavedStateCreator: Parcelable.Creator<SavedState> {
				override fun createFromParcel(parcel: Parcel) = SavedState(parcel)
				override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
			}
		}
	}
	
	init {
		progressBar = ProgressBar(context).apply {
			layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
				gravity = Gravity.CENTER
			}
			isIndeterminate = true
			visibility = View.VISIBLE
		}
		recyclerView = RecyclerView(context).apply {
			layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
			layoutManager = LinearLayoutManager(context)
			setHasFixedSize(true)
			isVerticalScrollBarEnabled = true
			visibility = View.GONE
			val adapter = QuotesAdapter(context, this@QuotesListView)
			this.adapter = adapter
			val dragCallback = QuoteDragCallback(adapter)
			// ty is the whole view's y at ACTION_DOWN. If the view itself moves during a gesture,
			// dragging stays off until ACTION_UP. The listener returns false, so the RecyclerView
			// still receives the touch.
			var ty = 0f
			setOnTouchListener { _: View?, event: MotionEvent ->
				when (event.actionMasked) {
					MotionEvent.ACTION_DOWN -> {
						ty = this@QuotesListView.y
					}
					MotionEvent.ACTION_MOVE -> {
						if (Math.abs(ty - this@QuotesListView.y) > 0.001)
							dragCallback.setDragEnabled(false)
					}
					MotionEvent.ACTION_UP -> {
						dragCallback.setDragEnabled(true)
					}
				}
				false
			}
			ItemTouchHelper(dragCallback).attachToRecyclerView(this)
		}
		emptyView = TextView(context).apply {
			val dm = resources.displayMetrics
			layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
				gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
				setMargins(0, (32 * dm.density).roundToInt(), 0, 0)
			}
			width = ViewGroup.LayoutParams.WRAP_CONTENT
			gravity = Gravity.CENTER
			text = context.getString(R.string.asset_search_no_result)
			visibility = View.GONE
		}
		addView(progressBar)
		addView(recyclerView)
		addView(emptyView)
	}
}
