package touch

import androidx.recyclerview.widget.RecyclerView

/**
 * Implemented by an adapter whose rows can be dragged into a new order.
 */
interface ItemTouchCallback {
    /**
     * Returns true when the row moved.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    /**
     * A drag started on the row.
     */
    fun onItemSelected(holder: RecyclerView.ViewHolder?)

    /**
     * The drag of the row ended.
     */
    fun onItemClear(holder: RecyclerView.ViewHolder)
}
