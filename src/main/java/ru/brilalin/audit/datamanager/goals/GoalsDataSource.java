/*
 * Contract for reading all goals, or one goal by id, as Rx observables.
 */
package ru.brilalin.audit.datamanager.goals;

import java.util.List;

import ru.brilalin.audit.models.Goal;

import rx.Observable;

public interface GoalsDataSource {
    Observable<List<Goal>> getGoalList();
    Observable<Goal> getGoal(String id);
}
