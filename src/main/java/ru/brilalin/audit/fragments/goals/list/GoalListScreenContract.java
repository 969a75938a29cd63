/*
 * Defines the two sides of the goal list screen: the view shows goals and opens details, and the
 * presenter receives goal clicks.
 */
package ru.brilalin.audit.fragments.goals.list;

import java.util.List;

import ru.brilalin.audit.fragments.BaseContract;
import ru.brilalin.audit.models.Goal;

public interface GoalListScreenContract {

    interface View extends BaseContract.BaseView<Presenter> {

        void showGoalList(List<Goal> goals);

        void openGoalDetailsScreen(Goal goal);
    }

    interface Presenter extends BaseContract.BasePresenter {

        void onGoalClicked(Goal goal);
    }
}
