/*
 * Takes mission m9 from answered questions to a report stored on the server and on the phone.
 * openHeldMission signs in and shows the mission screen. answer fills every question through
 * DataManager, attaching a small file where one is allowed, so the send button sees a finished
 * mission. Then the queue empties, the toast appears, and the screen switches to
 * CompletedMissionFragment. The first test checks the uploaded file both on the server and in the
 * stored report. The second test sends a report with only the primary blocks answered, after a
 * confirmation dialog.
 */
package ru.brilalin.audit.components.syncadapter;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.fragments.user.UserProfileFragment;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The agent finishes mission m9 on its screen, the report is queued and sent with its photo,
 * and the report screen opens once the server has it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSendingTest {
    /**
     * JUnit applies this rule around each test. Both test classes in this package pass
     * server.get() into the shared helpers below.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    /** Signs in +79990001122, starts the app on My page and opens the held mission m9 as its list does. */
    public static MainActivity openHeldMission(AuditServer server) throws Exception {
        ReplacementServer.signIn(server, "+79990001122");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getMission may throw before the mission list is loaded, so a thrown exception counts as
        // "not yet" and the wait continues.
        ReplacementServer.idleUntil(() -> {
            try {
                return DataManager.INSTANCE.getMission("m9") != null;
            } catch (Exception e) {
                return false;
            }
        });
        activity.displayContentFragment(MissionFragment.Companion.newInstance(DataManager.INSTANCE.getMission("m9")), "MissionFragment");
        ReplacementServer.idleUntil(() -> false);
        return activity;
    }

    /** Answers every question of m9 as its answer screens store them; the first one gets a photo. */
    public static File answerAll(Mission mission) throws Exception {
        return answer(mission, false);
    }

    /** Answers the questions of the mission's blocks (or of its primary ones) as their screens store them; those taking a photo get one. */
    static File answer(Mission mission, boolean primaryOnly) throws Exception {
        // The same five-byte file in the app's files directory is rewritten on every call,
        // whichever mission is being answered. The server-side check in the first test expects a
        // length of 5 for exactly this reason.
        File photo = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "shelf-m9.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        for (MissionBlock block : mission.getMissionBlocks()) {
            // With primaryOnly, answers are given only in primary blocks, so the extra blocks stay
            // unanswered.
            if (primaryOnly && !block.isPrimary()) continue;
            // Tasks come from DataManager by block id, not from the block object. updateQuestion
            // then stores each changed question back through DataManager.
            for (Task task : DataManager.INSTANCE.getTasks(block.getIdentifier())) {
                for (Question question : task.getQuestions()) {
                    switch (question.getType()) {
                        case Question.TYPE_YES_NO:
                        case Question.TYPE_ACTION:
                            question.setBooleanAnswer(true);
                            break;
                        case Question.TYPE_NUMBER:
                            question.setTextAnswer("12");
                            break;
                        case Question.TYPE_TEXT:
                            question.setTextAnswer("Полка полная");
                            break;
                        case Question.TYPE_DATE:
                        case Question.TYPE_TIME:
                            question.setDateAnswerTimestamp(System.currentTimeMillis());
                            break;
                        case Question.TYPE_CHECKBOX:
                            // A checkbox answer is a JSON array text holding the first variant, so
                            // the question needs at least one variant.
                            question.setTextAnswer("[\"" + question.getVariants()[0] + "\"]");
                            break;
                        case Question.TYPE_FILE:
                            // File questions get no text answer. Their file is attached by the
                            // check below.
                            break;
                        default:
                            // Every other type takes its second variant as both text and index 1,
                            // so such a question needs at least two variants.
                            question.setTextAnswer(question.getVariants()[1]);
                            question.setTextAnswerIndex(1);
                    }
                    // Any question of the file type, or one that allows a photo, gets the file
                    // added to its responses.
                    if (question.getType() == Question.TYPE_FILE || question.isPhotoAttachmentAvailable()) {
                        question.addResponseFile(new AttachmentFile(photo.getAbsolutePath(), "image/jpeg"),
                                DataManager.INSTANCE.getPersistentStorage());
                    }
                    DataManager.INSTANCE.updateQuestion(question);
                }
            }
        }
        return photo;
    }

    /**
     * Covers the whole path. A first click with nothing answered is refused. After answering, the
     * report is queued and sent, the toast appears, the screen switches to the completed report,
     * and the attached file shows up on the server and in the stored report.
     */
    @Test
    public void finishedMissionIsSentAndItsReportOpens() throws Exception {
        MainActivity activity = openHeldMission(server.get());
        MissionFragment screen = (MissionFragment) activity.getCurrentContentFragment();
        View send = screen.getView().findViewById(R.id.btn_pick_task);

        send.performClick(); // nothing answered yet
        ReplacementServer.idleUntil(() -> false);
        assertEquals(activity.getString(R.string.mission_not_finished), ShadowToast.getTextOfLatestToast());
        // The refused click does not put the mission in the queue.
        assertFalse(ReportsSyncManager.isMissionReportSendPending("m9"));

        File photo = answerAll(DataManager.INSTANCE.getMission("m9"));
        send.performClick();
        ReplacementServer.idleUntil(() -> !ReportsSyncManager.isMissionReportSendPending("m9"));
        assertFalse(ReportsSyncManager.isMissionReportSendPending("m9"));
        // the end of the sending round reaches the mission screen's presenter (RxBus)
        ReplacementServer.idleUntil(() -> activity.getString(R.string.mission_report_sent_for_processing)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.mission_report_sent_for_processing), ShadowToast.getTextOfLatestToast());

        // the mission screen asks readReport every 30 s until the report exists
        for (int i = 0; i < 3 && !(activity.getCurrentContentFragment() instanceof CompletedMissionFragment); i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof CompletedMissionFragment);
        }
        Fragment shown = activity.getCurrentContentFragment();
        assertTrue(String.valueOf(shown), shown instanceof CompletedMissionFragment);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Отчёт ожидает проверки"));
        assertTrue(ReplacementServer.screenText(activity).contains("Отчёт ожидает проверки"));
        // the photo of the answer reached the server as a part of the multipart report
        String reportId = ((CompletedMissionFragment) shown).getMissionId();
        java.net.URL file = new java.net.URL("http://127.0.0.1:" + server.get().port() + "/files/" + reportId + "-" + photo.getName());
        assertEquals(5, file.openConnection().getContentLength());
        // and the report, stored on the phone, lists it on its answer
        int files = 0;
        for (ru.brilalin.audit.models.mission.MissionBlock block : DataManager.INSTANCE.getMission(reportId).getMissionBlocks()) {
            for (ru.brilalin.audit.models.mission.Task task : block.getTasks()) {
                for (ru.brilalin.audit.models.mission.Question question : task.getQuestions()) {
                    // Files are counted on the report as stored on the phone. The expected total
                    // of 1 means that exactly one question of m9 takes a file under answer's rule.
                    files += question.getResponseFiles().size();
                }
            }
        }
        assertEquals(1, files);
    }

    /** A held mission whose primary block is done but whose extra block is not offers to send a partial report. */
    @Test
    public void primaryBlocksDoneOfferPartialSend() throws Exception {
        ReplacementServer.signIn(server.get(), "+79990001122");
        MainActivity activity = ReplacementServer.openMissionOnExecution("m1");
        answer(DataManager.INSTANCE.getMission("m1"), true);
        activity.findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.idleUntil(() -> false);
        // The "not finished" toast must not appear, because the primary blocks are done.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.mission_not_finished)));
        assertEquals(activity.getString(R.string.mission_not_fully_finished),
                ReplacementServer.pressDialogButton(AlertDialog.BUTTON_POSITIVE).toString());
        ReplacementServer.await(() -> !ReportsSyncManager.isMissionReportSendPending("m1"));
        // Once the queue has cleared, the server's readReport answer for this mission id contains
        // a status field.
        assertTrue(ReplacementServer.rpc(server.get(), "readReport", "{\"missionsId\":101}").contains("\"status\""));
    }
}
