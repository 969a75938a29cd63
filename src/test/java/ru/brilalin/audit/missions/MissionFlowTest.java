/*
 * Drives MainActivity under Robolectric against an AuditServer started through ReplacementServer,
 * signed in as agent "+79990002233", and checks how a mission is opened, taken, started and
 * refused. Each test fills the shared server and activity fields, by start or by hand, and
 * tearDown stops that server. Outcomes are read from three places: the screen (button labels,
 * toasts, the current content fragment), DataManager's mission cache (status 1 once taken, 2 once
 * started), and the server queried as a second agent, "+79990001122", through available, chatText
 * and readReports.
 */
package ru.brilalin.audit.missions;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.missions.MissionMapFragment;
import ru.brilalin.audit.fragments.missions.OldMissionListFragment;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.fragments.user.MyDataFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.brilalin.audit.presentation.mission.fragment.MissionListFragment;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mission screen from pushes and the map, taking a mission, starting it, refusing it. */
@RunWith(RobolectricTestRunner.class)
public class MissionFlowTest {
    /**
     * Title of mission m1, used to find its row in lists and to check the mission screen, the
     * refusal report and the chat note.
     */
    private static final String KREMLIN = "Аудит магазина «Продукты у Кремля»";
    private AuditServer server;
    private MainActivity activity;

    /**
     * The order is fixed: sign-in comes before the activity starts at the given coordinates, and
     * the mission list is opened last, on that activity.
     */
    private MissionListFragment start(AuditServer started, double lat, double lon) throws Exception {
        server = started;
        ReplacementServer.signIn(server, "+79990002233");
        activity = ReplacementServer.startAt(lat, lon);
        return ReplacementServer.openMissionList(activity);
    }

    /**
     * Stops whichever server the test stored, including when an assertion fails.
     */
    @After
    public void tearDown() {
        ReplacementServer.stop(server);
    }

    /** How many listeners the app's bus (fixes, filters, pushes) has; a closed screen's presenter leaves none. */
    @SuppressWarnings("unchecked")
    private static int busListeners() throws Exception {
        // The bus keeps its subject in a static field, so get(null) is used below without an
        // instance.
        java.lang.reflect.Field publisher = ru.brilalin.audit.extensions.RxBus.class.getDeclaredField("publisher");
        publisher.setAccessible(true);
        // The RxJava 1 PublishSubject keeps its subscribers as an array inside an AtomicReference,
        // so the array's length is the current listener count.
        java.lang.reflect.Field state = rx.subjects.PublishSubject.class.getDeclaredField("state");
        state.setAccessible(true);
        return ((java.util.concurrent.atomic.AtomicReference<Object[]>) state.get(publisher.get(null))).get().length;
    }

    @Test
    public void closedListsAndMissionScreensStopListening() throws Exception {
        // The baseline is taken after settle, so the list's own subscriptions are already counted.
        MissionListFragment list = start(ReplacementServer.start(), 55.75, 37.62);
        ReplacementServer.settle();
        int listening = busListeners();
        // Each of the two rounds opens a mission, leaves it, switches to another menu screen and
        // reopens the list. The count can equal the baseline only if every screen closed in a
        // round unsubscribes as much as it subscribed.
        for (int i = 0; i < 2; i++) {
            ReplacementServer.openMission(activity, list, KREMLIN);
            activity.onBackPressed();
            ReplacementServer.openMenuItem(activity, "Мои данные");
            list = ReplacementServer.openMissionList(activity);
            ReplacementServer.settle();
        }
        assertEquals(listening, busListeners());
    }

    @Test
    public void pushesOpenTheMissionScreen() throws Exception {
        // This test sets up the server by hand rather than through start, because each step
        // launches the activity with a push intent instead of opening the list.
        server = ReplacementServer.start();
        ReplacementServer.signIn(server, "+79990002233");
        // a price filter above the mission's price does not hide a pushed mission (type 3)
        DataManager.INSTANCE.getFiltersCache().setAvailableMissionsMinPrice(19);
        activity = ReplacementServer.startAt(55.75, 37.62, push(3, "m1"));
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionFragment);
        // A block title appears only once the mission's contents have loaded, not just the screen.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Анкета магазина"));
        assertTrue(ReplacementServer.screenText(activity).contains(KREMLIN));
        DataManager.INSTANCE.getFiltersCache().setAvailableMissionsMinPrice(0);

        // type 7 (send the report again) reads the mission
        activity = ReplacementServer.startAt(55.75, 37.62, push(7, "m2"));
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionFragment);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Продажи по акции"));
        assertTrue(ReplacementServer.screenText(activity).contains("Промо-акция «Домик»: выкладка и продажи"));

        // a mission taken meanwhile is no longer offered (type 3)
        ReplacementServer.call(server, "+79990001122", "runMissionAgent", "{\"id\":\"m3\"}");
        activity = ReplacementServer.startAt(55.75, 37.62, push(3, "m3"));
        ReplacementServer.idleUntil(() -> ShadowToast.showedToast("Задание недоступно"));
        assertTrue(ShadowToast.showedToast("Задание недоступно"));
        // The unavailable mission leaves the current fragment as something other than the mission
        // screen.
        assertFalse(activity.getCurrentContentFragment() instanceof MissionFragment);
    }

    @Test
    public void takeMission() throws Exception {
        MissionListFragment list = start(ReplacementServer.start(), 55.75, 37.62);
        MissionFragment screen = ReplacementServer.openMission(activity, list, KREMLIN);
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        // The button label changing to "start execution" is the sign that taking the mission has
        // finished.
        ReplacementServer.await(() -> "Начать выполнение".equals(buttonText(screen)));
        assertEquals("Начать выполнение", buttonText(screen));
        // Status 1 in the local cache means taken; startExecution expects 2 after the second
        // click.
        assertEquals(1, DataManager.INSTANCE.getMission(true, "m1").toBlocking().value().getStatus()); // taken, not started
        assertFalse(available(server, "m1"));
    }

    @Test
    public void takeMissionChecksDistanceAndFullName() throws Exception {
        // m5 must be taken within 500 m; the device is in Mytishchi
        MissionListFragment list = start(ReplacementServer.start(
                data -> data.getJSONArray("users").getJSONObject(1).remove("pdr_lastName")), 55.9, 37.8);
        MissionFragment screen = ReplacementServer.openMission(activity, list, "Проверка ценников «Домик»");
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        // The condition is never true, so nothing is awaited here; the call is made only to let
        // the work queued by the click run.
        ReplacementServer.idleUntil(() -> false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mission_distance_check_agent_too_far)));
        assertTrue(available(server, "m5"));

        // near enough, but the user's full name is not filled: the app offers the personal data screen
        ReplacementServer.deviceFix(55.7531, 37.6211);
        ReplacementServer.idleUntil(() -> false);
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        // Taking m5 now asks for confirmation; accepting it leads to the personal data screen, and
        // the mission stays free on the server.
        ReplacementServer.confirm(screen);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MyDataFragment);
        assertTrue(activity.getCurrentContentFragment() instanceof MyDataFragment);
        assertTrue(available(server, "m5"));
    }

    @Test
    public void startExecution() throws Exception {
        MissionListFragment list = start(ReplacementServer.start(), 55.75, 37.62);
        MissionFragment screen = ReplacementServer.openMission(activity, list, KREMLIN);
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.await(() -> "Начать выполнение".equals(buttonText(screen)));
        ReplacementServer.idleUntil(() -> false); // the user refresh that follows taking stores the mission (status 1) too
        // The same button, now labelled "start execution", starts the mission instead of taking
        // it.
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.idleUntil(() -> false);
        assertEquals("Завершить выполнение", buttonText(screen));
        assertEquals("Выполнение задания", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, DataManager.INSTANCE.getMission(true, "m1").toBlocking().value().getStatus());
    }

    @Test
    public void startExecutionRules() throws Exception {
        // m2 starts tomorrow; m5 (distribution rule 1) starts as soon as it is taken
        MissionListFragment list = start(ReplacementServer.start(
                data -> ReplacementServer.mission(data, "m2").put("start", "now+1d")), 55.753, 37.621);
        MissionFragment screen = ReplacementServer.openMission(activity, list, "Промо-акция «Домик»: выкладка и продажи");
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.await(() -> "Начать выполнение".equals(buttonText(screen)));
        // The second click tries to start m2 before its start date; the toast appears and the
        // cached status stays 1.
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.idleUntil(() -> false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mission_start_date_has_not_yet_come)));
        assertEquals(1, DataManager.INSTANCE.getMission(true, "m2").toBlocking().value().getStatus());

        // Back on the list, there are 4 titles, because m2, now taken by this agent, is no longer
        // among the 5 offered.
        activity.getSupportFragmentManager().popBackStackImmediate();
        MissionListFragment again = (MissionListFragment) activity.getCurrentContentFragment();
        ReplacementServer.idleUntil(() -> ReplacementServer.titles(again).size() == 4);
        MissionFragment m5 = ReplacementServer.openMission(activity, again, "Проверка ценников «Домик»");
        // Under distribution rule 1, a single click both takes and starts m5, so the label goes
        // straight to "finish execution" and the status to 2.
        m5.requireView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.await(() -> "Завершить выполнение".equals(buttonText(m5)));
        assertEquals(2, DataManager.INSTANCE.getMission(true, "m5").toBlocking().value().getStatus());
        assertFalse(available(server, "m5"));
    }

    @Test
    public void refuseMissionWithChatNote() throws Exception {
        MissionListFragment list = start(ReplacementServer.start(), 55.75, 37.62);
        MissionFragment screen = ReplacementServer.openMission(activity, list, KREMLIN);
        screen.requireView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.await(() -> "Начать выполнение".equals(buttonText(screen)));
        // Refusing a mission that has been taken needs a confirmation, and then ends on the
        // completed-mission screen.
        screen.requireView().findViewById(R.id.btn_cancel_mission).performClick();
        ReplacementServer.confirm(screen);
        ReplacementServer.await(() -> activity.getCurrentContentFragment() instanceof CompletedMissionFragment);
        assertTrue(activity.getCurrentContentFragment() instanceof CompletedMissionFragment);

        // Reports with status 11 are asked for. Exactly one, naming the Kremlin mission, has to
        // exist after the refusal, and m1 is offered again.
        JSONArray reports = ReplacementServer.call(server, "+79990002233", "readReports", "{\"reportStatuses\":[11]}").getJSONArray("data");
        assertEquals(1, reports.length());
        assertTrue(reports.toString(), reports.toString().contains(KREMLIN));
        assertTrue(available(server, "m1"));
        ReplacementServer.idleUntil(() -> chatText().contains("Отказался"));
        // The chat note joins the mission title and the place name with a comma and no space.
        assertTrue(chatText(), chatText().contains("Отказался от выполнения задания " + KREMLIN + ",Продукты у Кремля"));
    }

    @Test
    public void oldMissionScreenFromTheMapClusterTakesAndRefuses() throws Exception {
        start(ReplacementServer.start(), 55.75, 37.62);
        shadowOf(activity).clickMenuItem(R.id.action_missions_map);
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof MissionMapFragment
                && activity.getCurrentContentFragment().getView() != null);
        // A one-element array is used so the getMapAsync lambda can hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.getCurrentContentFragment().getView().findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        // Waiting for more than one marker ensures the cluster marker is drawn, not only a single
        // item.
        ReplacementServer.idleUntil(() -> map[0] != null && map[0].getMarkers().size() > 1);
        ReplacementServer.idleUntil(() -> false);
        // The renderer is a private field; it is the only way to tell a cluster marker from an
        // item marker.
        java.lang.reflect.Field field = MissionMapFragment.class.getDeclaredField("clusterRenderer");
        field.setAccessible(true);
        com.google.maps.android.clustering.view.DefaultClusterRenderer<?> renderer =
                (com.google.maps.android.clustering.view.DefaultClusterRenderer<?>) field.get(activity.getCurrentContentFragment());
        Marker cluster = map[0].getMarkers().stream().filter(m -> renderer.getCluster(m) != null).findFirst().get();
        map[0].performMarkerClick(cluster); // the Kremlin cluster: m1, m2, m5 (and m3 on the Arbat)
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof OldMissionListFragment
                && ReplacementServer.screenText(activity).contains(KREMLIN));
        android.support.v7.widget.RecyclerView rows = activity.getCurrentContentFragment().getView().findViewById(R.id.recycler_view);
        // The rows may still be unbound, so each pass looks for the Kremlin row. Returning
        // performClick's result ends the wait once the row has been clicked, and a pass with no
        // match returns false so it retries.
        ReplacementServer.idleUntil(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (ReplacementServer.screenText(activity).contains(KREMLIN) && ((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText().toString().equals(KREMLIN)) {
                    return rows.getChildAt(i).performClick();
                }
            }
            return false;
        });
        // This MissionFragment comes from the fragments.mission package, not from
        // presentation.mission like the list's screen, so buttonText cannot be used and the checks
        // read screenText.
        ReplacementServer.idleUntil(() -> activity.getCurrentContentFragment() instanceof ru.brilalin.audit.fragments.mission.MissionFragment
                && ReplacementServer.screenText(activity).contains("Взять задание"));
        // The fragment is kept in a variable so the cancel button below is clicked on this same
        // screen, even if the current fragment changes.
        android.support.v4.app.Fragment old = activity.getCurrentContentFragment();
        old.getView().findViewById(R.id.btn_pick_task).performClick();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Начать выполнение"));
        assertFalse(available(server, "m1"));
        old.getView().findViewById(R.id.btn_cancel_mission).performClick();
        ReplacementServer.confirm(old);
        ReplacementServer.await(() -> activity.getCurrentContentFragment() instanceof CompletedMissionFragment);
        assertTrue(activity.getCurrentContentFragment() instanceof CompletedMissionFragment);
        assertTrue(available(server, "m1"));
    }

    /**
     * Wraps the checked exception so the text can be read inside idleUntil's lambda and in
     * assertion messages.
     */
    private String chatText() {
        try {
            return ReplacementServer.call(server, "+79990002233", "readChatMessageListFromMobile", "{}").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The three extras make MainActivity treat the launch as a push: the type selects the action,
     * and the object id names the mission.
     */
    private static Intent push(int type, String objectId) {
        return new Intent().putExtra("key_push_message", true).putExtra("key_push_message_type", type)
                .putExtra("key_push_message_object_id", objectId);
    }

    private static String buttonText(MissionFragment screen) {
        return ((TextView) screen.requireView().findViewById(R.id.btn_pick_task_text)).getText().toString();
    }

    /** Whether another agent is still offered the mission. */
    private static boolean available(AuditServer server, String id) throws Exception {
        // The second agent asks for a single mission by id; one element in data means it is still
        // offered, and zero means it is not.
        JSONObject answer = ReplacementServer.call(server, "+79990001122", "readAvailableMissions", "{\"missionId\":\"" + id + "\"}");
        return answer.getJSONArray("data").length() == 1;
    }
}
