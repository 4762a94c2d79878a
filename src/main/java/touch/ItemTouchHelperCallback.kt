/*
 * Connects ItemTouchHelper to an adapter that implements ItemTouchCallback. The helper asks this
 * class which directions are allowed, and reports each time a dragged row passes over another one
 * through onMove. It marks the start and end of a drag with onSelectedChanged and clearView, which
 * are passed on as onItemSelected and onItemClear.
 */
package touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag up and down, no swipe; forwards the drag to the ItemTouchCallback. Attach with
 * ItemTouchHelper(ItemTouchHelperCallback(adapter)).attachToRecyclerView(recyclerView).
 */
class ItemTouchHelperCallback(private val callback: ItemTouchCallback) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Up and down only, so a drag stays in its column. Zero swipe flags.
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        // The adapter's answer tells the helper whether the rows swapped.
        return callback.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // The idle state at the end of a drag is not passed on; the adapter learns of the end
        // through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            callback.onItemSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        callback.onItemClear(viewHolder)
    }
}
