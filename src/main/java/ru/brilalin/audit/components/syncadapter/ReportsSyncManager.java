/*
 * Keeps the pending mission ids as one string set and each try count under try_number_ plus the
 * mission id, all in one private preferences file. The reading and writing methods are
 * synchronized on the class, so the read-modify-write of the set is never interleaved. Sending is
 * started either on demand on a single background thread or by the scheduled job.
 */
package ru.brilalin.audit.components.syncadapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.alarm.ReportSyncJob;
import ru.brilalin.audit.helpers.AppMetricaHelper;

/**
 * The queue of mission reports waiting to be uploaded, with a try count per mission, kept in
 * preferences so that it outlives the process. ReportsSyncAdapter sends it.
 */
public class ReportsSyncManager {
    private static final String PREFERENCES_FILE = "reports_sync_preferences";
    private static final String KEY_PENDING_MISSIONS = "pending_missions";
    private static final String KEY_TRY_NUMBER_PREFIX = "try_number_";

    /**
     * One thread, so forced sends run one after another; performReportsSync is synchronized as
     * well.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    private static SharedPreferences getPreferences() {
        return AuditApplication.Companion.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized Set<String> getPendingMissionReports() {
        // A copy is returned, since the set from getStringSet must not be modified; callers change
        // the copy and write it back.
        return new HashSet<>(getPreferences().getStringSet(KEY_PENDING_MISSIONS, new HashSet<String>()));
    }

    public static synchronized void addPendingMissionReport(String missionId) {
        Set<String> pending = getPendingMissionReports();
        if (pending.add(missionId)) {
            // commit writes synchronously; a duplicate id changes nothing and is not logged.
            getPreferences().edit().putStringSet(KEY_PENDING_MISSIONS, pending).commit();
            AppMetricaHelper.logMissionReportAddedToSendingQueueEvent(missionId);
        }
    }

    public static synchronized void removePendingMissionReport(String missionId) {
        Set<String> pending = getPendingMissionReports();
        if (pending.remove(missionId)) {
            AppMetricaHelper.logMissionReportRemovedFromSendingQueueEvent(missionId);
        }
        // Written even when the id was not queued, so the try count is removed in every case.
        getPreferences().edit()
                .putStringSet(KEY_PENDING_MISSIONS, pending)
                .remove(KEY_TRY_NUMBER_PREFIX + missionId)
                .commit();
    }

    public static synchronized boolean isMissionReportSendPending(String missionId) {
        return getPendingMissionReports().contains(missionId);
    }

    public static synchronized int getMissionReportSendTryNumber(String missionId) {
        // 0 for a mission that was never tried.
        return getPreferences().getInt(KEY_TRY_NUMBER_PREFIX + missionId, 0);
    }

    static synchronized void increaseMissionReportSendTryNumber(String missionId) {
        // Example: a count of 2 becomes 3; the read and the write happen under the same class
        // lock.
        getPreferences().edit()
                .putInt(KEY_TRY_NUMBER_PREFIX + missionId, getMissionReportSendTryNumber(missionId) + 1)
                .commit();
    }

    /**
     * Sends the queue now, off the main thread.
     */
    public static void forceSendReports() {
        final Context context = AuditApplication.Companion.getInstance();
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ReportsSyncAdapter.performReportsSync(context);
            }
        });
    }

    /**
     * Reports left in the queue are sent as soon as the app starts.
     */
    public static void setSyncAutomatically() {
        // With an empty queue nothing is put on the executor.
        if (!getPendingMissionReports().isEmpty()) {
            forceSendReports();
        }
    }

    /**
     * Schedules the periodic background sending.
     */
    public static void requestAlarmManagerSyncing() {
        ReportSyncJob.schedule();
    }
}
