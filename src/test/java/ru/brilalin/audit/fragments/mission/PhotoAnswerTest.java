/*
 * Robolectric tests for a photo answer on the "Фото входной группы" row of mission m1's
 * questionnaire. takesViewsAndDeletesPhotos registers a fake camera, presses the row's add button
 * twice and plays the camera's part in takePhoto each time. It then opens the first thumbnail in
 * PhotoViewActivity and deletes that photo through a confirmation dialog. noCameraApp registers no
 * camera and expects a toast with no file added.
 */
package ru.brilalin.audit.fragments.mission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.PhotoViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo answer through the camera, its thumbnail, the photo viewer and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class PhotoAnswerTest {
    /**
     * A fresh ReplacementServer.Running for each test, built with this phone number;
     * IncrementalPromoTest instead passes null and calls signIn itself.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    @Before
    public void setUp() throws Exception {
        // Granted before every test so the add-photo flow's permission checks pass before it
        // starts the camera or reports that none exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static MainActivity openQuestionnaire() throws Exception {
        MainActivity activity = ReplacementServer.openMissionOnExecution("m1");
        ReplacementServer.clickText(activity, "Анкета магазина");
        // The same label is clicked twice; waiting for the "Выполнено 0 из 2" progress text makes
        // sure the screen reached by the first click has loaded before the second click.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Выполнено 0 из 2"));
        ReplacementServer.clickText(activity, "Анкета магазина");
        // rows turn editable once the mission's status is read
        ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Добавить ещё ответ") != null);
        return activity;
    }

    static View addButton(MainActivity activity, String question) {
        return BlockTasksTest.row(activity, question).findViewById(R.id.photos_container).findViewById(R.id.btn_add_attachment);
    }

    static LinearLayout thumbnails(MainActivity activity, String question) {
        // This container id comes from the ru.brilalin R class, not from ru.brilalin.audit.R,
        // which supplies photos_container; each child is one thumbnail, and the tests count them.
        return BlockTasksTest.row(activity, question).findViewById(R.id.photos_container).findViewById(ru.brilalin.R.id.attachments_container);
    }

    /** Does what the camera app does: writes a JPEG into EXTRA_OUTPUT and answers RESULT_OK. */
    static void takePhoto(MainActivity activity) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // Started intents are taken in order, and those without a component that are not the
        // capture action are skipped until the capture intent comes up.
        while (camera.intent.getComponent() == null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction())) {
            camera = shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog of the start
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must already have created the output file under its external "Pictures"
        // directory, named by the Uri's last segment; the test only checks that it exists and then
        // overwrites it.
        java.io.File file = new java.io.File(activity.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        assertTrue(file.exists());
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            // A 640×480 bitmap compressed as JPEG at quality 90 gives the file real image content,
            // as a camera would leave it.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data Intent is returned, because with EXTRA_OUTPUT the photo exists only in the file,
        // so the app has to read it from the Uri it passed.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void takesViewsAndDeletesPhotos() throws Exception {
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        // Registering an activity and an ACTION_IMAGE_CAPTURE filter with CATEGORY_DEFAULT lets
        // the implicit capture intent resolve; noCameraApp skips this and gets the toast instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, filter);
        MainActivity activity = openQuestionnaire();

        for (int i = 1; i <= 2; i++) {
            addButton(activity, "Фото входной группы").performClick();
            takePhoto(activity);
            // The loop index is copied into a final local so the lambda can use it; on the second
            // pass the wait needs 2 stored files and 2 thumbnails, so the model and the view have
            // both caught up.
            int count = i;
            ReplacementServer.idleUntil(() -> BlockTasksTest.question("m1-q7").getImageResponseFiles().size() == count
                    && thumbnails(activity, "Фото входной группы").getChildCount() == count);
        }
        assertEquals(2, BlockTasksTest.question("m1-q7").getImageResponseFiles().size());
        assertEquals(2, thumbnails(activity, "Фото входной группы").getChildCount());

        thumbnails(activity, "Фото входной группы").getChildAt(0).performClick();
        // The thumbnail's click only records the viewer's start, so the test takes that Intent and
        // builds PhotoViewActivity from it to drive the delete.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewActivity photos = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
        ReplacementServer.idleUntil(() -> photos.findViewById(R.id.btn_delete_photo) != null);
        photos.findViewById(R.id.btn_delete_photo).performClick();
        // The text returned for the positive button press must be the delete confirmation, and
        // pressing it confirms the delete.
        assertEquals("Удалить это фото?", ReplacementServer.pressDialogButton(AlertDialog.BUTTON_POSITIVE).toString());
        ReplacementServer.idleUntil(() -> BlockTasksTest.question("m1-q7").getImageResponseFiles().size() == 1);
        assertEquals(1, BlockTasksTest.question("m1-q7").getImageResponseFiles().size());
    }

    @Test
    public void noCameraApp() throws Exception {
        MainActivity activity = openQuestionnaire();
        // The count before the click is kept so the last assertion proves the failed capture added
        // no file.
        int photos = BlockTasksTest.question("m1-q7").getImageResponseFiles().size();
        addButton(activity, "Фото входной группы").performClick();
        ReplacementServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не найдено приложение камеры", ShadowToast.getTextOfLatestToast());
        assertEquals(photos, BlockTasksTest.question("m1-q7").getImageResponseFiles().size());
    }
}
