package ru.brilalin.audit.helpers

import android.support.v7.util.DiffUtil

/**
 * Diffs two lists whose items are compared with equals, both for identity and for content.
 */
class DefaultDiffCallback<M>(private val newList: List<M>, private val oldList: List<M>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]
}
