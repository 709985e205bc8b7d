/*
 * Runs an onboarding screen where the user picks a main asset and further assets, all kept in the
 * mutable favourites list: index 0 is the main asset and the rest fill a RecyclerView. Each pick
 * opens AssetSelectionActivity for a result. onActivityResult writes the returned code into
 * favourites, then rebinds the main slot or posts refreshRunnable to rebuild the list. The first
 * pick reveals the additional section, and its finish button hands the list to complete, which
 * stores it, logs it and swaps in the next fragment. DelayedMeasureLayoutManager freezes the
 * list's size and animates its container when rows are inserted.
 */
package com.sollenia.quotes.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import com.sollenia.quotes.App
import com.sollenia.quotes.R
import com.sollenia.quotes.source.Currency
import com.sollenia.quotes.ui.views.ItemViewAddButton
import com.sollenia.quotes.ui.views.ItemViewAsset
import com.sollenia.quotes.ui.widgets.ViewAnimator
import com.sollenia.quotes.ui.widgets.findChildView
import com.sollenia.quotes.util.analytics.AnalyticsEvents
import e.d.a.a.log.Log2

/**
 * favourites is only assigned in onCreateView, so any lifecycle method that reads it, such as
 * onSaveInstanceState, depends on onCreateView having run first.
 */
class OnboardingFragment : Fragment() {

	companion object {

		private const val ARG_STYLE = "style"
		private const val ARG_MAIN_ASSET = "mainAsset"
		private const val STATE_FAVOURITES = "favourites"

		/**
		 * The style is always stored, even when null, but mainAsset only when non-empty. The
		 * "preselect" and "highlight" paths later read ARG_MAIN_ASSET with !!, so those styles
		 * need a non-empty mainAsset here.
		 */
		fun newInstance(style: String?, mainAsset: String?): OnboardingFragment =
			OnboardingFragment().apply {
				val b = Bundle()
				b.putString(ARG_STYLE, style)
				if (!mainAsset.isNullOrEmpty())
					b.putString(ARG_MAIN_ASSET, mainAsset)
				arguments = b
			}

		/**
		 * Replaces the stored favouriteAssets with the given list through the App's utils edit
		 * block.
		 */
		private fun saveFavourites(context: Context, favourites: List<String>) {
			(context.applicationContext as App).let {
				it.utils.edit {
					favouriteAssets = favourites
				}
			}
		}

		/**
		 * favourites[0] is read for the log line, so the list must hold at least the main asset.
		 * Storing and analytics always run, but with a null newFragment nothing is replaced.
		 */
		fun complete(activity: FragmentActivity, style: String, favourites: List<String>, newFragment: Fragment?) {
			saveFavourites(activity, favourites)
			Log2.log("onbrd", "result (style=$style, mainAsset=${favourites[0]}, additionalAssets=${favourites.drop(1)})")

			val ae = AnalyticsEvents(activity)
			ae.logOnboardingResult(style, favourites)

			if (newFragment != null) {
				activity.supportFragmentManager.beginTransaction()
					.replace(R.id.fragmentContainer, newFragment)
					.commit()
			}
		}
	}

	/**
	 * Index 0 is the main asset and indices 1 and up are the additional assets.
	 */
	private lateinit var favourites: MutableList<String>

	/**
	 * A null or empty style means no slide transitions, no saving of favourites in instance state,
	 * a hidden finish button, and storing the favourites in onDestroyView.
	 */
	private val style by lazy { requireArguments().getString(ARG_STYLE) }

	private lateinit var additionalAssetsListView: RecyclerView

	private fun isStyleEmpty(): Boolean = style.isNullOrEmpty()

	private fun countFavourites() = favourites.size

	/**
	 * Sends the target position and the current picks. Request code 0 is not checked in
	 * onActivityResult. A recommended currency is only passed for the main slot in "highlight"
	 * style.
	 */
	private fun launchAssetSelection(mainAsset: Boolean, assetPosition: Int) {
		val i = Intent(context, AssetSelectionActivity::class.java)
		i.putExtra("assetPosition", assetPosition)
		i.putExtra("selectedAssets", favourites.toTypedArray())
		if (style == "highlight" && mainAsset) {
			i.putExtra("recommendedCurrency", requireArguments().getString(ARG_MAIN_ASSET)!!)
		}

		startActivityForResult(i, 0)
	}

	/**
	 * The rows are the assets, then an add-button row while there are fewer than 4 assets. For
	 * example, 2 assets give 3 rows with the button at position 2 (type 0), while 4 assets give 4
	 * asset rows and no button.
	 */
	class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

		private var assets: List<Currency> = listOf()

		/**
		 * Both listeners are invoked with !!, so they must be set before any row is clicked. A
		 * null argument means the add button was clicked.
		 */
		var onItemClickListener: ((asset: String?) -> Unit)? = null
		var onDeleteListener: ((asset: String?) -> Unit)? = null


		private fun isAddButtonAt(position: Int) =
				position == itemCount - 1 && hasAddButton()

		private fun hasAddButton() = assets.size < 4


		override fun getItemCount() =
				if (hasAddButton()) assets.size + 1 else assets.size

		override fun getItemViewType(position: Int) =
				if (isAddButtonAt(position)) 0 else 1

		/**
		 * The add-button row has no currency, so only asset rows are bound.
		 */
		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val itemView = holder.itemView as? ItemViewAsset

			val currency = if (isAddButtonAt(position)) null else assets[position]
			if (itemView != null && currency != null) {
				itemView.bind(currency)
			}
		}

		/**
		 * Only asset rows get the delete action button, which reports that row's code to
		 * onDeleteListener.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val itemView = when (viewType) {
				0 -> ItemViewAddButton(parent.context)
				1 -> ItemViewAsset(parent.context)
				else -> throw Exception("unknown item type: $viewType")
			}
			(itemView as? ItemViewAsset)?.let {
				it.setDrawableActionButton(R.drawable.ic_delete_24dp)
				it.setActionButtonClickListener(View.OnClickListener {
					onDeleteListener!!.invoke((itemView as ItemViewAsset).code)
				})
			}
			itemView.setOnClickListener({
				val code = if (itemView is ItemViewAsset) itemView.code else null
				onItemClickListener!!.invoke(code)
			})

			return ViewHolder(itemView)
		}

		/**
		 * hadAddButton is read before assets is replaced, so the crossing of the 4-asset limit can
		 * be found. For example, going from 3 to 4 assets calls notifyItemRemoved(4), and going
		 * from 4 to 3 calls notifyItemInserted(3).
		 */
		fun setAssets(newAssets: List<Currency>) {
			val hadAddButton = hasAddButton()
			DiffUtil.calculateDiff(DiffCallback(assets, newAssets))
					.dispatchUpdatesTo(this)

			assets = newAssets
			// The diff covers the asset rows; the add button row after them goes at 4 assets and
			// comes back below 4.
			if (hadAddButton != hasAddButton()) {
				if (hadAddButton) notifyItemRemoved(assets.size) else notifyItemInserted(assets.size)
			}
		}


		class ViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView)

		/**
		 * Every old row counts as the same item as every new row, so only the id comparison
		 * decides whether a row is reported as changed.
		 */
		class DiffCallback(private val oldList: List<Currency>, private val newList: List<Currency>) : DiffUtil.Callback() {

			override fun getOldListSize() = oldList.size
			override fun getNewListSize() = newList.size

			// TODO: should we update view?
			override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = true

			override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
				oldList[oldItemPosition].id == newList[newItemPosition].id

		}

	}

	/**
	 * With a style set, the screen enters and leaves by sliding from the bottom over the
	 * platform's medium animation time.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (!isStyleEmpty()) {
			val transition = Slide(Gravity.BOTTOM).apply {
				duration = requireContext().resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
			}
			exitTransition = transition
			enterTransition = transition
		}
	}

	/**
	 * Only styled runs keep the picks here; onCreateView reads them back. Unstyled runs store them
	 * in onDestroyView instead.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		if (!isStyleEmpty())
			outState.putStringArray(STATE_FAVOURITES, favourites.toTypedArray())

		super.onSaveInstanceState(outState)
	}

	/**
	 * The extras "referenceAssetCode" and "assetPosition" (default 0) give the pick. A position at
	 * or past the end appends the code, and a smaller one replaces that slot. For example, with 2
	 * favourites, position 2 appends and position 1 overwrites.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		if (resultCode == Activity.RESULT_CANCELED) {
			val assetCode = data!!.getStringExtra("referenceAssetCode")!!
			val assetPosition = data.getIntExtra("assetPosition", 0)

			val hasFavourites = favourites.isNotEmpty()
			if (favourites.size <= assetPosition)
				favourites.add(assetPosition, assetCode)
			else
				favourites[assetPosition] = assetCode

			// A size of 1 means the main asset is set; the reveal is animated only when the list
			// was empty before this pick.
			if (favourites.size == 1)
				bindAdditionalSection(requireView(), initial = !hasFavourites)

			val v = requireView()
			// The main slot is rebound at once, while a change to the list is applied after 200 ms
			// through refreshRunnable.
			if (assetPosition == 0) {
				bindMainAsset(v)
			} else {
				v.postDelayed(refreshRunnable, 200)
			}
		}
	}

	/**
	 * With no favourites, the choose button is labelled and clickable. Otherwise the asset view
	 * shows favourites[0] and the button is hidden. Both paths reopen selection for position 0.
	 */
	private fun bindMainAsset(v: View) {
		val container = v.findChildView<FrameLayout>(R.id.mainAssetContainer)!!

		val clickListener: View.OnClickListener = View.OnClickListener { launchAssetSelection(mainAsset = true, assetPosition = 0) }
		val button = container.findChildView<ItemViewAddButton>(R.id.assetChooseButton)!!
		val view = if (favourites.isEmpty()) {
			button.apply {
				text = context.getString(R.string.list_choose_button)
			}
		} else {
			container.findChildView<ItemViewAsset>(R.id.mainAssetItemView)!!.apply {
				// A null action drawable marks the first bind, so the divider, edit icon and
				// listener are set up only once.
				if (drawableActionButton == null) {
					setDividerVisible(true)
					setDrawableActionButton(R.drawable.ic_edit_24dp)
					setActionButtonClickListener(clickListener)
				}
				bind(Currency.valueOf(favourites[0]))
				visibility = View.VISIBLE
			}.also {
				button.visibility = View.GONE
			}
		}
		view.setOnClickListener(clickListener)
	}

	/**
	 * Rebinds the main slot, then either plays the ViewAnimator sequence (fading the image and
	 * description, sliding out the selector, sliding in the title, list and finish button) or sets
	 * the end visibilities directly.
	 */
	private fun bindAdditionalSection(v: View, initial: Boolean) {
		val onboardImageView = v.findChildView<ImageView>(R.id.onboardImageView)!!
		val refSelectContainer = v.findChildView<LinearLayout>(R.id.refSelectContainer)!!
		val titleAdditionalTextView = v.findChildView<TextView>(R.id.titleAdditionalTextView)!!
		val additionalDescTextView = v.findChildView<TextView>(R.id.additionalDescTextView)!!
		val finishButtonTextView = v.findChildView<TextView>(R.id.finishButtonTextView)!!

		bindMainAsset(v)

		if (initial) {
			ViewAnimator(requireActivity()).apply {
				setAnimationsEnabled(true)
				fadeOut(onboardImageView, 700)
				fadeOut(additionalDescTextView, 700)
				slideOut(refSelectContainer, 1000) {
					onboardImageView.visibility = View.GONE
				}.start()

				slideIn(titleAdditionalTextView, 1300)
				slideIn(additionalAssetsListView, 1300)
				slideIn(finishButtonTextView, 1300)

				animateIn(additionalDescTextView, 1300)
			}
		} else {
			onboardImageView.visibility = View.GONE
			titleAdditionalTextView.visibility = View.VISIBLE
			additionalAssetsListView.visibility = View.VISIBLE

			// Without a style, the description and finish button stay hidden.
			additionalDescTextView.visibility = if (isStyleEmpty()) View.GONE else View.VISIBLE
			finishButtonTextView.visibility = if (isStyleEmpty()) View.GONE else View.VISIBLE
		}

		// The finish handler reads ARG_STYLE with !!, so it needs the style argument to be
		// non-null.
		finishButtonTextView.setOnClickListener({
			complete(activity = requireActivity(), style = requireArguments().getString(ARG_STYLE)!!, favourites = favourites, newFragment = MainFragment.newInstance())
		})
	}


	// Refreshes the additional assets list; one instance, so onDestroyView can remove it
	private val refreshRunnable = Runnable {
		// drop(1) leaves out the main asset, so the list only shows positions 1 and up.
		val adapter = additionalAssetsListView.adapter as Adapter
		adapter.setAssets(favourites.drop(1).map { Currency.valueOf(it) })
	}

	/**
	 * Initial favourites come from saved state first, then from the "preselect" main asset, then
	 * from the stored favouriteAssets.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_onboarding, container, false)

		var initialFavourites: Array<String>? = null

		if (style == "preselect")
			initialFavourites = arrayOf(requireArguments().getString(ARG_MAIN_ASSET)!!)

		if (savedInstanceState != null) {
			val stateFav = savedInstanceState.getStringArray(STATE_FAVOURITES)
			if (stateFav != null)
				initialFavourites = stateFav
		}

		if (initialFavourites == null)
			initialFavourites = (requireActivity().applicationContext as App).utils.favouriteAssets.toTypedArray()


		favourites = initialFavourites.toMutableList()


		val assetsView = view.findChildView<RecyclerView>(R.id.assetsListView)!!

		// The layout manager is attached before the adapter, so onAdapterChanged can register its
		// insert observer. recyclerContainer must be set before any insert animation runs.
		assetsView.layoutManager = DelayedMeasureLayoutManager(view.context).also { lm ->
			lm.recyclerContainer = view.findChildView<ViewGroup>(R.id.recyclerContainer)!!
		}

		assetsView.adapter = Adapter().apply {
			// The add button maps to the next free index, so the picked asset is appended. An
			// existing row maps to its index in favourites.
			onItemClickListener = { asset ->
				val assetPosition = if (asset == null) countFavourites() else favourites.indexOf(asset)
				launchAssetSelection(mainAsset = false, assetPosition = assetPosition)
			}

			// The first matching code is removed, and the list is rebuilt after 100 ms.
			onDeleteListener = { asset ->
				val index = favourites.indexOf(asset)
				favourites.removeAt(index)
				requireView().postDelayed(refreshRunnable, 100)
			}
		}

		additionalAssetsListView = assetsView

		// Runs synchronously to fill the list before the main slot and the section are bound.
		refreshRunnable.run()
		bindMainAsset(view)

		if (!favourites.isEmpty()) {
			bindAdditionalSection(view, initial = false)
		}

		return view
	}

	/**
	 * Cancels any pending refresh so it cannot touch the list after the view is gone.
	 */
	override fun onDestroyView() {
		val v = requireView()
		v.removeCallbacks(refreshRunnable)
		if (isStyleEmpty())
			saveFavourites(requireContext(), favourites)

		super.onDestroyView()
	}


	/**
	 * Turns off auto-measure and, while an insertion is animating, keeps the list's last measured
	 * size and blocks vertical scrolling. onItemsAdded shrinks recyclerContainer by the new row's
	 * height.
	 */
	class DelayedMeasureLayoutManager(context: Context) : LinearLayoutManager(context) {

		lateinit var recyclerContainer: ViewGroup

		private var animating = false

		private var lastItemCount = 0

		override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
			// Each insert sets animating and records the adapter's row count for the check in
			// onItemsAdded.
			newAdapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
				override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
					animating = true
					lastItemCount = newAdapter.itemCount

					super.onItemRangeInserted(positionStart, itemCount)
				}
			})
			removeAllViews()
		}


		override fun isAutoMeasureEnabled() = false

		override fun onItemsAdded(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
			super.onItemsAdded(recyclerView, positionStart, itemCount)

			val adapterItemCount = recyclerView.adapter!!.itemCount

			// No height animation is run when the adapter has exactly 4 rows or the count equals
			// the recorded one; animating is cleared on the next animation frame.
			if (adapterItemCount == 4 || adapterItemCount == lastItemCount) {
				postOnAnimation {
					animating = false
				}
				return
			}

			val lastChild = recyclerView.getChildAt(itemCount - 1)

			val initialHeight = recyclerContainer.height
			// The target is the container height less the last child's height, e.g. 400 - 72 = 328
			// px; at the end the height returns to the layout's 0, so its weight fills the space left.
			val targetHeight = initialHeight - lastChild.measuredHeight

			// After a 200 ms delay, each frame writes the animated height into the container's
			// layout params. At the end the height is reset to 0 and scrolling is allowed again.
			ValueAnimator.ofInt(initialHeight, targetHeight).apply {
				startDelay = 200

				addUpdateListener { animator ->
					recyclerContainer.layoutParams.let {
						it.height = animator.animatedValue as Int
					}
					recyclerContainer.requestLayout()
				}
				addListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator) {
						super.onAnimationEnd(animation)

						recyclerContainer.layoutParams.height = 0
						animating = false
						requestLayout()
					}
				})
			}.start()
		}

		/**
		 * While animating, canScrollVertically is false, so the current width and height are kept
		 * and the next layout uses simple item animations.
		 */
		override fun onMeasure(recycler: RecyclerView.Recycler, state: RecyclerView.State, widthSpec: Int, heightSpec: Int) {
			super.onMeasure(recycler, state, widthSpec, heightSpec)

			if (!canScrollVertically()) {
				requestSimpleAnimationsInNextLayout()
				setMeasuredDimension(width, height)
			}
		}

		override fun canScrollVertically(): Boolean = !animating

	}
}
