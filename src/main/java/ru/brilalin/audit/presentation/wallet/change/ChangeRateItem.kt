/*
 * Shows one bonus-to-rating rate as a list row. The bonus cost is a plural-aware string and the
 * rating amount uses a plain format string. The button reports the row's rate to the presenter's
 * handler.
 */
package ru.brilalin.audit.presentation.wallet.change

import android.widget.Button
import android.widget.TextView
import com.seppius.i18n.plurals.PluralResources
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import ru.brilalin.audit.R
import ru.brilalin.audit.models.BonusRates

class ChangeRateItem(val item: BonusRates.Rate, private val onClickListener: (BonusRates.Rate) -> Unit) : Item<ViewHolder>() {
    override fun getLayout(): Int = R.layout.list_item_change_bonus

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.apply {
            findViewById<TextView>(R.id.list_item_change_bonus_text_view_bonus).text =
                PluralResources(viewHolder.itemView.context.resources).getQuantityString(
                    R.plurals.bonus_conversion_bonuses_amount_format,
                    item.bonuses,
                    item.bonuses
                )
            // Unlike the bonus line, the rating amount goes through getString with no plural
            // selection, so the wording is the same for every amount.
            findViewById<TextView>(R.id.list_item_change_bonus_text_view_rating).text =
                    context.getString(R.string.bonus_conversion_rating_amount_format, item.amount)
            // Replaced on each bind, so a recycled row reports the rate it currently displays.
            findViewById<Button>(R.id.list_item_change_bonus_button).setOnClickListener {
                // The qualified this names the item's callback, not anything on the view that
                // apply receives.
                this@ChangeRateItem.onClickListener(item)
            }
        }
    }
}
