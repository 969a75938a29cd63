/*
 * Backs a RecyclerView with a mutable list. A delegates manager creates, binds and picks the view
 * type of each row, so subclasses only register delegates on it. showData replaces the list and
 * animates only the rows that changed.
 */
package ru.brilalin.audit.presentation.mvp

import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

import ru.brilalin.audit.helpers.DefaultDiffCallback

open abstract class BaseAdapter<M>(val data: MutableList<M> = mutableListOf()) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val delegatesManager: AdapterDelegatesManager<List<M>> = AdapterDelegatesManager()

    fun showData(data: List<M>) {
        // The diff is taken before clearing, while this.data still holds the old rows; clearing
        // first would compare the new list against an empty one.
        val diffResult = DiffUtil.calculateDiff(DefaultDiffCallback<M>(data, this.data))
        this.data.clear()
        this.data.addAll(data)
        // Updates are dispatched after the swap, so getItemCount already reports the new size when
        // the RecyclerView reacts.
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(data, position, holder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
