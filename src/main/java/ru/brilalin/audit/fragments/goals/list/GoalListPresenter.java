/*
 * Each subscribe call fetches the full goal list from GoalsDataSource and hands it to the view. A
 * goal click is passed straight back to the view so it can open that goal's details.
 */
package ru.brilalin.audit.fragments.goals.list;

import android.support.annotation.NonNull;

import ru.brilalin.audit.datamanager.goals.GoalsDataSource;
import ru.brilalin.audit.models.Goal;

/**
 * Listens to user actions from the UI {@link GoalListFragment}, retrieves the data and updates
 * the UI as required.
 */
public class GoalListPresenter implements GoalListScreenContract.Presenter {

    private GoalListScreenContract.View view;

    private GoalsDataSource goalsRepository;

    public GoalListPresenter(@NonNull GoalListScreenContract.View view, @NonNull GoalsDataSource goalsRepository) {
        this.view = view;
        this.goalsRepository = goalsRepository;

        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        loadGoals();
    }

    @Override
    public void unsubscribe() {
        // Do nothing
    }

    private void loadGoals() {
        // Errors are only printed and leave the view untouched; no subscription is kept, so
        // unsubscribe has nothing to cancel.
        goalsRepository.getGoalList()
                .subscribe(goals -> {
                            view.showGoalList(goals);
                        },
                        Throwable::printStackTrace);
    }

    @Override
    public void onGoalClicked(Goal goal) {
        // No loading happens here; the view builds the details screen from the goal's id.
        view.openGoalDetailsScreen(goal);
    }
}
