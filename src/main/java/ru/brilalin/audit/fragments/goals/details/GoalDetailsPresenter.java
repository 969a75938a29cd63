/*
 * Loads one goal by id from GoalsDataSource, passes it to the details view, and keeps the id
 * across recreation through a Bundle. The constructor registers the presenter with the view,
 * subscribe triggers the load, and saveState and restoreState move goalId in and out under
 * KEY_GOAL_ID.
 */
package ru.brilalin.audit.fragments.goals.details;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.brilalin.audit.datamanager.goals.GoalsDataSource;
import ru.brilalin.audit.models.Goal;

public class GoalDetailsPresenter implements GoalDetailsContract.Presenter {

    private static final String KEY_GOAL_ID = "KEY_GOAL_ID";

    private GoalDetailsContract.View view;

    private GoalsDataSource goalsRepository;

    private String goalId;

    public GoalDetailsPresenter(@NonNull GoalDetailsContract.View view,
                                @NonNull String goalId,
                                @NonNull GoalsDataSource goalsRepository) {
        this.view = view;
        this.goalId = goalId;
        this.goalsRepository = goalsRepository;

        // Registering here means that creating the presenter is enough to wire it, so callers need
        // not keep a reference.
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {
        loadGoal();
    }

    @Override
    public void unsubscribe() {
        // Do nothing
    }

    private void loadGoal() {
        // A failed load is only printed: showGoal is not called, and no subscription is kept for
        // unsubscribe to cancel.
        goalsRepository.getGoal(goalId)
                .subscribe(goal -> {
                            view.showGoal(goal);
                        },
                        Throwable::printStackTrace);
    }

    @Override
    public void saveState(Bundle out) {
        out.putString(KEY_GOAL_ID, goalId);
    }


    @Override
    public void restoreState(Bundle savedInstanceState) {
        // A null bundle, as on first creation, keeps the id passed to the constructor.
        if (savedInstanceState != null) {
            goalId = savedInstanceState.getString(KEY_GOAL_ID);
        }
    }
}
