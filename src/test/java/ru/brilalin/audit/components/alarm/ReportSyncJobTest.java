/*
 * Checks that the main activity schedules the periodic report-sync job and that running the job
 * sends the report queue. After signing in and opening My page, the test reads the single job
 * request for ReportSyncJob.TAG from the job manager and the matching pending JobInfo from the
 * platform JobScheduler. It queues one answered mission and one unknown id, then runs the request
 * through JobProxy.Common the way the platform service would. Afterwards it checks the empty
 * queue, the toast and My page, and that the server can return the report.
 */
package ru.brilalin.audit.components.alarm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.syncadapter.ReportSendingTest;
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager;
import ru.brilalin.audit.datamanager.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * MainActivity schedules the periodic ReportSyncJob; when the system runs it, the queued
 * reports are sent and My page hears that the round is over.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSyncJobTest {
    /**
     * JUnit applies this rule around each test, and the app's calls go to server.get().
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    @Test
    public void periodicJobSendsTheQueue() throws Exception {
        ReplacementServer.signIn(server.get(), "+79990001122");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mission title on My page shows that the data has loaded. Its later absence proves
        // that the sent mission left the list.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Контрольная закупка"));
        assertTrue(ReplacementServer.screenText(activity).contains("Контрольная закупка"));

        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(ReportSyncJob.TAG);
        // Exactly one request exists under the tag, so scheduling does not stack duplicates when
        // the activity starts.
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        JobInfo scheduled = ((JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(request.getJobId());
        // The job was scheduled with the library's minimum period, through its platform job
        // service.
        assertEquals(JobRequest.MIN_INTERVAL, scheduled.getIntervalMillis());
        assertEquals(PlatformJobService.class.getName(), scheduled.getService().getClassName());

        // m9 answered and queued; a queued mission the app no longer has is dropped
        ReportSendingTest.answerAll(DataManager.INSTANCE.getMission("m9"));
        ReportsSyncManager.addPendingMissionReport("m9");
        ReportsSyncManager.addPendingMissionReport("m-gone");

        // the system starts the job service for the scheduled id; it runs the request as onStartJob does
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        // Wraps the service and the scheduled job id. The pending request is then looked up and
        // executed in place of the platform calling onStartJob.
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("ReportSyncJobTest"), request.getJobId());
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));

        // Both entries are gone: m9 because it was sent, and "m-gone" because no such mission
        // exists.
        assertTrue(ReportsSyncManager.getPendingMissionReports().isEmpty());
        ReplacementServer.idleUntil(() -> !ReplacementServer.screenText(activity).contains("Контрольная закупка"));
        assertEquals(activity.getString(R.string.mission_report_sent_for_processing), ShadowToast.getTextOfLatestToast());
        assertFalse(ReplacementServer.screenText(activity).contains("Контрольная закупка")); // m9 left My page
        boolean[] found = new boolean[1];
        // Asks for report 109 through the app's own call. The callback records whether a result
        // came back, and the wait that follows polls that flag.
        DataManager.INSTANCE.getMissionReport(109L, new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                found[0] = result != null;
            }
        });
        ReplacementServer.idleUntil(() -> found[0]);
        assertTrue(found[0]);
    }
}
