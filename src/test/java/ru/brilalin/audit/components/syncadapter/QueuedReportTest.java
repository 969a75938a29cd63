/*
 * Checks how a report that cannot be sent stays in the ReportsSyncManager queue. Each failed round
 * raises its try number, and the mission screen shows a "sending" label in place of the send
 * button. Clicking that label opens a dialog whose negative button drops the report from the
 * queue. The second test shows that a queue left by an earlier activity is sent when a new main
 * activity starts.
 */
package ru.brilalin.audit.components.syncadapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A report that can't be sent stays queued with its try count; the agent looks at it on the
 * mission screen and drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuedReportTest {
    /**
     * JUnit applies this rule around each test. Stopping it in a test cuts the app off from its
     * server.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    @Test
    public void unsentReportShowsItsTriesAndCanBeDropped() throws Exception {
        MainActivity activity = ReportSendingTest.openHeldMission(server.get());
        View screen = activity.getCurrentContentFragment().getView();
        ReportSendingTest.answerAll(DataManager.INSTANCE.getMission("m9"));
        // From here on, every send attempt fails, so the report stays queued and its try number
        // grows with each round.
        server.get().stop(); // no connection from here on

        screen.findViewById(R.id.btn_pick_task).performClick();
        // The send button starts round one. forceSendReports starts round two, so the count
        // reaches exactly 2.
        ReplacementServer.idleUntil(() -> ReportsSyncManager.getMissionReportSendTryNumber("m9") == 1);
        ReportsSyncManager.forceSendReports(); // a second round, as the periodic job would run it
        ReplacementServer.idleUntil(() -> ReportsSyncManager.getMissionReportSendTryNumber("m9") == 2);
        assertTrue(ReportsSyncManager.isMissionReportSendPending("m9"));
        // nothing was sent, so nobody says it went for processing
        assertEquals(activity.getString(R.string.mission_will_be_sent_for_future_review), ShadowToast.getTextOfLatestToast());
        // While the report waits in the queue, the label replaces the send button, and clicking
        // the label is the only way to reach the dialog.
        View sending = screen.findViewById(R.id.mission_report_is_sending_text);
        assertEquals(View.VISIBLE, sending.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_pick_task).getVisibility());

        sending.performClick();
        ReplacementServer.idleUntil(() -> false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The try number in the dialog message is the queue's count, 2 after the two rounds above.
        assertEquals("Отчёт отправляется (попытка 2). Продолжить отправку?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button drops the report. The queue entry and its try count are cleared, and
        // the screen goes back to offering the send button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ReplacementServer.idleUntil(() -> false);

        assertFalse(ReportsSyncManager.isMissionReportSendPending("m9"));
        assertEquals(0, ReportsSyncManager.getMissionReportSendTryNumber("m9"));
        assertEquals(View.GONE, sending.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_pick_task).getVisibility());
        assertEquals(activity.getString(R.string.mission_send_report),
                ((TextView) screen.findViewById(R.id.btn_pick_task_text)).getText().toString());
    }

    @Test
    public void queueLeftByAnEarlierRunIsSentWhenTheAppStarts() throws Exception {
        // Queues an answered m9 directly, without sending it, to leave a queue behind as an
        // earlier run would.
        ReplacementServer.signIn(server.get(), "+79990001122");
        MainActivity first = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(first).contains("Контрольная закупка"));
        ReportSendingTest.answerAll(DataManager.INSTANCE.getMission("m9"));
        ReportsSyncManager.addPendingMissionReport("m9");

        // Building a second main activity stands for the app starting again, and its start sends
        // the queue.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        ReplacementServer.idleUntil(() -> ReportsSyncManager.getPendingMissionReports().isEmpty());
        assertTrue(ReportsSyncManager.getPendingMissionReports().isEmpty());
        // After a successful send, the try count is reset to 0.
        assertEquals(0, ReportsSyncManager.getMissionReportSendTryNumber("m9"));
    }
}
