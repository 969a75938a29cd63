/*
 * Fetches goals from the server API through the network provider and builds Goal objects from each
 * response. Each call names an API method, gets a Single from the provider and converts it to an
 * Observable to fit the shared goals contract. The list response replaces the stored goal rows
 * inside one database batch, while a single-goal read parses the response without clearing
 * anything.
 */
package ru.brilalin.audit.datamanager.goals;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.networking.ApiRequest;
import ru.brilalin.audit.datamanager.networking.NetworkDataProvider;
import ru.brilalin.audit.datamanager.networking.ResponseProcessor;
import ru.brilalin.audit.datamanager.persistent.GoalPersistentStorage;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.Goal;

import rx.Observable;
import rx.Single;

public class RemoteGoalsDataSource implements GoalsDataSource {
    private NetworkDataProvider networkDataProvider;
    private GoalPersistentStorage persistentStorage;

    private static RemoteGoalsDataSource instance;

    /**
     * Only the first call's provider and storage are kept; later calls return that instance.
     */
    public static RemoteGoalsDataSource getInstance(NetworkDataProvider networkDataProvider, GoalPersistentStorage persistentStorage) {
        if (instance == null) {
            instance = new RemoteGoalsDataSource(networkDataProvider, persistentStorage);
        }

        return instance;
    }

    public RemoteGoalsDataSource(NetworkDataProvider networkDataProvider, GoalPersistentStorage persistentStorage) {
        this.networkDataProvider = networkDataProvider;
        this.persistentStorage = persistentStorage;
    }

    @Override
    public Observable<List<Goal>> getGoalList() {
        // Params are null here, so the list call sends only the method name.
        ApiRequest request = new ApiRequest("getGoalProgressList");
        Single<List<Goal>> single = networkDataProvider.sendRequestSingle(request, null, new ResponseProcessor<List<Goal>>() {
            @Override
            public List<Goal> processResponse(Object responseData, PersistentStorage persistentStorage) {
                // Anything other than a non-null JSON array, a JSON object for example, yields an
                // empty list and leaves the stored goals untouched.
                if (!responseData.equals(JSONObject.NULL) && (responseData instanceof JSONArray)) {
                    JSONArray goalObjects = (JSONArray) responseData;
                    // Starts empty so the catch path below still returns a list.
                    List<Goal> result = new ArrayList<>();
                    try {
                        result = persistentStorage.getDatabaseHelper().getGoalDao().callBatchTasks(() -> {
                            // Every stored goal is deleted before the new ones are parsed, so
                            // afterwards the table holds only what this response contained. The
                            // delete is in the batch, so a failed batch keeps the stored goals.
                            persistentStorage.getDatabaseHelper().getGoalDao().deleteBuilder().delete();
                            List<Goal> batchResult = new ArrayList<>();
                            // Goals keep the response order; for a three-element array the batch
                            // returns three goals. optJSONObject gives null for an element that is
                            // not an object, and that value is handed to Goal.parseFromJson as is.
                            for (int i = 0; i < goalObjects.length(); i++) {
                                JSONObject goalObject = goalObjects.optJSONObject(i);
                                Goal goalObj = Goal.parseFromJson(goalObject, true, persistentStorage);
                                batchResult.add(goalObj);
                            }

                            return batchResult;
                        });
                    } catch (Exception e) {
                        // On any exception the error is logged and the empty list is returned. The
                        // batch, delete included, is rolled back by then.
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    return result;
                }

                return new ArrayList<>();
            }
        });

        // toObservable emits the one value and then completes, or passes on the Single's error.
        return single.toObservable();
    }

    @Override
    public Observable<Goal> getGoal(String id) {
        HashMap<String, Object> params = new HashMap<>();
        // The id is the only request param.
        params.put("id", id);
        ApiRequest request = new ApiRequest("readGoal");
        Single<Goal> single = networkDataProvider.sendRequestSingle(request, params, new ResponseProcessor<Goal>() {
            @Override
            public Goal processResponse(Object responseData, PersistentStorage persistentStorage) {
                return Goal.parseFromJson((JSONObject) responseData, true, persistentStorage);
            }
        });
        return single.toObservable();
    }
}
