/*
 * One row of the leaderboard category list, shown through Groupie. bind wires the row click to the
 * supplied callback, starts an asynchronous load of the category image, and fills title, subtitle
 * and a pluralised days-left text.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import android.graphics.Bitmap
import android.view.View

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.list_item_leaderboard_category.view.*

import ru.brilalin.audit.R
import ru.brilalin.audit.models.simple.LeaderboardCategory

class LeaderboardCategoryItem(
        private val leaderboardCategory: LeaderboardCategory,
        private val onItemClickListener: (LeaderboardCategory) -> Unit
) :
        Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView) {
            setOnClickListener { onItemClickListener(leaderboardCategory) }

            // Clearing the drawable and tagging the view with this row's URL guards recycled rows:
            // a load that finishes after the row was rebound to another category sees a different
            // tag and is dropped.
            list_item_leaderboard_category_image.setImageDrawable(null)
            list_item_leaderboard_category_image.tag = leaderboardCategory.imgUrl
            ImageLoader.getInstance().loadImage(leaderboardCategory.imgUrl, object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    super.onLoadingComplete(imageUri, view, loadedImage)

                    if (list_item_leaderboard_category_image.tag == leaderboardCategory.imgUrl) {
                        list_item_leaderboard_category_image.setImageBitmap(loadedImage)
                    }
                }
            })

            // Whole days between now and dateEnd, truncated toward zero: 36 hours left gives 1, 20
            // hours gives 0, and a date already past gives a negative count.
            val daysLeft = TimeUnit.DAYS.convert(
                    leaderboardCategory.dateEnd.time - Date().time,
                    TimeUnit.MILLISECONDS
            ).toInt()

            list_item_leaderboard_category_text_view_title.text = leaderboardCategory.title
            list_item_leaderboard_category_text_view_subtitle.text = leaderboardCategory.subtitle
            // The same count both picks the plural form and fills the format argument.
            list_item_leaderboard_category_text_view_date_end.text = context.resources.getQuantityString(
                    R.plurals.leaderboard_category_item_day_left,
                    daysLeft,
                    daysLeft
            )
        }
    }

    override fun getLayout() = R.layout.list_item_leaderboard_category
}
