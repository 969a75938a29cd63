/*
 * Keeps comment suggestions and a price multiplier in preferences through Prefs.
 */
package ru.brilalin.audit.helpers

import android.support.v4.util.ArraySet
import com.pixplicity.easyprefs.library.Prefs
import ru.brilalin.audit.extensions.RxBus
import ru.brilalin.audit.models.rx.PriceMultiplierChanged

object PrefsHelper {

    private const val COMMENTS_KEY = "comments_key"
    private const val PRICE_MULTIPLIER_KEY = "price_multiplier_key"

    /**
     * Copies the stored ordered set into a list and reverses it, so the most recently saved
     * comment comes first.
     */
    fun getCommentHints(): List<String> {
        val savedComments = Prefs.getOrderedStringSet(COMMENTS_KEY, ArraySet<String>())
        val comments = arrayListOf<String>()
        comments.addAll(savedComments)
        comments.reverse()

        return comments
    }

    fun updateCommentHints(value: String) {
        if (value.isNotEmpty()) {
            val savedComments = Prefs.getOrderedStringSet(COMMENTS_KEY, ArraySet<String>())
            // Removing before adding moves a repeated comment to the end of the order instead of
            // leaving it in its old place.
            savedComments.remove(value)
            savedComments.add(value)
            Prefs.putOrderedStringSet(COMMENTS_KEY, savedComments)
        }
    }

    /**
     * Reads 1.0 until a value is stored; the setter publishes PriceMultiplierChanged before it
     * writes the value.
     */
    var priceMultiplier: Double
        get() = Prefs.getDouble(PRICE_MULTIPLIER_KEY, 1.0)
        set(value) {
            RxBus.publish(PriceMultiplierChanged(value))
            Prefs.putDouble(PRICE_MULTIPLIER_KEY, value)
        }
}
