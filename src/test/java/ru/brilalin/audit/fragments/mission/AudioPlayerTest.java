package ru.brilalin.audit.fragments.mission;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.AudioPlayerActivity;
import ru.brilalin.audit.components.AudioRecordingActivity;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.models.mission.AttachmentFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: playing a recorded answer and deleting it after the confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AudioPlayerTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    @Test
    public void playsAndDeletesAfterConfirming() throws Exception {
        MainActivity activity = PhotoAnswerTest.openQuestionnaire();
        int before = BlockTasksTest.question("m1-q8").getAudioResponseFiles().size();
        Intent playerIntent = AudioAnswerTest.record(activity);
        String path = ((AttachmentFile) playerIntent.getParcelableExtra("KEY_AUDIO_ATTACHMENT_FILE")).getSrc();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, playerIntent).setup().get();
        assertTrue(ReplacementServer.screenText(player).contains("01:05"));

        player.findViewById(R.id.iv_start_pause).performClick();
        assertTrue(ReplacementServer.screenText(player).contains("Пауза"));
        player.findViewById(R.id.iv_delete_record).performClick();
        assertEquals("Удалить эту запись?", ReplacementServer.pressDialogButton(AlertDialog.BUTTON_NEGATIVE).toString());
        assertEquals(before + 1, BlockTasksTest.question("m1-q8").getAudioResponseFiles().size());

        player.findViewById(R.id.iv_delete_record).performClick();
        ReplacementServer.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, BlockTasksTest.question("m1-q8").getAudioResponseFiles().size());
        assertTrue(!new File(path).exists());
        assertTrue(player.isFinishing());
        // this player came from the recorder, so recording starts again
        assertEquals(AudioRecordingActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

}
