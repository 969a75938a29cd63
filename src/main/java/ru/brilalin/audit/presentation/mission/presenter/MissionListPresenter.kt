/*
 * Loads missions for MissionListView and keeps the last list shown. On attach it reads missions
 * with the true flag, then starts fetchFromNW, whose result replaces that list. Location events
 * and swipe-to-refresh rerun the fetch, and filter events reload with filter values. Every
 * successful load passes through showData.
 */
package ru.brilalin.audit.presentation.mission.presenter

import android.location.Location
import com.arellomobile.mvp.InjectViewState
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.RxBus
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.extensions.splitErrorSubscribe
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.rx.MissionFilterChanged
import ru.brilalin.audit.models.rx.MissionsContainer
import ru.brilalin.audit.presentation.mission.view.MissionListView
import ru.brilalin.audit.presentation.mvp.BaseListPresenter
import rx.subscriptions.CompositeSubscription

@InjectViewState
class MissionListPresenter : BaseListPresenter<Mission, MissionListView>() {

    /**
     * Holds the last list passed to showData and is replaced as a whole each time; showMap reads
     * it, so it stays empty until a load succeeds.
     */
    private val missions: MutableList<Mission> = mutableListOf()

    /**
     * The bus listeners, released when the presenter is destroyed.
     */
    private val busSubscriptions = CompositeSubscription()

    init {
        // Each Location published on RxBus starts a fetch, from construction until onDestroy.
        busSubscriptions.add(RxBus.listen(Location::class.java).splitErrorSubscribe(
                { fetchFromNW() }
        ))

        // Reloads with the event's price, distance and nearest-first values, then sorts by reward
        // on the client.
        busSubscriptions.add(RxBus.listen(MissionFilterChanged::class.java).subscribe { event ->
            DataManager.getAvailableMissions(
                    false,
                    event.minPrice,
                    event.maxDistance,
                    event.nearestToMeSortingEnabled)
                    .toObservable()
                    .map {
                        // null keeps the server order
                        when (event.cheapFirst) {
                            // For example, rewards 5, 10, 3 become 3, 5, 10; the false branch
                            // gives 10, 5, 3.
                            true -> it.sortedBy { it.rawTotalReward }
                            false -> it.sortedByDescending { it.rawTotalReward }
                            else -> it
                        }
                    }
                    .schedulersIoToMain()
                    .splitErrorSubscribe(
                            {
                                viewState.setNWLoadingVisible(false)
                                showData(it)
                            },
                            onAnyError = { viewState.setNWLoadingVisible(false) },
                            onElse = { _, message -> viewState.showMessage(message) })
        })
    }

    override fun onDestroy() {
        // Unsubscribing first stops bus events from starting fetches once the presenter is
        // destroyed.
        busSubscriptions.unsubscribe()
        super.onDestroy()
    }

    override fun attachView(view: MissionListView?) {
        super.attachView(view)
        viewState.setLocalLoadingVisible(true)
        // fetchFromNW starts only after this read succeeds, so a failed first read also skips the
        // follow-up fetch.
        DataManager.getAvailableMissions(true).schedulersIoToMain()
                .splitErrorSubscribe(
                        {
                            viewState.setNWLoadingVisible(true)
                            fetchFromNW()
                            viewState.setLocalLoadingVisible(false)
                            showData(it)
                        },
                        onAnyError = { viewState.setLocalLoadingVisible(false) },
                        onElse = { _, message -> viewState.showMessage(message) })
    }

    private fun fetchFromNW() {
        // The first call's result is discarded; the list shown is re-read with the true flag after
        // it completes.
        DataManager.getAvailableMissions(false)
                .flatMap { DataManager.getAvailableMissions(true) }
                .schedulersIoToMain()
                .splitErrorSubscribe(
                        {
                            viewState.setNWLoadingVisible(false)
                            showData(it)
                        },
                        onAnyError = { viewState.setNWLoadingVisible(false) },
                        onElse = { _, message -> viewState.showMessage(message) })
    }

    override fun onSwipeToRefresh() {
        fetchFromNW()
    }

    internal fun showData(missions: List<Mission>) {
        this.missions.clear()
        this.missions.addAll(missions)
        // Publishes before updating the view, so bus listeners get the same list the screen shows.
        RxBus.publish(MissionsContainer(missions))
        viewState.showData(missions)
    }

    fun showMap() {
        viewState.showMissionsMap(missions)
    }

}
