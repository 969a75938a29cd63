/*
 * Drives MainActivity under Robolectric against a ReplacementServer started for one phone, through
 * the side menu, the completed-mission list, the report screen and the support chat. Each test
 * opens screens through the menu and waits on the main looper with waitFor until the adapters or
 * views reach the expected state. It then checks both the screen and the server's copy of the
 * data, read through DataManager.INSTANCE. Going offline is simulated by clearing the active
 * network info, after which the screens must fall back to what was stored. The helpers at the end
 * flatten views to text, drive dialogs and the camera, and turn callbacks and rx Singles into
 * blocking calls.
 */
package ru.brilalin.audit.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.GcmIntentService;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.chat.BaseChatFragment;
import ru.brilalin.audit.fragments.chat.ReportChatFragment;
import ru.brilalin.audit.fragments.chat.UserChatFragment;
import ru.brilalin.audit.fragments.missions.CompletedMissionListFragment;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.models.chat.Chat;
import ru.brilalin.audit.models.chat.ChatMessage;
import ru.brilalin.audit.models.mission.Mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The completed-mission list and its filters, the report screen with its chat and
 * rejection, and the support chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsAndChatTest {
    private static final String PHONE = "+79990001122";
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(PHONE);
    /**
     * A new activity is built before each test, so no fragment state carries over between tests.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so its first requests go
        // out here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so idleUntil idles to its own limit and lets the start-up
        // requests finish before a test begins.
        ReplacementServer.idleUntil(() -> false); // settles
    }

    // ---- completed-mission list and its filters ----
    @Test
    public void completedMissionsListAndFilters() throws Exception {
        // The completed list is reached from the side menu just as a user would reach it.
        CompletedMissionListFragment list = openMenuItem(R.string.side_menu_item_completed_tasks, CompletedMissionListFragment.class);
        ListView rows = list.getView().findViewById(R.id.listViewCompleteTasks);
        // The unfiltered list holds three reports.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // newest first: rep2 (rework, with its reply countdown), rep3 (confirmed), rep1 (paid)
        String row0 = rowText(rows.getAdapter().getView(0, null, rows));
        // rowText puts a newline after every TextView, so the trailing "\n" checks that the whole
        // title view matches, not just a prefix of it.
        assertTrue(row0, row0.contains("Проверка цен в «Продуктах» на Покровке\n"));
        // The status and the countdown sit in adjacent text views, which is why a single newline
        // separates them.
        assertTrue(row0, row0.contains(activity.getString(R.string.mission_status_partially_rejected) + "\nОтвет через 4"));
        assertTrue(rowText(rows.getAdapter().getView(1, null, rows)).contains(activity.getString(R.string.mission_status_confirmed)));
        assertTrue(rowText(rows.getAdapter().getView(2, null, rows)).contains(activity.getString(R.string.mission_status_paid)));

        // the filters dialog: only "paid" ticked
        DialogFragment filters = openFilters(list);
        ((CheckBox) filters.getView().findViewById(R.id.filters_report_paid)).setChecked(true);
        // Saving sends the chosen statuses to the server, and the list reloads with one row.
        filters.getView().findViewById(R.id.filters_comptask_btn_save).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Проверка магазина на Мясницкой", ((Mission) rows.getAdapter().getItem(0)).getTitle());
        // Ticking only the paid box stores the status list [10] in the filters cache.
        assertEquals(java.util.Collections.singletonList(10), DataManager.INSTANCE.getFiltersCache().getCompletedMissionStatusesFilter());

        // offline the stored reports are filtered the same way
        setOnline(false);
        // Statuses 5 and 7 are set straight in the cache, bypassing the dialog.
        DataManager.INSTANCE.getFiltersCache().setCompletedMissionStatusesFilter(java.util.Arrays.asList(5, 7));
        // Pausing and resuming makes the fragment load again with the new filter.
        list.onPause();
        list.onResume();
        // Two of the stored reports match statuses 5 and 7.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals(2, rows.getAdapter().getCount());
    }

    /** The completed-mission list's date range: picked in the date dialogs, sent to the server, shown again, and reset. */
    @Test
    public void completedMissionsDateRangeAndReset() throws Exception {
        CompletedMissionListFragment list = openMenuItem(R.string.side_menu_item_completed_tasks, CompletedMissionListFragment.class);
        ListView rows = list.getView().findViewById(R.id.listViewCompleteTasks);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        DialogFragment filters = openFilters(list);
        java.util.Calendar from = java.util.Calendar.getInstance();
        // The start of the range is five days back and the end is today.
        from.add(java.util.Calendar.DAY_OF_MONTH, -5);
        pickDate(filters.getView().findViewById(R.id.edit_text_date_from), from);
        pickDate(filters.getView().findViewById(R.id.edit_text_date_to), java.util.Calendar.getInstance());
        // The field shows the picked day in dd.MM.yy form.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yy").format(from.getTime()),
                ((EditText) filters.getView().findViewById(R.id.edit_text_date_from)).getText().toString());
        filters.getView().findViewById(R.id.filters_comptask_btn_save).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 2); // rep2 (2 days ago), rep3 (4 days ago)
        assertEquals(2, rows.getAdapter().getCount());

        // opened again it shows the saved range; reset and save bring every report back
        filters = openFilters(list);
        // Reopening the dialog reads the saved range back from the filters cache.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yy").format(from.getTime()),
                ((EditText) filters.getView().findViewById(R.id.edit_text_date_from)).getText().toString());
        // Reset alone only clears the dialog; the save that follows applies the cleared filter.
        filters.getView().findViewById(R.id.filters_comptask_btn_reset).performClick();
        filters.getView().findViewById(R.id.filters_comptask_btn_save).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 3);
        assertEquals(3, rows.getAdapter().getCount());
        // After the reset the cache keeps no start date.
        assertEquals(null, DataManager.INSTANCE.getFiltersCache().getCompletedMissionStartDateFilter());
    }

    // ---- report screen ----
    @Test
    public void reportDetailReplyAndReject() throws Exception {
        // rep2 is the report in rework, the one with the reply countdown.
        CompletedMissionFragment report = openReport("rep2");
        String screen = ReplacementServer.screenText(activity);
        assertTrue(screen, screen.contains(activity.getString(R.string.mission_status_partially_rejected)));
        TextView timer = report.getView().findViewById(R.id.respond_timer_text);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Either 46 or 47 is accepted as the hour, because the countdown keeps running while the
        // test waits.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("Ответить можно в течение 4[67]:\\d\\d:\\d\\d"));
        // The report's chat lives in a child fragment inside chat_container.
        ReportChatFragment chat = (ReportChatFragment) report.getChildFragmentManager().findFragmentById(R.id.chat_container);
        waitFor(() -> chatRows(chat).size() == 1);
        // The chat's first page is allowed to settle before any new message is added.
        firstPageSettles();
        assertTrue(ReplacementServer.screenText(activity).contains("Модератор Анна (модератор №1)\nПриложите, пожалуйста, фото ценника на молоко."));

        // reply: empty first, then a text
        report.getView().findViewById(R.id.btn_respond).performClick();
        View send = chat.getView().findViewById(R.id.btn_send_chat_message);
        // Sending with an empty field only shows the toast, and the row count stays at one.
        send.performClick();
        assertEquals(activity.getString(R.string.report_comment_cant_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) chat.getView().findViewById(R.id.message_edit_chat_text)).setText("Фото приложу завтра");
        send.performClick();
        // The reply shows as the second row.
        waitFor(() -> chatRows(chat).size() == 2);
        assertEquals("Фото приложу завтра", chatRows(chat).get(1).getMessage());
        // The respond button stays available after a reply.
        assertEquals(View.VISIBLE, report.getView().findViewById(R.id.btn_respond).getVisibility());
        // The server now holds both the moderator's message and the reply for rep2.
        assertEquals(2, serverMessages("rep2").size());

        // reject: the confirm dialog, then status 11 on screen, on the server, and a note in the support chat
        report.getView().findViewById(R.id.btn_reject_report).performClick();
        // The reject button opens a confirm dialog and does nothing until it is accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String rejected = activity.getString(R.string.mission_status_rejected_by_agent);
        // Waits on the status text, not on the server, since the screen updates after the request
        // returns.
        waitFor(() -> statusText(report).equals(rejected));
        assertEquals(activity.getString(R.string.mission_status_rejected_by_agent),
                ((TextView) report.getView().findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.GONE, report.getView().findViewById(R.id.btn_reject_report).getVisibility());
        // Status 11 is what the server stores for a report the agent rejected.
        assertEquals(11, serverReport("rep2").getStatus());
        // serverMessages returns newest first, so index 0 is the note that the refusal added to
        // the support chat.
        assertTrue(serverMessages(null).get(0).getMessage().startsWith("Отказался от доработки отчета №9002"));
    }

    /** The report screen's branches: which actions each status offers, and a rejection the server refuses. */
    @Test
    public void reportActionsByStatusAndRefusedRejection() throws Exception {
        // rep3 is confirmed: a reply is offered but rejection is not.
        CompletedMissionFragment confirmed = openReport("rep3");
        assertEquals(View.VISIBLE, confirmed.getView().findViewById(R.id.btn_respond).getVisibility());
        assertEquals(View.GONE, confirmed.getView().findViewById(R.id.btn_reject_report).getVisibility());
        assertEquals(View.GONE, confirmed.getView().findViewById(R.id.respond_timer_text).getVisibility()); // no reply deadline
        ReportChatFragment chat = (ReportChatFragment) confirmed.getChildFragmentManager().findFragmentById(R.id.chat_container);
        // The chat's empty view shows the default status description.
        assertEquals(activity.getString(R.string.report_status_description_default),
                ((TextView) chat.getView().findViewById(android.R.id.empty)).getText().toString());

        // rep1 is paid and offers neither action.
        CompletedMissionFragment paid = openReport("rep1");
        assertEquals(View.GONE, paid.getView().findViewById(R.id.respond_actions_layout).getVisibility());
        paid.getView().findViewById(R.id.btn_expand).performClick(); // the mission's blocks instead of the chat
        ListView blocks = paid.getView().findViewById(android.R.id.list);
        // More than one row is awaited, because the row checked next sits at position 1.
        waitFor(() -> blocks.getAdapter() != null && blocks.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, paid.getView().findViewById(R.id.description_layout).getVisibility());
        assertTrue(rowText(blocks.getAdapter().getView(1, null, blocks)), rowText(blocks.getAdapter().getView(1, null, blocks)).contains("Анкета"));

        // rep2 is refused elsewhere meanwhile: the server turns the second refusal down
        CompletedMissionFragment rework = openReport("rep2");
        boolean[] done = new boolean[1];
        DataManager.INSTANCE.rejectReport("rep2", new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception e) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // This second rejection comes from a screen that has not seen the first, so the server
        // refuses it.
        rework.getView().findViewById(R.id.btn_reject_report).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast text is the server's own refusal message.
        waitFor(() -> "Отказаться можно только от отчёта на доработке".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Отказаться можно только от отчёта на доработке", ShadowToast.getTextOfLatestToast());
        // A refused rejection leaves the shown status unchanged.
        assertEquals(activity.getString(R.string.mission_status_partially_rejected), statusText(rework));
        assertEquals(4, serverMessages(null).size()); // no refusal note in the support chat
    }

    // ---- chat ----
    @Test
    public void supportChatPagesSendsAndReceivesPushes() throws Exception {
        // Twenty messages are sent through DataManager before the chat screen opens, so they must
        // arrive by paging.
        Chat own = await(DataManager.INSTANCE.getUserChat());
        for (int i = 1; i <= 20; i++) {
            await(DataManager.INSTANCE.sendChatMessage(own, "Сообщение " + i, null));
        }
        UserChatFragment chat = openMenuItem(R.string.side_menu_item_chat, UserChatFragment.class);
        // The first page holds the 20 newest messages.
        waitFor(() -> chatRows(chat).size() == 20);
        ListView list = chat.getView().findViewById(R.id.listViewMessages);
        // Rows run oldest to newest, so index 19 is the last message sent.
        assertEquals("Сообщение 20", chatRows(chat).get(19).getMessage());
        // the user keeps scrolling up to the oldest message: the next page is asked for
        waitFor(() -> {
            list.setSelection(0);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the list lays out
            // 24 = the 20 sent messages plus the 4 the chat starts with, as the offline test
            // shows.
            return chatRows(chat).size() == 24;
        });
        // The joined ids and texts become the failure message, making a wrong order visible.
        assertEquals(texts(chatRows(chat)), "Добро пожаловать в чат поддержки!", chatRows(chat).get(0).getMessage());
        assertEquals("Сообщение 20", chatRows(chat).get(23).getMessage());

        View send = chat.getView().findViewById(R.id.btn_send_chat_message);
        EditText input = chat.getView().findViewById(R.id.message_edit_chat_text);
        // Whitespace alone counts as empty.
        input.setText("   ");
        send.performClick();
        assertEquals(activity.getString(R.string.report_comment_cant_be_empty), ShadowToast.getTextOfLatestToast());

        // a photo from the camera, with a text
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Attaches one photo before the text is sent.
        takePhoto(chat);
        input.setText("Ценник");
        send.performClick();
        // The photo message adds a 25th row.
        waitFor(() -> chatRows(chat).size() == 25);
        ChatMessage sent = serverMessages(null).get(0);
        assertEquals("Ценник", sent.getMessage());
        assertEquals(1, sent.getImageResponseFiles().size());
        try (java.io.InputStream photo = new java.net.URL(ru.brilalin.audit.helpers.URLHelper.getChatFileUrl(null,
                sent.getImageResponseFiles().get(0).getSrc())).openStream()) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, photo.read()); // the JPEG the camera wrote reached the server
            assertEquals(0xD8, photo.read());
        }

        // push 5 while the chat is open: the newest page is reloaded
        await(DataManager.INSTANCE.sendChatMessage(own, "С другого устройства", null));
        // Type "5" with objectId "chat" is the push that makes the open chat reload its newest
        // page.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "5").putExtra("text", "Новое сообщение").putExtra("objectId", "chat");
        // The intent service is run directly with the push, in place of a real delivery.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().startCommand(0, 1);
        waitFor(() -> chatRows(chat).get(chatRows(chat).size() - 1).getMessage().equals("С другого устройства"));
        assertEquals("С другого устройства", chatRows(chat).get(chatRows(chat).size() - 1).getMessage());
        // The push also shows the new-messages toast.
        assertEquals(activity.getString(R.string.chat_messages_new_chat_messages), ShadowToast.getTextOfLatestToast());
    }

    /** The chat's other sources of messages: the stored chat offline, and the check for new messages every two minutes. */
    @Test
    public void supportChatOfflineAndPeriodicCheck() throws Exception {
        UserChatFragment chat = openMenuItem(R.string.side_menu_item_chat, UserChatFragment.class);
        // The chat starts with four messages.
        waitFor(() -> chatRows(chat).size() == 4);
        // The first page settles before a message is added elsewhere, so the count it pages by is
        // not shifted.
        firstPageSettles();
        Chat own = await(DataManager.INSTANCE.getUserChat());
        await(DataManager.INSTANCE.sendChatMessage(own, "С другого устройства", null));
        // Advancing the main looper's clock by two minutes makes the periodic check run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        waitFor(() -> chatRows(chat).size() == 5);
        assertEquals("С другого устройства", chatRows(chat).get(4).getMessage());

        // offline the chat and its messages come from what was stored
        setOnline(false);
        // A new chat fragment is opened, so its rows can only come from storage.
        UserChatFragment offline = openMenuItem(R.string.side_menu_item_chat, UserChatFragment.class);
        waitFor(() -> chatRows(offline).size() == 5);
        // Ids and texts must match one for one with what the online chat showed.
        assertEquals(texts(chatRows(chat)), texts(chatRows(offline)));
    }

    // ---- helpers ----
    private <T extends Fragment> T openMenuItem(int label, Class<T> type) throws InterruptedException {
        // Finds the first side-menu row whose text contains the label and clicks it. It then waits
        // until the content fragment is of the wanted type and resumed, and returns it cast to
        // that type.
        ListView menu = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        String text = activity.getString(label);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (rowText(row).contains(text)) {
                // Only the first matching row is clicked.
                menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
                break;
            }
        }
        waitFor(() -> type.isInstance(activity.getCurrentContentFragment())
                && activity.getCurrentContentFragment().isResumed());
        return type.cast(activity.getCurrentContentFragment());
    }

    /**
     * Opens the filters through the options item and returns the first resumed DialogFragment
     * among the activity's fragments.
     */
    private DialogFragment openFilters(CompletedMissionListFragment list) throws InterruptedException {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_completed_mission_filters));
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment && f.isResumed()));
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment && f.isResumed()).findFirst().get();
    }

    /** Taps a date field and sets the day in the date dialog that opens. */
    private static void pickDate(View field, java.util.Calendar day) throws InterruptedException {
        // Clicking the field opens a DatePickerDialog; the wait lasts until it is showing.
        field.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so they are passed as they
        // are.
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close before the field is read.
        waitFor(() -> !picker.isShowing());
    }

    /**
     * Goes through the completed list each time, so the report is opened from a freshly loaded
     * list. The identifier is matched against each row's Mission.
     */
    private CompletedMissionFragment openReport(String id) throws InterruptedException {
        CompletedMissionListFragment list = openMenuItem(R.string.side_menu_item_completed_tasks, CompletedMissionListFragment.class);
        ListView rows = list.getView().findViewById(R.id.listViewCompleteTasks);
        // The list is expected to hold all three reports, which means no filter is active.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((Mission) rows.getAdapter().getItem(i)).getIdentifier().equals(id)) {
                // Report ids are unique, so only one row is clicked.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        // An empty status text means either no view yet or a report that has not loaded yet.
        waitFor(() -> activity.getCurrentContentFragment() instanceof CompletedMissionFragment
                && !statusText((CompletedMissionFragment) activity.getCurrentContentFragment()).isEmpty());
        return (CompletedMissionFragment) activity.getCurrentContentFragment();
    }

    /** ReplacementServer.idleUntil, given up to 20 s: the machine is shared and often busy. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Calls idleUntil at most five times and stops as soon as the condition holds. It never
        // fails by itself, so callers assert afterwards.
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) ReplacementServer.idleUntil(condition);
    }

    /**
     * The list's top shows the whole first page, so the chat asks for the page before it by the
     * count it holds; a message added before that answer lands would shift the count.
     */
    private static void firstPageSettles() throws InterruptedException {
        // The condition is never true, so the looper idles to idleUntil's limit.
        ReplacementServer.idleUntil(() -> false);
    }

    private static String statusText(CompletedMissionFragment report) {
        // Returns an empty string when the fragment has no view, so waits can poll without a null
        // check.
        return report.getView() == null ? "" : ((TextView) report.getView().findViewById(R.id.status_text)).getText().toString();
    }

    private static String texts(List<ChatMessage> messages) {
        StringBuilder out = new StringBuilder();
        // Writes one line per message with its id and text, for comparing two lists and for
        // failure messages.
        for (ChatMessage m : messages) out.append(m.getMessageId()).append(' ').append(m.getMessage()).append('\n');
        return out.toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a newline. A
     * row with a title view and a status view gives "title\nstatus\n".
     */
    private static String rowText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(rowText(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static List<ChatMessage> chatRows(BaseChatFragment chat) {
        // Returns the fragment's own message list, in display order.
        return chat.getMessages();
    }

    /** The attach button's menu, "take a photo", and the camera writing its shot to the given file. */
    private void takePhoto(BaseChatFragment chat) throws Exception {
        // A resolve entry is registered for ACTION_IMAGE_CAPTURE so the app finds a camera to
        // start.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chat.getView().findViewById(R.id.btn_chat_take_photo).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Position 1 in the attach popup's list is "take a photo".
        items.performItemClick(items.getChildAt(1), 1, 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app passes the file it prepared through EXTRA_OUTPUT. The test writes the shot there
        // itself.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's roots (res/xml/provider_paths.xml): the file the app prepared for the shot
        java.io.File dir = "pictures".equals(output.getPathSegments().get(0))
                ? activity.getExternalFilesDir("Pictures") : new java.io.File(activity.getFilesDir(), "Pictures");
        try (OutputStream out = new java.io.FileOutputStream(new java.io.File(dir, output.getLastPathSegment()))) {
            // Writes a 640x480 bitmap as JPEG at quality 90, like a real shot.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns RESULT_OK with no data intent, since the picture is already in the file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // A single attachment view confirms the app picked up the file.
        waitFor(() -> ((android.view.ViewGroup) chat.getView().findViewById(R.id.attachments_container)).getChildCount() == 1);
    }

    private static ListView findList(View view) {
        // Returns the first ListView found depth first, or null if there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Newest first, as the server pages them. */
    private List<ChatMessage> serverMessages(String reportId) throws Exception {
        // A null report id means the user's support chat. Up to 50 messages are read from offset
        // 0.
        Chat chat = await(reportId == null ? DataManager.INSTANCE.getUserChat() : DataManager.INSTANCE.getReportChat(reportId));
        return await(DataManager.INSTANCE.getReportChatMessages(chat, reportId, 50, 0));
    }

    private Mission serverReport(String id) throws Exception {
        // Holds [report, done]. The done flag is kept apart because a failed request may deliver a
        // null result.
        Object[] out = new Object[2];
        DataManager.INSTANCE.getReport(id, new ru.brilalin.audit.datamanager.networking.callback.RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception e) {
                out[0] = result;
                out[1] = Boolean.TRUE;
            }
        });
        waitFor(() -> out[1] != null);
        return (Mission) out[0];
    }

    /**
     * Subscribes on the io scheduler and keeps the value or the error in slot 1. It waits by
     * idling the main looper, then rethrows an error as an AssertionError so the test fails with
     * its cause.
     */
    private static <T> T await(rx.Single<T> single) throws Exception {
        Object[] out = new Object[2];
        single.subscribeOn(rx.schedulers.Schedulers.io()).subscribe(v -> {
            out[0] = v;
            out[1] = Boolean.TRUE;
        }, e -> out[1] = e);
        waitFor(() -> out[1] != null);
        if (out[1] instanceof Throwable) throw new AssertionError((Throwable) out[1]);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    /**
     * Clearing the active network info makes the app see no connection; passing true leaves the
     * network as it is.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
    }
}
