/*
 * Picks a local or a remote goals source on each call, depending on whether networking is
 * reachable at that moment. Nothing is cached here, and each request goes straight to whichever
 * source the check selects.
 */
package ru.brilalin.audit.datamanager.goals;

import java.util.List;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.models.Goal;
import ru.gk.commoncomponents.helpers.Reachability;

import rx.Observable;

public class GoalsRepository implements GoalsDataSource {
    private GoalsDataSource localDataSource;
    private GoalsDataSource remoteDataSource;

    private static GoalsRepository instance;

    public GoalsRepository(GoalsDataSource localDataSource, GoalsDataSource remoteDataSource) {
        this.localDataSource = localDataSource;
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * Only the first call builds the repository; later calls return it and ignore their arguments.
     */
    public static GoalsDataSource getInstance(GoalsDataSource localDataSource, GoalsDataSource remoteDataSource) {
        if (instance == null) {
            instance = new GoalsRepository(localDataSource, remoteDataSource);
        }
        return instance;
    }

    @Override
    public Observable<List<Goal>> getGoalList() {
        // The check runs again on each call, so a list requested while offline comes from the
        // local source.
        if (Reachability.isNetworkingAvailable(AuditApplication.Companion.getInstance())) {
            return remoteDataSource.getGoalList();
        } else {
            return localDataSource.getGoalList();
        }
    }

    @Override
    public Observable<Goal> getGoal(String id) {
        if (Reachability.isNetworkingAvailable(AuditApplication.Companion.getInstance())) {
            return remoteDataSource.getGoal(id);
        } else {
            return localDataSource.getGoal(id);
        }
    }
}
