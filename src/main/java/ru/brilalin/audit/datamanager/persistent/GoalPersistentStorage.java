/*
 * Reads and writes Goal rows through the DAO of the DatabaseHelper supplied at construction.
 * SQLException is caught, printed and reported to Crashlytics in each synchronous method. The
 * Observable-returning methods run the same lookups through the base class's Rx path on a fresh
 * storage and emit one item, which may be null.
 */
package ru.brilalin.audit.datamanager.persistent;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.sql.SQLException;
import java.util.List;

import ru.brilalin.audit.models.Goal;

import rx.Observable;

public class GoalPersistentStorage extends BasePersistentStorage {
    private DatabaseHelper databaseHelper;

    public GoalPersistentStorage(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    @Nullable
    public Goal getGoal(String goalId) {
        // A null id returns null without querying.
        if (goalId == null) {
            return null;
        }

        Goal goal = null;

        try {
            goal = databaseHelper.getGoalDao().queryForId(goalId);
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }

        return goal;
    }

    public Observable<Goal> getGoalObservable(String goalId) {
        return performAsyncPersistentOperation((PersistentStorage storage) -> storage.getGoalPersistentStorage().getGoal(goalId));
    }

    /**
     * The builder has no conditions, so every goal row is returned. An empty table gives an empty
     * list, while a failed query leaves the result null.
     */
    public List<Goal> getGoalList() {
        List<Goal> goalList = null;

        try {
            goalList = databaseHelper.getGoalDao().queryBuilder().query();
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }

        return goalList;
    }

    public Observable<List<Goal>> getGoalListObservable() {
        // Emits the whole list once; a null emission means the underlying query failed.
        return performAsyncPersistentOperation((PersistentStorage storage) -> storage.getGoalPersistentStorage().getGoalList());
    }

    public void createOrUpdateGoal(Goal goal) {
        try {
            // Inserts or updates by id through ORMLite; errors are only logged and not reported to
            // the caller.
            databaseHelper.getGoalDao().createOrUpdate(goal);
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }
    }
}
