/*
 * Pairs the goal details view, which renders one Goal, with a presenter that can also save and
 * restore its state through a Bundle.
 */
package ru.brilalin.audit.fragments.goals.details;

import android.os.Bundle;

import ru.brilalin.audit.fragments.BaseContract;
import ru.brilalin.audit.models.Goal;

public interface GoalDetailsContract {

    interface View extends BaseContract.BaseView<Presenter> {

        void showGoal(Goal goal);
    }

    interface Presenter extends BaseContract.BasePresenter {

        void saveState(Bundle out);

        void restoreState(Bundle savedInstanceState);
    }
}
