/*
 * Robolectric tests, in the Russian locale, of the goals list and a goal's details, with the
 * rule's server signed in as the seeded agent. setUp builds MainActivity and waits for the
 * profile; openGoals wires a GoalListFragment to a GoalListPresenter over Injection's repository
 * and shows it through onMenuItemClicked. The tests compare list text with percentages read
 * straight from the server, follow a condition row to its missions, check that a malformed goal
 * list leaves the stored goal count unchanged, and check that goals reopened offline come from
 * local storage.
 */
package ru.brilalin.audit.fragments.goals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.ServerSettingsActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.Injection;
import ru.brilalin.audit.fragments.goals.details.GoalDetailsFragment;
import ru.brilalin.audit.fragments.goals.list.GoalListFragment;
import ru.brilalin.audit.fragments.goals.list.GoalListPresenter;
import ru.brilalin.audit.fragments.missions.OldMissionListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Goals ("MS" menu item) through Injection's GoalsRepository: the list, then a goal's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class GoalsTest {
    /**
     * No test here calls signIn; the rule is given the agent's phone instead.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the agent's surname to appear, so each test starts with the main screen
        // loaded.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Петров"));
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** What SideMenuFragment does for MENU_ITEM_GOALS. */
    private void openGoals() throws InterruptedException {
        // The presenter's reference is dropped; it is created only for what its constructor does
        // with the fragment and repository.
        GoalListFragment goalListFragment = GoalListFragment.newInstance();
        new GoalListPresenter(goalListFragment, Injection.provideGoalsRepository());
        activity.onMenuItemClicked(goalListFragment);
        // A known goal title on screen marks the list as loaded.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Цены и промо"));
    }

    @Test
    public void goalListAndDetails() throws Exception {
        openGoals();
        // The expected percentages are read from the server's own getGoalProgressList answer, so
        // the test does not depend on the seeded numbers.
        JSONArray goals = new JSONArray(ReplacementServer.rpc(server.get(), "getGoalProgressList", "{}"));
        String list = ReplacementServer.screenText(activity);
        assertTrue(list, list.contains("Пять аудитов за месяц\nс "));
        // Screen text joins rows with newlines, so this checks that the first goal's percent and
        // its +500 reward come just before the second goal's title, "Цены и промо".
        assertTrue(list, list.contains("\n" + goals.getJSONObject(0).getJSONObject("progress").getInt("percent") + "%\n+500\nЦены и промо\nс "));
        assertTrue(list, list.contains("\n" + goals.getJSONObject(1).getJSONObject("progress").getInt("percent") + "%\n+100\n"));

        ReplacementServer.clickText(activity, "Цены и промо");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Промо-акция"));
        assertTrue(String.valueOf(content()), content() instanceof GoalDetailsFragment);
        String details = ReplacementServer.screenText(activity);
        assertTrue(details, details.contains("Каждые два одобренных задания по ценам или промо — 100 бонусов\n"
                + "Нужно выполнить миссий: 2\nВознаграждение: за каждый шаг\nУсловия выполнения\nПроверка ценников"));
        // The details screen lists two conditions in its RecyclerView.
        RecyclerView conditions = content().getView().findViewById(R.id.recycler_view);
        assertEquals(2, conditions.getAdapter().getItemCount());
    }

    @Test
    public void conditionRowOpensItsMissions() throws Exception {
        // Opening the new-missions screen first stores the available missions locally; the ruble
        // sign on screen shows prices have loaded.
        ReplacementServer.clickMenuItem(activity, "Новые задания"); // the available missions are stored
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("₽"));
        openGoals();
        ReplacementServer.clickText(activity, "Пять аудитов за месяц");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Аудит магазина"));
        // the row leads to the template's missions once they are refreshed from the server
        RecyclerView conditions = content().getView().findViewById(R.id.recycler_view);
        // The row gets its click listener only after the missions are refreshed, so the test waits
        // for it before clicking.
        ReplacementServer.idleUntil(() -> conditions.getChildAt(0).hasOnClickListeners());
        conditions.getChildAt(0).performClick();
        // Both the new fragment type and the mission title are awaited, because the list may be
        // shown before its rows are filled.
        ReplacementServer.idleUntil(() -> content() instanceof OldMissionListFragment
                && ReplacementServer.screenText(activity).contains("Аудит магазина «Продукты у Кремля»"));
        assertTrue(String.valueOf(content()), content() instanceof OldMissionListFragment);
        assertTrue(ReplacementServer.screenText(activity).contains("Контрольная закупка в «Азбуке»"));
    }

    /** A goal list that fails to store part way (an entry that is no goal) keeps the goals stored before. */
    @Test
    public void failedGoalListKeepsTheStoredGoals() throws Exception {
        openGoals(); // online: from the server, stored
        long stored = DataManager.INSTANCE.getPersistentStorage().getDatabaseHelper().getGoalDao().countOf();
        // A second mock server answers with a list whose second entry is the number 5 rather than
        // an object, so storing the list fails part way.
        MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse().setBody("{result: true, data: [{id: 'g9', name: 'Новая цель'}, 5]}"));
        other.start();
        // The app's server-port preference is pointed at the mock server; commit writes it
        // synchronously before the request below.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(ServerSettingsActivity.KEY_SERVER_SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putString(ServerSettingsActivity.KEY_SERVER_PORT, String.valueOf(other.getPort())).commit();
        boolean[] done = new boolean[1];
        // Success and error both end the wait, since only the stored count afterwards matters.
        Injection.provideGoalsRepository().getGoalList().subscribe(goals -> done[0] = true, e -> done[0] = true);
        ReplacementServer.idleUntil(() -> done[0]);
        other.shutdown();
        // A nonzero count keeps the equality check below from passing trivially as zero equals
        // zero.
        assertTrue(stored > 0);
        assertEquals(stored, DataManager.INSTANCE.getPersistentStorage().getDatabaseHelper().getGoalDao().countOf());
    }

    @Test
    public void offlineGoalsComeFromTheLocalStore() throws Exception {
        openGoals(); // online: from the server, stored
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The goals screen is replaced first, so the second openGoals builds a new list while
        // offline.
        activity.onMenuItemClicked(new ru.brilalin.audit.fragments.StubFragment());
        openGoals();
        ReplacementServer.clickText(activity, "Пять аудитов за месяц");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Аудит магазина"));
        String details = ReplacementServer.screenText(activity);
        // These details can only come from what the online load stored.
        assertTrue(details, details.contains("Получите одобрение пяти аудитов магазинов\nНужно выполнить миссий: 5"));
    }
}
