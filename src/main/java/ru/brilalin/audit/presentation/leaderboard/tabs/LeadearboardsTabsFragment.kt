/*
 * Shows one leaderboard category: its image, title, subtitle and days left, plus a pager of three
 * period tabs that each hold a LeaderboardListFragment for the category's type. The category comes
 * from the Parcelable argument that newInstance writes under ARG_CATEGORY. onViewCreated fills the
 * header views, then attaches the lazily built pager adapter and links the tab layout to it. The
 * presenter field is filled through LeadearboardsTabsFragment$$PresentersBinder and adds no logic
 * to this screen.
 */
package ru.brilalin.audit.presentation.leaderboard.tabs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.arellomobile.mvp.presenter.InjectPresenter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_leaderboard_tabs.*

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.extensions.args
import ru.brilalin.audit.extensions.withArgs
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.models.simple.LeaderboardCategory
import ru.brilalin.audit.presentation.leaderboard.list.LeaderboardListFragment
import ru.brilalin.audit.views.BaseFragmentPagerAdapter

//Вкладки лидербордов
class LeadearboardsTabsFragment : BaseFragment(), LeaderboardTabsView {

    /**
     * Set by the binder's bind with a new LeaderboardTabsPresenter of LOCAL type made by its
     * providePresenter.
     */
    @InjectPresenter
    lateinit var presenter: LeaderboardTabsPresenter

    companion object {
        const val ARG_CATEGORY = "arg_category"

        /**
         * The fragment has to be created here, because category resolves only from the argument
         * stored under ARG_CATEGORY.
         */
        fun newInstance(category: LeaderboardCategory) = LeadearboardsTabsFragment().withArgs {
            putParcelable(ARG_CATEGORY, category)
        }
    }

    override fun fragmentTitle() = AuditApplication.instance.getString(R.string.side_menu_item_leaderboard)

    /**
     * Read through args with the same key newInstance writes, and used by both pagerAdapter and
     * initViews.
     */
    private val category by args<LeaderboardCategory>(ARG_CATEGORY)

    /**
     * Built once, on first access in initViewPager, with childFragmentManager so the pages are
     * nested inside this fragment. The order of addFragment calls sets the page order: 0 is
     * "week", 1 is "month", 2 is "halfYear", each keyed with category.type.
     */
    private val pagerAdapter by lazy {
        val pagerAdapter = BaseFragmentPagerAdapter(childFragmentManager)
        //Недельный лидерборд
        pagerAdapter.addFragment(
            LeaderboardListFragment.newInstance("week", category.type),
            getString(R.string.leaderboard_period_week)
        )
        //Месячный лидерборд
        pagerAdapter.addFragment(
            LeaderboardListFragment.newInstance("month", category.type),
            getString(R.string.leaderboard_period_month)
        )
        //Полугодовой лидерборд
        pagerAdapter.addFragment(
                LeaderboardListFragment.newInstance("halfYear", category.type),
                getString(R.string.leaderboard_period_half_year)
        )

        pagerAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_leaderboard_tabs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        //Картинка лидерборда
        ImageLoader.getInstance().loadImage(category.imgUrl, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View?, imageFile: Bitmap?) {
                // The image arrives asynchronously, and the ?. skips the update when the view
                // lookup returns null, as after the view is gone.
                fragment_leaderboard_tabs_image?.setImageBitmap(imageFile)
            }
        })

        // convert truncates toward zero. An end date 36 hours away is 129,600,000 ms, which gives
        // 1. An end 12 hours in the past gives 0.
        val dayLeft = TimeUnit.DAYS
            .convert(category.dateEnd.time - Date().time, TimeUnit.MILLISECONDS).toInt()

        fragment_leaderboard_tabs_text_view_title.text = category.title
        fragment_leaderboard_tabs_text_view_subtitle.text = category.subtitle
        // dayLeft both picks the plural form and fills the format argument. With no context the
        // text is set to null.
        fragment_leaderboard_tabs_text_view_date_end.text =
            context?.resources?.getQuantityString(R.plurals.leaderboard_category_item_day_left, dayLeft, dayLeft)

        initViewPager()
    }

    private fun initViewPager() {
        // The adapter must be assigned first, since setupWithViewPager builds its tabs from the
        // pager's current adapter.
        fragment_leaderboard_tabs_view_pager.adapter = pagerAdapter
        fragment_leaderboard_tabs_tab_layout.setupWithViewPager(fragment_leaderboard_tabs_view_pager)
    }
}
