/*
 * Header row of an expandable list group that shows a title and an arrow for the group's state.
 * The group passes itself in through setExpandableGroup, and bind uses it to choose a static icon
 * and to install a click handler. The handler toggles the group and then plays an animated icon
 * for the new state. While no group is set, isExpanded counts as false, so a click toggles nothing
 * and only plays the expand animation.
 */
package ru.brilalin.audit.presentation.wallet.change

import android.graphics.drawable.Animatable
import android.widget.ImageView
import android.widget.TextView
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import ru.brilalin.audit.R

class ChangeGroupItem(val title: String) : Item<ViewHolder>(), ExpandableItem {

    /**
     * Null until the owning ExpandableGroup calls setExpandableGroup; every read goes through a
     * safe call.
     */
    private var expandableGroup: ExpandableGroup? = null

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        expandableGroup = onToggleListener
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Static icon for the current state: ic_expand_more when expanded, ic_expand_less
        // otherwise, including when no group is set.
        viewHolder.itemView.findViewById<ImageView>(R.id.list_item_change_group_image)
                .setImageResource(if (expandableGroup?.isExpanded == true) R.drawable.ic_expand_more_black_48dp else R.drawable.ic_expand_less_black_24dp)

        viewHolder.itemView.setOnClickListener {
            expandableGroup?.onToggleExpanded()
            // Runs after the toggle, so it reads the new state: a collapsed group that becomes
            // expanded gets collapse_animated.
            bindIcon(viewHolder.itemView.findViewById<ImageView>(R.id.list_item_change_group_image))
        }
        viewHolder.itemView.findViewById<TextView>(R.id.list_item_change_group_text_view_title).text = title
    }


    private fun bindIcon(icon: ImageView) {
        icon.setImageResource(if (expandableGroup?.isExpanded == true) R.drawable.collapse_animated else R.drawable.expand_animated)
        (icon.drawable as Animatable).start()
    }

    override fun getLayout(): Int = R.layout.list_item_change_group
}
