/*
 * Drives long-press reordering of quote rows for an ItemTouchHelper and reports it to a
 * DragListener. getMovementFlags allows vertical drags only while dragging is enabled and the
 * listener marks the row movable, and onMove forwards each step to onItemMoved, but only onto
 * movable targets. onSelectedChanged remembers where the drag began and raises the row. clearView
 * lowers the row, reports the whole move through onMoveFinished when the position changed, and
 * clears the stored start.
 */
package com.sollenia.quotes.ui.list

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.sollenia.quotes.ui.list.view.ItemViewQuote

class QuoteDragCallback(private val listener: DragListener) : ItemTouchHelper.Callback() {
    interface DragListener {
        fun isMovable(position: Int): Boolean
        fun onItemMoved(from: Int, to: Int)
        fun onMoveFinished(from: Int, to: Int)
    }

    /**
     * Start position of the current drag; it is set on the first selection and reset to null in
     * clearView, so the next drag records its own start.
     */
    private var dragFromPosition: Int? = null
    private var dragEnabled: Boolean = true

    /**
     * A drag starts with a long press on a row; getMovementFlags lets only movable rows go.
     */
    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = true

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (dragEnabled && listener.isMovable(viewHolder.adapterPosition))
            /**
             * Swipe directions are 0, so rows can only be dragged up or down.
             */
            ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        else
            0

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning false keeps the dragged row from passing onto a target the listener marks as
        // immovable.
        return if (listener.isMovable(target.adapterPosition)) {
            listener.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            true
        } else {
            false
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // swiping has no action
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)

        // A null holder means nothing is selected now; the end of the drag is handled in
        // clearView.
        if (viewHolder == null) return

        if (dragFromPosition == null) {
            dragFromPosition = viewHolder.adapterPosition
        }

        // Expects the row view to be an ItemViewQuote.
        val view = viewHolder.itemView as ItemViewQuote
        view.setIsDragging(true)
    }

    fun setDragEnabled(enabled: Boolean) {
        this.dragEnabled = enabled
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        val view = viewHolder.itemView as ItemViewQuote
        view.setIsDragging(false)

        val fromPos = dragFromPosition
        val toPos = viewHolder.adapterPosition

        // A drag from 2 through 3 and 4 to 5 sends onItemMoved for each step but onMoveFinished(2,
        // 5) only once, and a drag that ends where it began sends nothing.
        if (fromPos != null && toPos != fromPos) {
            listener.onMoveFinished(fromPos, toPos)
        }

        dragFromPosition = null
    }
}
