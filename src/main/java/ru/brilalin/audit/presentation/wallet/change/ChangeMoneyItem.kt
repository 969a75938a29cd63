/*
 * Shows one money conversion rate as a list row. The bonus cost and the money amount both appear
 * as plural-aware strings, and the button passes the row's rate to the presenter's handler.
 */
package ru.brilalin.audit.presentation.wallet.change

import android.widget.Button
import android.widget.TextView
import com.seppius.i18n.plurals.PluralResources
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import ru.brilalin.audit.R
import ru.brilalin.audit.models.BonusRates

class ChangeMoneyItem(val item: BonusRates.Rate, private val onClickListener: (BonusRates.Rate) -> Unit) : Item<ViewHolder>() {
    override fun getLayout(): Int = R.layout.list_item_change_money

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // item.bonuses is passed twice: first as the quantity that selects the plural form, then
        // as the value printed into it. For bonuses = 5, the form for 5 is chosen and shows 5.
        val moneyText = PluralResources(viewHolder.itemView.context.resources).getQuantityString(
            R.plurals.bonus_conversion_bonuses_amount_format,
            item.bonuses,
            item.bonuses
        )
        viewHolder.itemView.findViewById<TextView>(R.id.list_item_change_money_text_view_money).text = moneyText

        val ratingText = PluralResources(viewHolder.itemView.context.resources).getQuantityString(
            R.plurals.bonus_conversion_money_amount_format,
            item.amount,
            item.amount
        )
        // The view with the rating id gets the money amount text built just above.
        viewHolder.itemView.findViewById<TextView>(R.id.list_item_change_money_text_view_rating).text = ratingText

        // bind sets a new listener on every call, so a recycled row calls back with the rate it
        // currently shows.
        viewHolder.itemView.findViewById<Button>(R.id.list_item_change_money_button).setOnClickListener {
            onClickListener(item)
        }
    }
}
