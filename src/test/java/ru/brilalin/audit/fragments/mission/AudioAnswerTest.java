/*
 * Robolectric tests of audio answers to question m1-q8, on a tall screen so every questionnaire
 * row is laid out. The static helpers audios, openRecorder and record are also used by
 * AudioPlayerTest. record grants the permissions, opens the recorder from the question's intent,
 * builds AudioRecordingService by hand from the intent the screen tried to start, records for five
 * seconds of fake clock, pauses and stops, then tears down the service and activity and returns
 * the player intent. The tests check that a recording adds an existing file, that a start failure
 * leaves the screen ready to record, and that a refused microphone starts nothing.
 */
package ru.brilalin.audit.fragments.mission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.AudioPlayerActivity;
import ru.brilalin.audit.components.AudioRecordingActivity;
import ru.brilalin.audit.components.AudioRecordingService;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.views.DetectStateChronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An audio answer recorded through AudioRecordingService, played and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AudioAnswerTest {
    /**
     * Text of the question whose row holds the audio controls.
     */
    private static final String QUESTION = "Сфотографировал витрину и проверил ценники";
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    static LinearLayout audios(MainActivity activity) {
        // Thumbnails of the question's audio answers sit in the attachments container inside the
        // row's audio container.
        return BlockTasksTest.row(activity, QUESTION).findViewById(R.id.audio_container).findViewById(ru.brilalin.R.id.attachments_container);
    }

    /** Opens the recording screen from the question's microphone button. */
    static ActivityController<AudioRecordingActivity> openRecorder(MainActivity activity) throws InterruptedException {
        BlockTasksTest.row(activity, QUESTION).findViewById(R.id.audio_container).findViewById(R.id.btn_add_attachment).performClick();
        Intent next = ReplacementServer.nextStartedActivity(activity);
        assertEquals(AudioRecordingActivity.class.getName(), next.getComponent().getClassName());
        // setup drives the recorder through create, start and resume with the intent the
        // questionnaire sent.
        return Robolectric.buildActivity(AudioRecordingActivity.class, next).setup();
    }

    /** Records on the recording screen, the service's recorder standing in for the device's; returns the player intent. */
    static Intent record(MainActivity activity) throws Exception {
        // Granted beforehand so starting a recording does not go through the permission request
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<AudioRecordingActivity> controller = openRecorder(activity);
        AudioRecordingActivity recorder = controller.get();
        assertTrue(ReplacementServer.screenText(recorder).contains(QUESTION));

        recorder.findViewById(R.id.iv_start_pause).performClick();
        // Robolectric records started services instead of running them, so the service is built
        // from that intent and given a start command (flags 0, start id 1).
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioRecordingService.class.getName(), start.getComponent().getClassName());
        ServiceController<AudioRecordingService> service = Robolectric.buildService(AudioRecordingService.class, start).create().startCommand(0, 1);
        // "Пауза" appears once recording is under way.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(recorder).contains("Пауза"));
        // The fake clock is moved 5 seconds so the recording has a nonzero length before it is
        // paused.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        recorder.findViewById(R.id.iv_start_pause).performClick();
        // The stop button becomes visible after the pause.
        ReplacementServer.idleUntil(() -> recorder.findViewById(R.id.iv_stop_recording).isShown());
        recorder.findViewById(R.id.iv_stop_recording).performClick();
        ReplacementServer.idleUntil(recorder::isFinishing);
        service.destroy(); // as the system does after stopSelf and finish
        controller.pause().stop().destroy();
        assertEquals("Файл добавлен", ShadowToast.getTextOfLatestToast());
        // The activity the recorder started while finishing; recordsAnAudioAnswer checks that it
        // is the player for the new file.
        return shadowOf(recorder).getNextStartedActivity();
    }

    @Test
    public void recordsAnAudioAnswer() throws Exception {
        MainActivity activity = PhotoAnswerTest.openQuestionnaire();
        // The count before recording keeps the checks independent of files already stored.
        int before = BlockTasksTest.question("m1-q8").getAudioResponseFiles().size();
        Intent player = record(activity);

        List<AttachmentFile> audios = BlockTasksTest.question("m1-q8").getAudioResponseFiles();
        assertEquals(before + 1, audios.size());
        // The new file is appended at index `before`, and its path must exist on disk.
        assertTrue(new File(audios.get(before).getSrc()).exists());
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(audios.get(before).getSrc(), ((AttachmentFile) player.getParcelableExtra("KEY_AUDIO_ATTACHMENT_FILE")).getSrc());
    }

    /** A recording that can't start (its folder can't be made) leaves the screen ready to record, not recording. */
    @Test
    public void failedStartKeepsTheScreenReadyToRecord() throws Exception {
        MainActivity activity = PhotoAnswerTest.openQuestionnaire();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The music folder is deleted and a plain file is made at its path, so the recorder cannot
        // create its folder there; the && skips createNewFile if the delete fails.
        File music = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        assertTrue(music.delete() && music.createNewFile());
        ActivityController<AudioRecordingActivity> controller = openRecorder(activity);
        AudioRecordingActivity recorder = controller.get();

        recorder.findViewById(R.id.iv_start_pause).performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AudioRecordingService> service = Robolectric.buildService(AudioRecordingService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        String shown = ReplacementServer.screenText(recorder);
        // The button still reads "Запись" rather than "Пауза", and below the chronometer is
        // stopped and the button still clickable.
        assertTrue(shown, shown.contains("Запись") && !shown.contains("Пауза"));
        assertFalse(((DetectStateChronometer) recorder.findViewById(R.id.chronometer)).isRunning());
        assertTrue(recorder.findViewById(R.id.iv_start_pause).isClickable());
        service.destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedMicrophone() throws Exception {
        MainActivity activity = PhotoAnswerTest.openQuestionnaire();
        int audios = BlockTasksTest.question("m1-q8").getAudioResponseFiles().size();
        AudioRecordingActivity recorder = openRecorder(activity).get();
        recorder.findViewById(R.id.iv_start_pause).performClick();
        // Permissions are not granted in this test, so the click leads to a request; the refusal
        // is delivered by calling the result callback directly with both permissions denied.
        recorder.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(recorder).contains("микрофону"));
        assertTrue(ReplacementServer.screenText(recorder).contains("Доступ к микрофону"));
        // No service was started and the answer count is unchanged.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(audios, BlockTasksTest.question("m1-q8").getAudioResponseFiles().size());
    }
}
