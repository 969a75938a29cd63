/*
 * Wraps one Transaction as a Groupie list row that inflates the transaction item layout.
 */
package ru.brilalin.audit.presentation.wallet.change

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import ru.brilalin.audit.R
import ru.brilalin.audit.models.Transaction

class ChangeItem(val item: Transaction) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

    }

    override fun getLayout(): Int = R.layout.list_item_transaction
}
