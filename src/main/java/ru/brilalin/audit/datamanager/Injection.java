/*
 * Assembles the goal data stack on demand: DataManager's goal storage and shared network provider
 * are handed to the local and remote sources, and both sources go into the repository.
 */
package ru.brilalin.audit.datamanager;

import ru.brilalin.audit.datamanager.goals.GoalsDataSource;
import ru.brilalin.audit.datamanager.goals.GoalsRepository;
import ru.brilalin.audit.datamanager.goals.LocalGoalsDataSource;
import ru.brilalin.audit.datamanager.goals.RemoteGoalsDataSource;
import ru.brilalin.audit.datamanager.persistent.GoalPersistentStorage;

/**
 * Hands out the goal repository with its local and remote sources.
 */
public class Injection {
    public static GoalsDataSource provideGoalsRepository() {
        // The same storage object is passed to the local and the remote source, so both work on
        // one store.
        GoalPersistentStorage goalStorage = DataManager.INSTANCE.getPersistentStorage().getGoalPersistentStorage();
        return GoalsRepository.getInstance(LocalGoalsDataSource.getInstance(goalStorage),
                RemoteGoalsDataSource.getInstance(DataManager.INSTANCE.getSharedNetworkDataProvider(), goalStorage));
    }
}
