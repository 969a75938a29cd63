/*
 * Robolectric tests for MyDataFragment inside MainActivity, checked both on screen and through
 * what the ReplacementServer answers. setUp opens the fragment from the side menu and waits until
 * the user's data has filled the form. The fragment's checks report through toasts, so save()
 * clears ShadowToast before each click and returns the toast shown. serverUser() reads the user
 * again through DataManager, so each test can confirm what did or did not reach the server. Other
 * tests cover the avatar result, city suggestions, their parsing with Gson, load failures, leaving
 * the screen early, and linking a social account.
 */
package ru.brilalin.audit.fragments.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.soundcloud.android.crop.Crop;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.StubFragment;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.models.GeocoderObject;
import ru.brilalin.audit.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Personal and passport data on MyDataFragment (its checks, the avatar, the city
 * suggestions from the server and their parsing) and linking and unlinking a social account, from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");
    /**
     * The controller is kept so a test can take the activity through pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MyDataFragment myData;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The balance text shows that the start screen has loaded before the menu is used.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("750 ₽"));
        ReplacementServer.openMenuItem(activity, "Мои данные");
        // A field of the loaded user appearing means the form has been filled, so later edits are
        // not overwritten by a late load.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Сергеевич"));
        // The fragment itself is kept for calls a real UI would reach through pickers, such as
        // onDateSet and onActivityResult.
        myData = (MyDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String save() {
        // Resetting first makes the returned text belong to this click; it is null when the click
        // shows no toast synchronously.
        ShadowToast.reset();
        activity.findViewById(R.id.layout_save_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user as the server now answers readMyUser. */
    private User serverUser() throws InterruptedException {
        // One-element array as a holder the callback can write into; the wait below ends once it
        // is set.
        User[] user = new User[1];
        DataManager.INSTANCE.getMyUser(new RequestCallback<User>() {
            @Override
            public void done(User result, Exception exception) {
                user[0] = result;
            }
        });
        ReplacementServer.idleUntil(() -> user[0] != null);
        return user[0];
    }

    /** What the city field's suggestion list shows. */
    private static List<String> suggestions(AutoCompleteTextView city) {
        List<String> shown = new ArrayList<>();
        // Reads the adapter behind the field, not the dropdown, so it works even when the dropdown
        // is not open.
        for (int i = 0; i < city.getAdapter().getCount(); i++) {
            shown.add(city.getAdapter().getItem(i).toString());
        }
        return shown;
    }

    @Test
    public void personalDataIsSaved() throws Exception {
        type(R.id.edit_text_last_name, "Сидоров");
        AutoCompleteTextView city = activity.findViewById(R.id.edit_text_document_info_city);
        city.requestFocus();
        // One letter already brings three cities; their capitalisation shows they come from the
        // server's list, not from the text typed.
        city.setText("т");
        ReplacementServer.idleUntil(() -> !suggestions(city).isEmpty());
        assertEquals(Arrays.asList("Тверь", "Тула", "Тюмень"), suggestions(city));
        // A text that matches no city must empty the list again, not keep the old suggestions.
        city.setText("тверьград");
        ReplacementServer.idleUntil(() -> suggestions(city).isEmpty());
        assertEquals(Collections.emptyList(), suggestions(city));
        city.setText("Тв");
        // "Тв" narrows the list to the single matching city.
        ReplacementServer.idleUntil(() -> suggestions(city).size() == 1);
        assertEquals(Arrays.asList("Тверь"), suggestions(city));
        city.showDropDown(); // the host gives the window no focus, so the list is opened by hand
        // The dropdown is a popup window whose content is the suggestion ListView.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Choosing the first suggestion writes its text into the field.
        shadowOf(list).performItemClick(0);
        assertEquals("Тверь", city.getText().toString());
        type(R.id.edit_text_document_info_number, "4511 654321");
        // The save goes to the server asynchronously, so the success toast is awaited instead of
        // taken from save().
        save();
        ReplacementServer.idleUntil(() -> "Данные сохранены".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Данные сохранены", ShadowToast.getTextOfLatestToast());
        User user = serverUser();
        assertEquals("Сидоров", user.getUserLastName());
        // The combined name follows the new last name after the save.
        assertEquals("Иван Сидоров", user.getName());
        assertEquals("Тверь", user.getDocumentCity());
        assertEquals("4511 654321", user.getDocumentNumber());
        assertEquals(Integer.valueOf(21), user.getDocumentType());
    }

    /** City suggestions still come from the server after the screen was paused and resumed. */
    @Test
    public void citySuggestionsAfterPauseAndResume() throws Exception {
        // Pausing and resuming must leave the suggestion source working.
        controller.pause().resume();
        AutoCompleteTextView city = activity.findViewById(R.id.edit_text_document_info_city);
        city.requestFocus();
        city.setText("Тв");
        ReplacementServer.idleUntil(() -> suggestions(city).contains("Тверь"));
        assertEquals(Arrays.asList("Тверь"), suggestions(city));
    }

    @Test
    public void personalDataChecks() throws Exception {
        type(R.id.edit_text_last_name, "");
        // Each step fixes the field that failed and then trips the next check, so the assertions
        // follow the order in which the fragment checks its fields.
        assertEquals("Введите фамилию", save());
        type(R.id.edit_text_last_name, "Петров2");
        // A digit in the last name is refused.
        assertEquals("Фамилия может содержать только буквы", save());
        type(R.id.edit_text_last_name, "Петров");
        type(R.id.edit_text_first_name, "");
        assertEquals("Введите имя", save());
        type(R.id.edit_text_first_name, "Иван");
        type(R.id.edit_text_middle_name, "С.");
        // A period in the middle name is refused just like a digit.
        assertEquals("Имя и отчество могут содержать только буквы", save());
        type(R.id.edit_text_middle_name, "");
        type(R.id.edit_text_email, "ivan@");
        assertEquals("Неверный формат e-mail", save());
        type(R.id.edit_text_email, "ivan@example.com");
        type(R.id.edit_text_phone_number, "+7 999");
        assertEquals("Неверный формат номера телефона", save());
        type(R.id.edit_text_phone_number, "+79990001122");
        activity.findViewById(R.id.btn_add_additional_phone).performClick();
        // The newly added empty field is the one numbered 2 in the message.
        assertEquals("Неверный формат дополнительного телефона №2", save());
        lastAdditionalPhone().setText("+79990001124");
        Calendar young = Calendar.getInstance();
        // 17 years before today is under the 18-year minimum.
        young.add(Calendar.YEAR, -17);
        myData.onDateSet(young.getTime(), null); // the birthday picker is the default target
        assertEquals("Вам должно быть не меньше 18 лет", save());
        // Moving two more years back makes the date 19 years ago, which passes.
        young.add(Calendar.YEAR, -2);
        myData.onDateSet(young.getTime(), null);
        // A city of only a space counts as missing.
        type(R.id.edit_text_document_info_city, " ");
        assertEquals("Укажите город", save());
        ((android.widget.CheckBox) activity.findViewById(R.id.user_agreement_check_box)).setChecked(false);
        // The toast is longer; only its first 46 characters, the whole leading sentence, are
        // compared.
        assertEquals("Необходимо принять пользовательское соглашение", save().substring(0, 46));
        // nothing of it reached the server
        assertEquals("Петров", serverUser().getUserLastName());
    }

    private EditText lastAdditionalPhone() {
        // Walks every child of the container and keeps the last one holding an additional-phone
        // field; null if there is none.
        android.view.ViewGroup phones = activity.findViewById(R.id.additional_phones_container);
        EditText last = null;
        for (int i = 0; i < phones.getChildCount(); i++) {
            View phone = phones.getChildAt(i).findViewById(R.id.tv_additional_phone);
            if (phone != null) last = (EditText) phone;
        }
        return last;
    }

    @Test
    public void avatarIsUploadedAndAFailedUploadEndsTheProgress() throws Exception {
        // the crop screen hands back the cropped file as the device would
        File cropped = File.createTempFile("avatar", ".jpg");
        // A small temporary file serves as the cropped image; its name is what the server's avatar
        // URL ends with.
        Files.write(cropped.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Called directly with the crop request code and an output URI, as the fragment receives
        // the crop screen's result.
        myData.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        ReplacementServer.idleUntil(() -> "Фотография профиля изменена".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Фотография профиля изменена", ShadowToast.getTextOfLatestToast());
        String avatar = serverUser().getAvatarUrl();
        // The URL ends with the user id and the uploaded file's name.
        assertTrue(avatar, avatar.endsWith("avatar-u1-" + cropped.getName()));

        ShadowToast.reset();
        // A file that does not exist makes the upload fail.
        myData.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropped.getParent(), "gone.jpg"))));
        ReplacementServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed upload shows the network error text, and the form stays visible instead of
        // being left behind a progress view.
        assertEquals(activity.getString(R.string.error_message_network_unavailable_check_internet_connection),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame).getVisibility());
    }

    /** The user's load fails (the server is unreachable): the progress ends and the form shows. */
    @Test
    public void failedUserLoadEndsTheProgress() throws Exception {
        // Opening another screen first means that reopening "Мои данные" starts a new user load.
        ReplacementServer.openMenuItem(activity, "Кошелёк");
        // With the server stopped, that load fails.
        server.get().stop();
        ShadowToast.reset();
        ReplacementServer.openMenuItem(activity, "Мои данные");
        ReplacementServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failure toast, the progress bar is gone and the form is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame).getVisibility());
    }

    /** The user leaves "Мои данные" before its user arrives: the answer no longer touches the gone form. */
    @Test
    public void leftBeforeTheUserArrives() throws Exception {
        ShadowToast.reset();
        // A new fragment starts its own user request.
        activity.onMenuItemClicked(new MyDataFragment()); // as the side menu opens it; the user is asked for
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onMenuItemClicked(new StubFragment()); // another screen, before the answer is handled
        // executePendingTransactions applies both replacements at once, so the first fragment is
        // gone before its answer can arrive.
        activity.getSupportFragmentManager().executePendingTransactions();
        // About a second of real time in 10 ms steps, running the main looper each time so that a
        // late answer gets handled.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StubFragment);
        // No toast means the late answer neither failed nor touched the removed form.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void citySuggestionsAreParsedFromTheGeocoderAnswer() {
        // A geocoder member with the kind, the full text and the administrative area filled in by
        // String.format.
        String member = "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"%s\",\"text\":\"%s\","
                + "\"AddressDetails\":{\"Country\":{\"AdministrativeArea\":%s}}}}}}";
        com.google.gson.Gson gson = new GsonBuilder()
                .registerTypeAdapter(GeocoderObject.class, new GeocoderObject.GeocoderObjectDeserializer()).create();
        // The deserializer is registered by hand, as Gson needs it to build GeocoderObject from
        // this nesting.
        GeocoderObject city = gson.fromJson(String.format(member, "locality", "Россия, Тверь",
                "{\"Locality\":{\"LocalityName\":\"Тверь\"}}"), GeocoderObject.class);
        assertEquals("Тверь", city.getLocalityName());
        assertEquals("Россия, Тверь", city.getText());
        // A locality nested one level deeper, under a sub-area, is found too, and toString gives
        // its locality name.
        GeocoderObject inArea = gson.fromJson(String.format(member, "locality", "Россия, Московская область, Химки",
                "{\"SubAdministrativeArea\":{\"Locality\":{\"LocalityName\":\"Химки\"}}}"), GeocoderObject.class);
        assertEquals("Химки", inArea.toString());
        // A member whose kind is not a locality deserializes to null.
        assertNull(gson.fromJson(String.format(member, "street", "Россия, Тверь, улица Советская", "{}"), GeocoderObject.class));
    }

    @Test
    public void socialAccountIsUnlinkedAndLinked() throws Exception {
        // The seeded user starts with a linked account, so the button first offers to unlink it.
        assertEquals("vk-1001", serverUser().getVkontakteAccount().getSocialUserId());
        activity.findViewById(R.id.btn_login_with_vk).performClick();
        ShadowLooper.idleMainLooper();
        // Unlinking asks for confirmation first; the positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment's own user copy must drop the account, and the server must as well.
        ReplacementServer.idleUntil(() -> myData.getUser().getVkontakteAccount() == null);
        assertNull(myData.getUser().getVkontakteAccount());
        assertNull(serverUser().getVkontakteAccount());

        // not linked now: the VK login (stand-in SDK) runs and its account is linked
        activity.findViewById(R.id.btn_login_with_vk).performClick();
        // With nothing linked, the same button runs the login and links the account it returns.
        ReplacementServer.idleUntil(() -> myData.getUser().getVkontakteAccount() != null);
        assertEquals("vk-standin-user", serverUser().getVkontakteAccount().getSocialUserId());
    }
}
