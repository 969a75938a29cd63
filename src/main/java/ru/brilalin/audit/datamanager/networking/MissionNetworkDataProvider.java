/*
 * Wraps the mission-related server methods. Each public call builds a HashMap of POST parameters
 * and sends it under an ApiRequest method name through the inherited send helpers. The JSON
 * response is turned into Mission objects, a ConversationMessage, a Boolean or a String. Most
 * operations come in pairs: one reports through a RequestCallback, the other returns an RxJava
 * Single or Observable, and both build the same parameters and parse the response the same way.
 * Mission parsing runs inside the mission DAO's callBatchTasks, using the PersistentStorage the
 * send helper passes to each handler. Device coordinates come from LocationManager's last known
 * location and are sent only when one exists, and most failures while parsing are caught and
 * logged, so callers get an empty list, null or true instead of an error.
 */
package ru.brilalin.audit.datamanager.networking;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.models.ConversationMessage;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.mission.Mission;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.GeolocationHelper;

import rx.Observable;
import rx.Single;

import timber.log.Timber;

/**
 * Holds no state of its own; its methods work only through the inherited send helpers,
 * LocationManager, DateHelper, DataManager and the PersistentStorage passed to each response
 * handler.
 */
public class MissionNetworkDataProvider extends NetworkDataProvider {
    /**
     * Callback form of the available-missions query. Only non-null filters are added. missionId
     * wins over missionIds when both are given, so the list is sent only when no single id is.
     * When nearest-first sorting is on and a location is known, missions of equal reward are
     * reordered by distance after parsing.
     */
    public void getAvailableMissions(@Nullable final String missionId, @Nullable List<String> missionIds, Integer minPrice, Integer maxDistance, @Nullable final Location location, boolean nearestToMeSortingEnabled, RequestCallback<?> callback) {
        HashMap rawPostParams = new HashMap();
        HashMap sorting = new HashMap();
        // The sorting map is sent on every call regardless of the filters; the local sort applied
        // later only rearranges missions whose rewards are equal.
        sorting.put("price", Integer.valueOf(-1));
        sorting.put("timeStart", Integer.valueOf(1));
        rawPostParams.put("sorting", sorting);
        if(minPrice != null) {
            rawPostParams.put("minPrice", minPrice);
        }

        if(maxDistance != null) {
            rawPostParams.put("maxDistance", maxDistance);
        }

        if(location != null) {
            rawPostParams.put("latitude", Double.valueOf(location.getLatitude()));
            rawPostParams.put("longitude", Double.valueOf(location.getLongitude()));
        }

        if(missionId != null) {
            rawPostParams.put("missionId", missionId);
        } else if(missionIds != null) {
            rawPostParams.put("missionIds", missionIds);
        }

        this.sendRequest(new ApiRequest("readAvailableMissions"), rawPostParams, new AsyncResultHandler() {
            public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                // Anything other than a JSON array, including JSON null, gives an empty list
                // rather than an error.
                if(!response.equals(JSONObject.NULL) && response instanceof JSONArray) {
                    final JSONArray array = (JSONArray)response;
                    ArrayList missions = new ArrayList();

                    try {
                        // Deletion and parsing run as one DAO batch, so the old entries are
                        // removed and the new list is built in the same unit of work. If the batch
                        // throws, the exception is logged and the empty list created above is
                        // returned.
                        missions = (ArrayList)persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<List<Mission>>() {
                            public List<Mission> call() throws Exception {
                                // Removes stored missions selected by the single value 0 before
                                // the new response is parsed. Every available-missions parser does
                                // this; the completed-missions parser does not.
                                persistentStorage.deleteMissions(Collections.singletonList(0));
                                ArrayList missionList = new ArrayList();

                                for(int i = 0; i < array.length(); ++i) {
                                    // optJSONObject yields null for an element that is not an
                                    // object, and that null is passed to Mission.parseFromJson as
                                    // is.
                                    missionList.add(Mission.parseFromJson(array.optJSONObject(i), true, persistentStorage));
                                }

                                // Both the flag and a location are needed, since distances are
                                // measured from that location; without either, the order from the
                                // response is kept.
                                if(nearestToMeSortingEnabled && location != null) {
                                    MissionNetworkDataProvider.this.sortMissionsByPriceAndLocation(missionList, location);
                                }

                                return missionList;
                            }
                        });
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        Crashlytics.logException(e);
                    }

                    return missions;
                } else {
                    return new ArrayList();
                }
            }
        }, callback);
    }

    /**
     * Single form of the same query with the same parameter rules. The sort flag is a nullable
     * Boolean here, and null counts as off.
     */
    public Single<List<Mission>> getAvailableMissions(@Nullable final String missionId,
                                                      @Nullable List<String> missionIds,
                                                      @Nullable Integer minPrice, @Nullable Integer maxDistance,
                                                      @Nullable final Location location,
                                                      @Nullable final Boolean nearestToMeSortingEnabled) {
        HashMap rawPostParams = new HashMap();
        HashMap sorting = new HashMap();
        sorting.put("price", Integer.valueOf(-1));
        sorting.put("timeStart", Integer.valueOf(1));
        rawPostParams.put("sorting", sorting);
        if(minPrice != null) {
            rawPostParams.put("minPrice", minPrice);
        }

        if(maxDistance != null) {
            rawPostParams.put("maxDistance", maxDistance);
        }

        if(location != null) {
            rawPostParams.put("latitude", Double.valueOf(location.getLatitude()));
            rawPostParams.put("longitude", Double.valueOf(location.getLongitude()));
        }

        if(missionId != null) {
            rawPostParams.put("missionId", missionId);
        } else if(missionIds != null) {
            rawPostParams.put("missionIds", missionIds);
        }

        return sendRequestSingle(new ApiRequest("readAvailableMissions"), rawPostParams, new ResponseProcessor<List<Mission>>() {
            @Override public List<Mission> processResponse(final Object response, final PersistentStorage persistentStorage) {
                    if(!response.equals(JSONObject.NULL) && response instanceof JSONArray) {
                        final JSONArray array = (JSONArray)response;
                        ArrayList missions = new ArrayList();

                        try {
                            missions = (ArrayList)persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<List<Mission>>() {
                                public List<Mission> call() throws Exception {
                                    persistentStorage.deleteMissions(Collections.singletonList(0));
                                    ArrayList missionList = new ArrayList();

                                    for(int i = 0; i < array.length(); ++i) {
                                        missionList.add(Mission.parseFromJson(array.optJSONObject(i), true, persistentStorage));
                                    }

                                    // The null check must come first: unboxing a null Boolean
                                    // would throw a NullPointerException.
                                    if(nearestToMeSortingEnabled != null && nearestToMeSortingEnabled && location != null) {
                                        MissionNetworkDataProvider.this.sortMissionsByPriceAndLocation(missionList, location);
                                    }

                                    return missionList;
                                }
                            });
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            Crashlytics.logException(e);
                        }

                        return missions;
                    } else {
                        return new ArrayList();
                    }
            }
        });
    }

    /**
     * Location-only variant with no price, distance or id filters and no local distance sort, and
     * it sends the price sort value 1 instead of -1. A non-array response yields an immutable
     * empty list. A batch failure is only logged to Timber at debug level, not to Crashlytics.
     */
    public Single<List<Mission>> getAvailableMissions(@Nullable final Location location) {
        HashMap rawPostParams = new HashMap();
        HashMap sorting = new HashMap();
        sorting.put("price", Integer.valueOf(1));
        sorting.put("timeStart", Integer.valueOf(1));
        rawPostParams.put("sorting", sorting);

        if(location != null) {
            rawPostParams.put("latitude", location.getLatitude());
            rawPostParams.put("longitude", location.getLongitude());
        }

        return sendRequestSingle(new ApiRequest("readAvailableMissions"), rawPostParams, new ResponseProcessor<List<Mission>>() {
            @Override public List<Mission> processResponse(final Object response, final PersistentStorage persistentStorage) {
                if(!response.equals(JSONObject.NULL) && response instanceof JSONArray) {
                    final JSONArray array = (JSONArray)response;
                    ArrayList missions = new ArrayList();

                    try {
                        missions = (ArrayList)persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<List<Mission>>() {
                            public List<Mission> call() throws Exception {
                                persistentStorage.deleteMissions(Collections.singletonList(0));
                                ArrayList missionList = new ArrayList();

                                for(int i = 0; i < array.length(); ++i) {
                                    missionList.add(Mission.parseFromJson(array.optJSONObject(i), true, persistentStorage));
                                }

                                return missionList;
                            }
                        });
                    } catch (Exception e) {
                        Timber.d(e);
                    }

                    return missions;
                } else {
                    return Collections.emptyList();
                }
            }
        });
    }

    /**
     * Walks the list in runs of adjacent missions with equal raw reward and sorts each run in
     * place through a subList view, so the order between runs stays as received. Example: rewards
     * 500, 500, 300, 300, 300 give the runs [0,2) and [2,5). A later 500 after the 300s would form
     * its own run, since only neighbours are grouped.
     */
    private void sortMissionsByPriceAndLocation(@NonNull List<Mission> missions, @NonNull Location deviceLocation) {
        // Missions with equal reward are ordered by distance from the device; missions without a location go first
        int start = 0;
        while(start < missions.size()) {
            int end = start + 1;
            // end stops at the first mission whose reward differs from the run's first one, or at
            // the end of the list. A run of one element is sorted trivially.
            while(end < missions.size() && missions.get(end).getRawTotalReward() == missions.get(start).getRawTotalReward()) {
                ++end;
            }
            // Collections.sort on a subList writes through to the backing list, so that list must
            // support set; the ArrayList built by the caller does.
            Collections.sort(missions.subList(start, end), (Mission lhs, Mission rhs) -> {
                // Each sort covers one run of equal reward, so missions with different rewards
                // are never reordered relative to each other. Only runs of equal reward are rearranged.
                if(lhs.getRawTotalReward() == rhs.getRawTotalReward()) {
                    Location lhsLocation = lhs.getLocation();
                    Location rhsLocation = rhs.getLocation();
                    if(lhsLocation == null && rhsLocation == null) {
                        return 0;
                    } else if(lhsLocation == null) {
                        return -1;
                    } else if(rhsLocation == null) {
                        return 1;
                    } else {
                        double lhsDistance = GeolocationHelper.getDistance(deviceLocation, lhsLocation);
                        double rhsDistance = GeolocationHelper.getDistance(deviceLocation, rhsLocation);
                        // signum keeps small differences from truncating to zero. Distances 150.0
                        // and 420.5 give signum(-270.5) = -1.0, so -1. Casting a difference of
                        // -0.4 directly would give 0 and make two different distances equal.
                        return (int) Math.signum(lhsDistance - rhsDistance);
                    }
                } else {
                    return 0;
                }
            });
            // The next run begins where this one ended, so the outer loop visits each index once.
            start = end;
        }
    }

    /**
     * Shared by the single-mission and report reads. The method name picks the server call, id and
     * missionsId are added only when non-null, and the synchronous flag chooses between the sync
     * and async send helpers. Both handlers pass the response to parseMissionResult, so the
     * callback receives a Mission or null.
     */
    private void getMission(@NotNull final String methodName, String id, Long missionsId, boolean synchronous,
                            RequestCallback<?> callback) {
        HashMap rawPostParams = new HashMap();
        if(id != null) {
            rawPostParams.put("id", id);
        }

        if(missionsId != null) {
            rawPostParams.put("missionsId", missionsId);
        }

        if(synchronous) {
            this.sendSyncRequest(new ApiRequest(methodName), rawPostParams, new PersistentStorageSyncResultHandler() {
                public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                    return MissionNetworkDataProvider.this.parseMissionResult(response, persistentStorage);
                }
            }, callback);
        } else {
            this.sendRequest(new ApiRequest(methodName), rawPostParams, new AsyncResultHandler() {
                public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                    return MissionNetworkDataProvider.this.parseMissionResult(response, persistentStorage);
                }
            }, callback);
        }

    }

    /**
     * Rx form that puts id into the map even when it is null and converts the resulting Single
     * into an Observable for callers.
     */
    private Observable<Mission> getMission(@NotNull final String methodName, String id) {
        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", id);
        return sendRequestSingle(new ApiRequest(methodName), rawPostParams, new ResponseProcessor<Mission>() {
            public Mission processResponse(final Object response, final PersistentStorage persistentStorage) {
                return MissionNetworkDataProvider.this.parseMissionResult(response, persistentStorage);
            }
        }).toObservable();
    }

    /**
     * Builds a Mission only from a JSON object response; JSON null, arrays or other types return
     * null. Parsing runs inside a mission DAO batch. If it throws, the exception is logged and
     * null is returned, so callers cannot tell a failed parse from an unusable response.
     */
    private Mission parseMissionResult(final Object response, final PersistentStorage persistentStorage) {
        if(!response.equals(JSONObject.NULL) && response instanceof JSONObject) {
            final JSONObject jsonObject = (JSONObject)response;
            Mission parsedMission = null;

            try {
                parsedMission = (Mission)persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<Mission>() {
                    public Mission call() throws Exception {
                        return Mission.parseFromJson(jsonObject, true, persistentStorage);
                    }
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                Crashlytics.logException(e);
            }

            return parsedMission;
        } else {
            return null;
        }
    }

    /**
     * Asynchronous read of one mission by its id through the readMission method.
     */
    public void getMission(String id, RequestCallback<?> callback) {
        this.getMission("readMission", id, null, false, callback);
    }

    public Observable<Mission> getMission(String id) {
        return getMission("readMission", id);
    }

    /**
     * A report is read with the same helper and parser as a mission, addressed by its own id.
     */
    public void getReport(@NonNull String reportId, RequestCallback<?> callback) {
        this.getMission("readReport", reportId, null, false, callback);
    }

    /**
     * Looks the report up by mission id instead, sending missionsId and no id.
     */
    public void getMissionReport(Long missionId, RequestCallback<?> callback) {
        this.getMission("readReport", null, missionId, false, callback);
    }

    /**
     * Same lookup by mission id, sent through the synchronous path.
     */
    public void getMissionReportSynchronous(Long missionId, RequestCallback<?> callback) {
        this.getMission("readReport", null, missionId, true, callback);
    }

    /**
     * Reads reports filtered by status and an optional date range. A null or empty status list is
     * replaced by the fixed list of the ten statuses 3 through 12, so the server always receives a
     * status filter. Unlike the available-missions parsers, no stored missions are deleted before
     * parsing.
     */
    public void getCompletedMissions(List<Integer> reportStatuses, Long dateStart, Long dateEnd, RequestCallback<?> callback) {
        HashMap rawPostParams = new HashMap();
        rawPostParams.put("reportStatuses", reportStatuses != null && reportStatuses.size() != 0?reportStatuses:Arrays.asList(new Integer[]{Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7), Integer.valueOf(8), Integer.valueOf(9), Integer.valueOf(10), Integer.valueOf(11), Integer.valueOf(12)}));
        if(dateStart != null) {
            rawPostParams.put("dateStart", dateStart);
        }

        if(dateEnd != null) {
            rawPostParams.put("dateEnd", dateEnd);
        }

        this.sendRequest(new ApiRequest("readReports"), rawPostParams, new AsyncResultHandler() {
            public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                if(!response.equals(JSONObject.NULL) && response instanceof JSONArray) {
                    final JSONArray array = (JSONArray)response;
                    ArrayList missions = new ArrayList();

                    try {
                        missions = (ArrayList)persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<List<Mission>>() {
                            public List<Mission> call() throws Exception {
                                ArrayList missionList = new ArrayList();

                                for(int i = 0; i < array.length(); ++i) {
                                    missionList.add(Mission.parseFromJson(array.optJSONObject(i), true, persistentStorage));
                                }

                                return missionList;
                            }
                        });
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        Crashlytics.logException(e);
                    }

                    return missions;
                } else {
                    return new ArrayList();
                }
            }
        }, callback);
    }

    /**
     * Asks the server to start a mission for the agent. It sends the last device fix when one
     * exists, and timeBind as the current time in the base point timezone given by the
     * distribution rule. After the response, the stored mission is bound to the stored current
     * user and the user's mission collection is refreshed. The result is true even when that
     * binding fails, since failures only reach Crashlytics.
     */
    public void startAgentMission(final String missionId, @Nullable Integer basepointTimezoneAccordingToDistributionRule, RequestCallback<?> callback) {
        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", missionId);
        Location deviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
        if(deviceLocation != null) {
            rawPostParams.put("latitude", deviceLocation.getLatitude());
            rawPostParams.put("longitude", deviceLocation.getLongitude());
            // gpsTimestamp is the fix's own time, which can be older than timeBind when the last
            // location is stale.
            rawPostParams.put("gpsTimestamp", deviceLocation.getTime());
        }

        rawPostParams.put("timeBind", DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(basepointTimezoneAccordingToDistributionRule));
        this.sendRequest(new ApiRequest("runMissionAgent"), rawPostParams, new AsyncResultHandler() {
            public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                // The mission must already be in local storage under the same id; the response
                // body itself is not read.
                Mission mission = persistentStorage.getMission(missionId);
                User user = persistentStorage.getMyUser();
                if(mission != null && user != null) {
                    try {
                        mission.setUser(user);
                        // The mission is saved before the collection refresh, so the reload sees
                        // the new owner.
                        persistentStorage.createOrUpdateMission(mission);
                        user.getMissions().refreshCollection();
                    } catch (SQLException e) {
                        ThrowableExtension.printStackTrace(e);
                        Crashlytics.log("mission not bound to agent");
                        Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
                        Crashlytics.logException(e);
                    }
                } else {
                    // Records which of the two lookups returned null, printing the mission and
                    // user through their toString.
                    Crashlytics.log("mission not bound to agent: mission = " + mission + "; user = " + user);
                    Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
                    Crashlytics.logException(new Exception("mission not bound to agent: mission = " + mission + "; " +
                            "user = " + user));
                }

                return Boolean.valueOf(true);
            }
        }, callback);
    }

    /**
     * Single form with identical parameters and the same local binding. It also emits true whether
     * or not the binding succeeded.
     */
    public Single<Boolean> startAgentMission(final String missionId, @Nullable Integer basepointTimezoneAccordingToDistributionRule) {
        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", missionId);
        Location deviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
        if(deviceLocation != null) {
            rawPostParams.put("latitude", deviceLocation.getLatitude());
            rawPostParams.put("longitude", deviceLocation.getLongitude());
            rawPostParams.put("gpsTimestamp", deviceLocation.getTime());
        }

        rawPostParams.put("timeBind", DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(basepointTimezoneAccordingToDistributionRule));
        return sendRequestSingle(new ApiRequest("runMissionAgent"), rawPostParams, new ResponseProcessor<Boolean>() {
            public Boolean processResponse(final Object response, final PersistentStorage persistentStorage) {
                Mission mission = persistentStorage.getMission(missionId);
                User user = persistentStorage.getMyUser();
                if(mission != null && user != null) {
                    try {
                        mission.setUser(user);
                        persistentStorage.createOrUpdateMission(mission);
                        user.getMissions().refreshCollection();
                    } catch (SQLException e) {
                        ThrowableExtension.printStackTrace(e);
                        Crashlytics.log("mission not bound to agent");
                        Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
                        Crashlytics.logException(e);
                    }
                } else {
                    Crashlytics.log("mission not bound to agent: mission = " + mission + "; user = " + user);
                    Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
                    Crashlytics.logException(new Exception("mission not bound to agent: mission = " + mission + "; " + "user = " + user));
                }

                return Boolean.valueOf(true);
            }
        });
    }

    /**
     * Asynchronous report upload; see the private overload for how the parameters are built.
     */
    public void sendMissionReport(final Mission mission, RequestCallback<?> callback) {
        this.sendMissionReport(mission, false, callback);
    }

    /**
     * Same upload, sent through the synchronous send helpers.
     */
    public void sendMissionReportSynchronous(final Mission mission, RequestCallback<?> callback) {
        this.sendMissionReport(mission, true, callback);
    }

    /**
     * Builds the createReport request from the values recorded on the mission. A null mission
     * returns at once, so the callback is never invoked. Stored finish coordinates win over the
     * current device fix, and missing run and finish timestamps fall back to the current time in
     * the mission's base point timezone. A non-empty file name map switches to the multipart
     * senders. The synchronous flag picks sync or async in both cases, giving four send paths that
     * all report true.
     */
    private void sendMissionReport(final Mission mission, boolean synchronous, RequestCallback<?> callback) {
        if(mission == null) {
            return;
        }

        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", mission.getIdentifier());
        // Both finish coordinates are needed; with only one, the device fix is used instead. With
        // stored coordinates, gpsTimestampExecution is sent only if a stored finish GPS time
        // exists.
        if(mission.getFinishLatitude() != null && mission.getFinishLongitude() != null) {
            rawPostParams.put("latitude", mission.getFinishLatitude());
            rawPostParams.put("longitude", mission.getFinishLongitude());
            if(mission.getFinishGpsTimestamp() != null) {
                rawPostParams.put("gpsTimestampExecution", mission.getFinishGpsTimestamp());
            }
        } else {
            Location deviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
            if(deviceLocation != null) {
                rawPostParams.put("latitude", deviceLocation.getLatitude());
                rawPostParams.put("longitude", deviceLocation.getLongitude());
                rawPostParams.put("gpsTimestampExecution", deviceLocation.getTime());
            }
        }

        if(mission.getFinishTimestamp() != null) {
            rawPostParams.put("timestampExecution", mission.getFinishTimestamp());
        } else {
            rawPostParams.put("timestampExecution",
                    DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(
                            mission.getBasepointTimezoneAccordingToDistributionRule()));
        }

        // Run latitude, longitude and GPS time are added independently, so a partial set can be
        // sent. Unlike the finish fields, they have no device-location fallback.
        if(mission.getRunLatitude() != null) {
            rawPostParams.put("latitudeRun", mission.getRunLatitude());
        }

        if(mission.getRunLongitude() != null) {
            rawPostParams.put("longitudeRun", mission.getRunLongitude());
        }

        if(mission.getRunGpsTimestamp() != null) {
            rawPostParams.put("gpsTimestampRun", mission.getRunGpsTimestamp());
        }

        // timestampRun is always sent: the stored value if present, otherwise the current time in
        // the base point timezone, the same fallback as timestampExecution.
        if(mission.getRunTimestamp() != null) {
            rawPostParams.put("timestampRun", mission.getRunTimestamp());
        } else {
            rawPostParams.put("timestampRun",
                    DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(
                            mission.getBasepointTimezoneAccordingToDistributionRule()));
        }

        // The Mission object itself is placed under responses; turning it into request data is
        // left to the send helper.
        rawPostParams.put("responses", mission);
        HashMap fileNamesMap = mission.getFileNamesMap();
        // getFileNamesMap must return a map, possibly empty, because keySet is read without a null
        // check.
        if(fileNamesMap.keySet().size() > 0) {
            if(synchronous) {
                this.sendSyncMultipartFileRequest(new ApiRequest("createReport"), rawPostParams, fileNamesMap, new PersistentStorageSyncResultHandler() {
                    public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                        return Boolean.valueOf(true);
                    }
                }, callback);
            } else {
                this.sendMultipartFileRequest(new ApiRequest("createReport"), rawPostParams, fileNamesMap, new AsyncResultHandler() {
                    public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                        return Boolean.valueOf(true);
                    }
                }, callback);
            }
        } else if(synchronous) {
            this.sendSyncRequest(new ApiRequest("createReport"), rawPostParams, new PersistentStorageSyncResultHandler() {
                public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                    return Boolean.valueOf(true);
                }
            }, callback);
        } else {
            this.sendRequest(new ApiRequest("createReport"), rawPostParams, new AsyncResultHandler() {
                public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                    return Boolean.valueOf(true);
                }
            }, callback);
        }

    }

    /**
     * Posts an agent comment on a report and returns the server's echo as a ConversationMessage
     * attached to the stored mission found under the same id. A null report id returns without
     * sending or calling back. A non-object response, or a mission missing from storage, gives
     * null.
     */
    public void addAgentComment(final String reportId, final @NotNull String comment, RequestCallback<?> callback) {
        if(reportId == null) {
            return;
        }

        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", reportId);
        rawPostParams.put("comment", comment);
        this.sendRequest(new ApiRequest("addAgentComment"), rawPostParams, new AsyncResultHandler() {
            public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                if(!response.equals(JSONObject.NULL) && response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)response;
                    Mission mission = persistentStorage.getMission(reportId);
                    return mission != null?ConversationMessage.parseFromJson(jsonObject, true, persistentStorage, mission):null;
                } else {
                    return null;
                }
            }
        }, callback);
    }

    /**
     * Rejects a report, sending the last device fix when present. timestampReject is the device
     * clock in milliseconds and timezoneOffset is the device's current offset, unlike the base
     * point timezone used when starting or reporting. The response is ignored and the result is
     * true.
     */
    public void rejectReport(final String reportId, RequestCallback<?> callback) {
        if(reportId == null) {
            return;
        }

        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", reportId);
        Location deviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
        if(deviceLocation != null) {
            rawPostParams.put("latitude", deviceLocation.getLatitude());
            rawPostParams.put("longitude", deviceLocation.getLongitude());
            rawPostParams.put("gpsTimestamp", deviceLocation.getTime());
        }

        rawPostParams.put("timestampReject", (new Date()).getTime());
        rawPostParams.put("timezoneOffset", DateHelper.getCurrentTimezoneOffset());
        this.sendRequest(new ApiRequest("rejectReport"), rawPostParams, new AsyncResultHandler() {
            public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                return Boolean.valueOf(true);
            }
        }, callback);
    }

    /**
     * Cancels the agent's execution of a mission, with isExpired telling the server whether the
     * mission's time ran out. Apart from that flag and the method name, the parameters match
     * rejectReport. After the response, the stored mission's answers are cleared inside a DAO
     * batch; a failure there is only printed, not sent to Crashlytics. The result is the response
     * if it is a String, otherwise null.
     */
    public void cancelMissionExecution(final String missionId, boolean missionTimeExpired, RequestCallback<?> callback) {
        if(missionId == null) {
            return;
        }

        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", missionId);
        Location deviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
        if(deviceLocation != null) {
            rawPostParams.put("latitude", deviceLocation.getLatitude());
            rawPostParams.put("longitude", deviceLocation.getLongitude());
            rawPostParams.put("gpsTimestamp", deviceLocation.getTime());
        }

        rawPostParams.put("timestampReject", (new Date()).getTime());
        rawPostParams.put("timezoneOffset", DateHelper.getCurrentTimezoneOffset());
        rawPostParams.put("isExpired", Boolean.valueOf(missionTimeExpired));
        this.sendRequest(new ApiRequest("rejectMissionAgent"), rawPostParams, new AsyncResultHandler() {
            public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                try {
                    persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws Exception {
                            Mission mission = persistentStorage.getMission(missionId);
                            if(mission != null) {
                                mission.clearAnswers(persistentStorage);
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                return response != null && response instanceof String?(String)response:null;
            }
        }, callback);
    }

    /**
     * Single form with the same parameters and the same local clearing of answers after the
     * response.
     */
    public Single<String> cancelMissionExecution(final String missionId, boolean missionTimeExpired) {
        if(missionId == null) {
            return null;
        }

        HashMap rawPostParams = new HashMap();
        rawPostParams.put("id", missionId);
        Location deviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
        if(deviceLocation != null) {
            rawPostParams.put("latitude", deviceLocation.getLatitude());
            rawPostParams.put("longitude", deviceLocation.getLongitude());
            rawPostParams.put("gpsTimestamp", deviceLocation.getTime());
        }

        rawPostParams.put("timestampReject", (new Date()).getTime());
        rawPostParams.put("timezoneOffset", DateHelper.getCurrentTimezoneOffset());
        rawPostParams.put("isExpired", Boolean.valueOf(missionTimeExpired));
        return sendRequestSingle(new ApiRequest("rejectMissionAgent"), rawPostParams, new ResponseProcessor<String>() {
            public String processResponse(final Object response, final PersistentStorage persistentStorage) {
                try {
                    persistentStorage.getDatabaseHelper().getMissionDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws Exception {
                            Mission mission = persistentStorage.getMission(missionId);
                            if(mission != null) {
                                mission.clearAnswers(persistentStorage);
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                return response != null && response instanceof String?(String)response:null;
            }
        });
    }

    /**
     * Reads the filter ranges from the server with no parameters. The handler gets no storage
     * argument and writes into the filters cache held by DataManager instead. Both filterPrice and
     * filterDistance must be present and non-null for the cache to change. A missing min or max
     * inside them defaults to 0 and 1000 for price and 300 and 10000 for distance. The callback
     * always receives null, whatever the response.
     */
    public void getFilterSettings(RequestCallback<?> callback) {
        this.sendRequest(new ApiRequest("readSettingsFilters"), null, new SyncResultHandler() {
            public Object parseResponse(final Object response) {
                if(!response.equals(JSONObject.NULL) && response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)response;

                    try {
                        if(!jsonObject.isNull("filterPrice") && !jsonObject.isNull("filterDistance")) {
                            int minPrice = jsonObject.optJSONObject("filterPrice").optInt("min", 0);
                            int maxPrice = jsonObject.optJSONObject("filterPrice").optInt("max", 1000);
                            int minDistance = jsonObject.optJSONObject("filterDistance").optInt("min", 300);
                            int maxDistance = jsonObject.optJSONObject("filterDistance").optInt("max", 10000);
                            DataManager.INSTANCE.getFiltersCache().setAvailableMissionFilters(minPrice, maxPrice, minDistance, maxDistance);
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        Crashlytics.logException(e);
                    }

                    return null;
                } else {
                    return null;
                }
            }
        }, callback);
    }
}
