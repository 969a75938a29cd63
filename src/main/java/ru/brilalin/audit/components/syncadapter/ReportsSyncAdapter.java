package ru.brilalin.audit.components.syncadapter;

import android.content.Context;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.extensions.RxBus;
import ru.brilalin.audit.helpers.AppMetricaHelper;
import ru.brilalin.audit.models.EventBusEvent;
import ru.brilalin.audit.models.mission.Mission;

/**
 * Sends the queued mission reports one by one. A sent report leaves the queue; a failed one stays
 * with its try count raised. When the round is over and it sent a report,
 * MISSION_REPORTS_SENDING_FINISHED_EVENT goes to the listeners on EventBus and RxBus (they tell the
 * user the report went for processing).
 */
public class ReportsSyncAdapter {

    public static synchronized void performReportsSync(Context context) {
        AppMetricaHelper.logBackgroundReportSyncStartedEvent();
        final boolean[] sent = {false};
        for (final String missionId : ReportsSyncManager.getPendingMissionReports()) {
            Mission mission = null;
            try {
                mission = DataManager.INSTANCE.getMission(missionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mission == null) {
                ReportsSyncManager.removePendingMissionReport(missionId);
                continue;
            }
            AppMetricaHelper.logReportSendingRequestStartedEvent(missionId);
            DataManager.INSTANCE.sendMissionReportSynchronous(mission, new RequestCallback<Boolean>(false) {
                @Override
                public void done(Boolean result, Exception exception) {
                    if (exception == null && result != null && result) {
                        AppMetricaHelper.logReportSendingRequestSucceedEvent(missionId);
                        ReportsSyncManager.removePendingMissionReport(missionId);
                        sent[0] = true;
                    } else {
                        AppMetricaHelper.logReportSendingRequestFailedEvent(missionId,
                                exception != null ? exception.getLocalizedMessage() : null);
                        ReportsSyncManager.increaseMissionReportSendTryNumber(missionId);
                    }
                }
            });
        }
        if (sent[0]) {
            de.greenrobot.event.EventBus.getDefault().post(EventBusEvent.MISSION_REPORTS_SENDING_FINISHED_EVENT);
            RxBus.INSTANCE.publish(EventBusEvent.MISSION_REPORTS_SENDING_FINISHED_EVENT);
        }
    }
}
