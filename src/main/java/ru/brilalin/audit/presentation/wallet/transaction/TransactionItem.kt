/*
 * Renders one wallet transaction as a Groupie list row. bind builds a Triple of icon drawable,
 * text colour and status string resource ids, chosen from the transaction type and, for payments,
 * the status. It applies them to the row, then fills in the date, title and subtitle. The amount
 * is written last for every type. The number and date formatters come from the caller and are only
 * read here.
 */
package ru.brilalin.audit.presentation.wallet.transaction

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import java.text.DecimalFormat
import java.text.SimpleDateFormat

import ru.brilalin.audit.R
import ru.brilalin.audit.models.PaymentAccount
import ru.brilalin.audit.models.Transaction

/**
 * numberFormat formats only the tax figure in a tax write-off title, and dateFormat formats only
 * dateStart in the date line.
 */
class TransactionItem(
        val item: Transaction,
        private val numberFormat: DecimalFormat,
        private val dateFormat: SimpleDateFormat
) : Item<ViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Views are looked up by id again on each bind of a recycled itemView, so any field that
        // bind does not rewrite keeps whatever the previous row put there.
        val itemView = viewHolder.itemView

        // Types other than payment and write-off reach the empty else branch. Icon, colours, date,
        // title and subtitle are left untouched, and only the amount below is set.
        when (item.type) {
            // payment
            Transaction.TYPE_PAYMENT -> {
                // STATUS_SUCCESS gives the double-check icon, green text and the success label.
                // The other known statuses use light gray text, and an unrecognised status falls
                // back to the close icon with the error label.
                val (iconResId, textColorResId, statusResId) = getIconAndTextColorResIdTypePayment(item.status)
                itemView.findViewById<ImageView>(R.id.list_item_transaction_image).setImageResource(iconResId)
                // The colour is resolved once and applied to all four money and bonus labels so
                // they always match.
                val resultTextColor = ContextCompat.getColor(itemView.context, textColorResId)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_money).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_money_value).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_bonus).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_bonus_value).setTextColor(resultTextColor)
                // The status label and the formatted dateStart are joined by a comma and two
                // spaces, giving text of the form "<status>,  <date>".
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_date).text = "${itemView.context.getString(statusResId)},  ${dateFormat.format(item.dateStart)}"
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_title).setText(R.string.transaction_type_payment)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_subtitle).text = item.missionTitle
            }
            // write-off
            Transaction.TYPE_WRITE_OFF -> {
                // Write-off rows ignore item.status and always get the card icon, dark text and
                // the success label.
                val (iconResId, textColorResId, statusResId) = getIconAndTextColorResIdTypeWriteOff()
                itemView.findViewById<ImageView>(R.id.list_item_transaction_image).setImageResource(iconResId)
                val resultTextColor = ContextCompat.getColor(itemView.context, textColorResId)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_money).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_money_value).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_bonus).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_bonus_value).setTextColor(resultTextColor)
                itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_date).text = "${itemView.context.getString(statusResId)},  ${dateFormat.format(item.dateStart)}"
                // A tax write-off shows the formatted tax in the title and names the kind of
                // destination account in the subtitle instead of an account number.
                if (item.isTax) {
                    itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_title).text = itemView.context.getString(R.string.transaction_type_tax_format, numberFormat.format(item.tax))
                    // account type: 0 - Yandex, 1 - bank card, 2 - phone, 3 - bank account
                    val resId = when (item.accountType) {
                        PaymentAccount.TYPE_YANDEX -> R.string.transaction_tax_type_yandex
                        PaymentAccount.TYPE_BANK_CARD -> R.string.transaction_tax_type_bank_card
                        PaymentAccount.TYPE_PHONE_NUMBER -> R.string.transaction_tax_type_phone
                        PaymentAccount.TYPE_BANK_ACCOUNT -> R.string.transaction_tax_type_bank_account
                        else -> null
                    }
                    // When accountType matches none of the four PaymentAccount types, resId is
                    // null and the subtitle is not written.
                    if (resId != null) {
                        itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_subtitle).setText(resId)
                    }
                }
                else {
                    itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_title).setText(R.string.transaction_type_write_off)
                    // A plain write-off puts accountNumber into the
                    // transaction_writeoff_to_account format string for the subtitle.
                    itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_subtitle).text = itemView.context.getString(R.string.transaction_writeoff_to_account, item.accountNumber)
                }
            }
            else -> {}
        }

        // The amount is set after the when for every type, including unknown ones, using toString
        // rather than numberFormat.
        itemView.findViewById<TextView>(R.id.list_item_transaction_text_view_money_value).text = item.amount.toString()
    }

    /**
     * The Triple order (icon, colour, status string) must match the destructuring in bind.
     * Swapping two entries would pass a colour id where a drawable or string id is expected.
     */
    private fun getIconAndTextColorResIdTypePayment(status: Int): Triple<Int, Int, Int> {
        return when(status) {
            Transaction.STATUS_IN_PROGRESS -> Triple(R.drawable.ic_hourglass_empty_black_48dp, R.color.light_gray_text_color, R.string.wallet_status_wait)
            Transaction.STATUS_SUCCESS -> Triple(R.drawable.ic_done_all_black_48dp, R.color.green_text_color, R.string.wallet_status_success)
            Transaction.STATUS_ACCRUED -> Triple(R.drawable.ic_done_black_48dp, R.color.light_gray_text_color, R.string.wallet_status_accrued)
            Transaction.STATUS_REJECTED -> Triple(R.drawable.ic_close_black_48dp, R.color.light_gray_text_color, R.string.wallet_status_reject)
            else -> Triple(R.drawable.ic_close_black_48dp, R.color.light_gray_text_color, R.string.wallet_status_error)
        }
    }

    private fun getIconAndTextColorResIdTypeWriteOff(): Triple<Int, Int, Int> {
        return Triple(R.drawable.ic_credit_card_black_48dp, R.color.dark_text_color, R.string.wallet_status_success)
    }

    /**
     * Groupie inflates this layout for the row, and every view id that bind looks up must exist in
     * it.
     */
    override fun getLayout(): Int = R.layout.list_item_transaction
}
