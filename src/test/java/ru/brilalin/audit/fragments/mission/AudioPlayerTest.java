/*
 * Robolectric tests of AudioPlayerActivity. The first records an answer through
 * AudioAnswerTest.record, opens its thumbnail to get the player intent, registers fake media info
 * for that path and builds the player, then checks the shown length, the play button, a cancelled
 * and a confirmed delete, the removed file and that no further activity starts. The second
 * registers an IOException for a path so the player shows no length and refuses to play.
 */
package ru.brilalin.audit.fragments.mission;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.AudioPlayerActivity;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.models.mission.AttachmentFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a recorded answer and deleting it after the confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AudioPlayerTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    @Test
    public void playsAndDeletesAfterConfirming() throws Exception {
        MainActivity activity = PhotoAnswerTest.openQuestionnaire();
        int before = BlockTasksTest.question("m1-q8").getAudioResponseFiles().size();
        // The questionnaire is paused while the recorder runs and resumed afterwards; resuming
        // reloads its questions.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity); // the recorder covers the questionnaire
        AudioAnswerTest.record(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Waits for editable rows and for one more thumbnail than before.
        ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Добавить ещё ответ") != null
                && AudioAnswerTest.audios(activity).getChildCount() == before + 1); // questions reloaded on resume
        AudioAnswerTest.audios(activity).getChildAt(before).performClick(); // the recorded answer's thumbnail
        Intent playerIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), playerIntent.getComponent().getClassName());
        String path = ((AttachmentFile) playerIntent.getParcelableExtra("KEY_AUDIO_ATTACHMENT_FILE")).getSrc();
        assertEquals(BlockTasksTest.question("m1-q8").getAudioResponseFiles().get(before).getSrc(), path);
        // MediaInfo takes a duration in milliseconds and a preparation delay: 65000 ms is 1 minute
        // 5 seconds, shown as "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, playerIntent).setup().get();
        assertTrue(ReplacementServer.screenText(player).contains("01:05"));

        player.findViewById(R.id.iv_start_pause).performClick();
        // After starting playback the button reads "Пауза".
        assertTrue(ReplacementServer.screenText(player).contains("Пауза"));
        player.findViewById(R.id.iv_delete_record).performClick();
        // The negative button cancels, so the answer is kept.
        assertEquals("Удалить эту запись?", ReplacementServer.pressDialogButton(AlertDialog.BUTTON_NEGATIVE).toString());
        assertEquals(before + 1, BlockTasksTest.question("m1-q8").getAudioResponseFiles().size());

        player.findViewById(R.id.iv_delete_record).performClick();
        // The positive button removes the answer from the question, deletes its file and finishes
        // the player.
        ReplacementServer.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, BlockTasksTest.question("m1-q8").getAudioResponseFiles().size());
        assertTrue(!new File(path).exists());
        assertTrue(player.isFinishing());
        // opened from the questionnaire, so no recording starts again
        Intent next = shadowOf(player).getNextStartedActivity();
        // Intents without a component are skipped while looking for a real activity start.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(player).getNextStartedActivity(); // the system's permission dialog of the start
        }
        assertNull(next);
    }

    /** A recording that can't be read as audio shows no length, and playing it says so instead of using the player. */
    @Test
    public void unreadableRecordIsNotPlayed() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.mp4").getPath();
        // ShadowMediaPlayer throws this IOException when the player sets its data source to the
        // path; no file is created there.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new java.io.IOException("setDataSource failed."));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class)
                .putExtra("KEY_AUDIO_ATTACHMENT_FILE", new AttachmentFile(path, "audio/mp4"));
        org.robolectric.android.controller.ActivityController<AudioPlayerActivity> controller =
                Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity player = controller.get();
        // With no readable duration the length shows as 00:00.
        assertTrue(ReplacementServer.screenText(player).contains("00:00"));

        player.findViewById(R.id.iv_start_pause).performClick();
        assertEquals("Не удалось открыть запись", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!ReplacementServer.screenText(player).contains("Пауза"));
        // The activity is taken down through pause, stop and destroy.
        controller.pause().stop().destroy();
    }
}
