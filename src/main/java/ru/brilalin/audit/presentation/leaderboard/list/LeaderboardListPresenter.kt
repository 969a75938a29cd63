/*
 * Loads one leaderboard as soon as the presenter is built and turns it into list rows for the
 * view. The constructor requests data for the given type and period. It maps the top section, then
 * a separator and the bottom section's rows when a bottom section exists, into one flat Group list
 * and sends it through viewState. The loading indicator is shown before the request and hidden on
 * both success and error, and the held subscription is cancelled in onDestroy.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import com.arellomobile.mvp.InjectViewState
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.xwray.groupie.Group
import java.text.DecimalFormat
import java.util.Locale
import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.LeaderboardType
import ru.brilalin.audit.presentation.mvp.BaseListPresenter
import rx.Subscription

@InjectViewState
class LeaderboardListPresenter(period: String, type: LeaderboardType) :
    BaseListPresenter<Group, LeaderboardListView>() {

    /**
     * Shared by every row and keeps at most two fraction digits, so 3.456 formats as 3.46 and 2.0
     * as 2.
     */
    private val decimalFormat = DecimalFormat("#.##")

    private val displayImageOptions by lazy {
        DisplayImageOptions.Builder()
            .cloneFrom(AuditApplication.instance.defaultDisplayImageOptions)
            .showImageOnFail(R.drawable.profile_avatar_placeholder)
            .showImageOnLoading(R.drawable.profile_avatar_placeholder)
            .showImageForEmptyUri(R.drawable.profile_avatar_placeholder)
            .build()
    }

    private var loadSubscription: Subscription? = null

    init {
        // This goes through the view state, which stores the command, so a view attached later
        // still sees the loading indicator.
        viewState.setLocalLoadingVisible(true)
        // Locale.ROOT keeps the lowercased type name the same whatever the device language is.
        loadSubscription = DataManager
            .getLeaderboard(type.name.toLowerCase(Locale.ROOT), period)
            .map { leaderboard ->

                val leaderboardItems = mutableListOf<Group>()

                val listWinners = leaderboard.topSection.map {
                    LeaderboardListItem(
                        type, it,
                        displayImageOptions, decimalFormat
                    )
                }

                //Заполняем верхнюю секцию
                leaderboardItems.addAll(listWinners)

                // A bottom section that is non-null but empty still adds the separator.
                if (leaderboard.bottomSection != null) {
                    leaderboardItems.add(LeaderboardListItemSeparator())

                    val listCurrentUser = leaderboard.bottomSection.map {
                        LeaderboardListItem(
                            type, it,
                            displayImageOptions, decimalFormat
                        )
                    }

                    //Заполняем нижнюю секцию
                    leaderboardItems.addAll(listCurrentUser)
                }

                leaderboardItems
            }
            .schedulersIoToMain()
            .subscribe(
                { result ->
                    viewState.apply {
                        setLocalLoadingVisible(false)
                        showData(result)
                    }
                },
                {
                    viewState.apply {
                        // localizedMessage can be null, so the exception's toString is used as
                        // fallback text.
                        showMessage(it.localizedMessage ?: it.toString())
                        setLocalLoadingVisible(false)
                    }
                })
    }

    override fun onDestroy() {
        loadSubscription?.unsubscribe()
        super.onDestroy()
    }
}
