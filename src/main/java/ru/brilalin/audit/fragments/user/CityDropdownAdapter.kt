/*
 * Restyles each row that the base ArrayAdapter inflates for the city dropdown. The row's text view
 * gets two lines built from the GeocoderObject at that position: a larger locality name and
 * smaller, recoloured item text.
 */
package ru.brilalin.audit.fragments.user

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import ru.brilalin.audit.R
import ru.brilalin.audit.models.GeocoderObject
import ru.gk.commoncomponents.views.TypefacedTextView

class CityDropdownAdapter(context: Context,
                          resource: Int,
                          textViewResourceId: Int,
                          objects: List<GeocoderObject>)
    : ArrayAdapter<GeocoderObject>(context, resource, textViewResourceId, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val item = getItem(position)

        val spannableText = SpannableStringBuilder()

        // Первая строка
        spannableText.append(item.localityName)
        // The span covers only the locality name appended so far and scales it to 1.2 times the
        // view's text size.
        spannableText.setSpan(RelativeSizeSpan(1.2f), 0, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Вторая строка
        spannableText.append("\n")
        // The second line starts here, just after the newline, so the 0.9 size and the secondary
        // colour apply only to the item text. For example, a 6-character name gives a start of 7.
        val start = spannableText.length
        spannableText.append(item.text)
        spannableText.setSpan(RelativeSizeSpan(0.9f), start, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textColor = ContextCompat.getColor(view.context, R.color.my_purse_list_item_secondary_text_color)
        spannableText.setSpan(ForegroundColorSpan(textColor), start, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The row layout passed as the resource must contain a TypefacedTextView with this id.
        val textView = view.findViewById<TypefacedTextView>(R.id.textView)
        textView.text = spannableText

        return view
    }
}
