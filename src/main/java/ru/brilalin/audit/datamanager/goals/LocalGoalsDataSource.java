/*
 * Serves goals from persistent storage by handing each request to the storage's observables.
 */
package ru.brilalin.audit.datamanager.goals;

import java.util.List;

import ru.brilalin.audit.datamanager.persistent.GoalPersistentStorage;
import ru.brilalin.audit.models.Goal;

import rx.Observable;

public class LocalGoalsDataSource implements GoalsDataSource {
    private GoalPersistentStorage persistentStorage;

    private static LocalGoalsDataSource instance;

    /**
     * The first call fixes the storage; later calls return the same instance whatever they pass.
     */
    public static LocalGoalsDataSource getInstance(GoalPersistentStorage persistentStorage) {
        if (instance == null) {
            instance = new LocalGoalsDataSource(persistentStorage);
        }

        return instance;
    }

    public LocalGoalsDataSource(GoalPersistentStorage persistentStorage) {
        this.persistentStorage = persistentStorage;
    }

    @Override
    public Observable<List<Goal>> getGoalList() {
        // The storage's observable is returned as is, with no mapping, filtering or scheduling
        // added here.
        return persistentStorage.getGoalListObservable();
    }

    @Override
    public Observable<Goal> getGoal(String id) {
        return persistentStorage.getGoalObservable(id);
    }
}
