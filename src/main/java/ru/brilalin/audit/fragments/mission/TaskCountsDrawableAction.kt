/*
 * Sets the right-hand status icon of a row from an (answered, total) pair of task counts.
 */
package ru.brilalin.audit.fragments.mission

import android.util.Pair
import ru.brilalin.audit.R
import rx.functions.Action1

internal class TaskCountsDrawableAction internal constructor(private val holder: MissionFragment.ViewHolder) : Action1<Pair<Int, Int>> {
    override fun call(pair: Pair<Int, Int>) {
        var drawable = 0
        // Equal counts, including 0 and 0, show the finished icon; (3, 5) shows the unfinished
        // one; (0, 5) leaves 0, which removes the icon.
        if (pair.first == pair.second)
        // все выполнено
            drawable = R.drawable.ic_status_indicator else if (pair.first > 0 && pair.second > 0)
        // не все выполнено
            drawable = R.drawable.ic_status_indicator_not_finished

        holder.typeTextView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0)
    }
}
