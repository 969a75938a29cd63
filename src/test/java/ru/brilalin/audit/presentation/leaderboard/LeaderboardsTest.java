/*
 * Exercises the leaderboard screens of MainActivity under Robolectric against the replacement
 * server, in Russian locale. Each test signs in a phone number before building the activity, then
 * waits for the signed-in user to appear on screen before navigating. The tests open the ranking
 * from the side menu, check the category list, open a category's period tabs and compare tab rows
 * with expected text. Where the ranking depends on server data, the expected row is built from the
 * server's own rpc answer. The rows helper reads a tab page's laid-out RecyclerView children, and
 * recreate rebuilds the activity from saved state.
 */
package ru.brilalin.audit.presentation.leaderboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.fragments.leaderboard.LeaderboardFragment;
import ru.brilalin.audit.presentation.leaderboard.category.LeaderboardCategoryFragment;
import ru.brilalin.audit.presentation.leaderboard.tabs.LeadearboardsTabsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Leaderboards from the side menu: categories, period tabs, the ranking with the user's own place.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "ru")
public class LeaderboardsTest {
    /**
     * The rule gets null here, so each test calls signIn with its own number before the activity
     * is built.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    /**
     * Returns whatever sits in fragment_container, or null; the instanceof checks treat null as
     * false, and String.valueOf in assertion messages prints the actual fragment when a check
     * fails.
     */
    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void categoriesTabsAndRanking() throws Exception {
        ReplacementServer.signIn(server.get(), "+79990001122");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "Петров" is the signed-in agent's surname, so it shows that the main screen has loaded
        // for this user.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Петров"));

        ReplacementServer.clickMenuItem(activity, "Рейтинг");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Заработок"));
        assertTrue(String.valueOf(content(activity)), content(activity) instanceof LeaderboardCategoryFragment);
        String categories = ReplacementServer.screenText(activity);
        assertTrue(categories, categories.contains("Общий зачёт") && categories.contains("Кто заработал больше всех"));
        android.support.v7.widget.RecyclerView list = content(activity).getView().findViewById(R.id.list_recycler);
        assertEquals(5, list.getAdapter().getItemCount()); // every category the server lists

        ReplacementServer.clickText(activity, "Заработок");
        // rows returns an empty list until the tabs fragment and its first page have views, so
        // this condition can be polled while navigation is still under way.
        ReplacementServer.idleUntil(() -> rows(activity, 0).size() == 3);
        assertTrue(String.valueOf(content(activity)), content(activity) instanceof LeadearboardsTabsFragment);
        String tabs = ReplacementServer.screenText(activity);
        // The newline-joined labels check both the tabs and their order; index 2 is the half-year
        // tab used below.
        assertTrue(tabs, tabs.contains("Неделя\nМесяц\nПолгода"));
        // the week by money as the server ranks it, the signed-in agent's own row marked
        assertEquals("[1 Мария Смирнова — 1200 ₽, 2 Иван Петров — 300 ₽ (я), 3 Олег Кузнецов — 250 ₽]",
                rows(activity, 0).toString());

        ReplacementServer.clickText(activity, "Полгода");
        ReplacementServer.idleUntil(() -> rows(activity, 2).size() == 3);
        assertEquals(2, ((ViewPager) content(activity).getView().findViewById(R.id.fragment_leaderboard_tabs_view_pager)).getCurrentItem());
        // The expected half-year row comes from the server's answer, not a constant: if
        // topSection[0] had moneyEarned 900, the first row must read "1 Иван Петров — 900 ₽ (я)".
        String halfYear = ReplacementServer.rpc(server.get(), "getLeaderboard", "{\"type\":\"money\",\"period\":\"halfYear\"}");
        org.json.JSONObject first = new org.json.JSONObject(halfYear).getJSONArray("topSection").getJSONObject(0);
        // Checks that the half-year leader is the signed-in agent, so the own-place mark belongs
        // on row one.
        assertEquals("u1", first.getJSONObject("user").getString("_id"));
        assertEquals("1 Иван Петров — " + first.getJSONObject("stats").getInt("moneyEarned") + " ₽ (я)", rows(activity, 2).get(0));
    }

    /** The categories and the ranking show again after the activity is recreated, as on rotation. */
    @Test
    public void listsShowAgainAfterRecreation() throws Exception {
        ReplacementServer.signIn(server.get(), "+79990001122");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(first.get()).contains("Петров"));
        ReplacementServer.clickMenuItem(first.get(), "Рейтинг");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(first.get()).contains("Заработок"));
        // The first recreation happens on the category list; the waits below query the new
        // activity, never the destroyed one.
        ActivityController<MainActivity> second = recreate(first);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(second.get()).contains("Заработок"));
        String categories = ReplacementServer.screenText(second.get());
        assertTrue(categories, categories.contains("Общий зачёт") && categories.contains("Заработок"));

        ReplacementServer.clickText(second.get(), "Заработок");
        ReplacementServer.idleUntil(() -> rows(second.get(), 0).size() == 3);
        // The second recreation happens on the tabs screen, checking that the ranking, including
        // the own-row mark, is rebuilt.
        MainActivity third = recreate(second).get();
        ReplacementServer.idleUntil(() -> rows(third, 0).size() == 3);
        assertEquals("[1 Мария Смирнова — 1200 ₽, 2 Иван Петров — 300 ₽ (я), 3 Олег Кузнецов — 250 ₽]", rows(third, 0).toString());
    }

    /** A period page of the older leaderboard screen (LeaderboardFragment) shows each agent's score. */
    @Test
    public void periodPageShowsScores() throws Exception {
        ReplacementServer.signIn(server.get(), "+79990001122");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Петров"));
        activity.onMenuItemClicked(LeaderboardFragment.newInstance("week"));
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Мария Смирнова"));
        String week = ReplacementServer.rpc(server.get(), "getLeaderboard", "{\"type\":\"main\",\"period\":\"week\"}");
        org.json.JSONObject first = new org.json.JSONObject(week).getJSONArray("topSection").getJSONObject(0);
        // The score is formatted with at most two decimals to match the screen, e.g. 12.5 gives
        // "12.5", 12.0 gives "12" and 7.256 gives "7.26".
        String score = new java.text.DecimalFormat("#.##").format(first.getJSONObject("stats").getDouble("score"));
        String shown = ReplacementServer.screenText(activity);
        // Name and score are separate texts, so screenText joins them with a newline before the
        // "+".
        assertTrue(shown, shown.contains(first.getJSONObject("user").getString("username") + "\n+" + score));
    }

    /** Destroys the activity with its state saved and starts a new one from that state, as a rotation does. */
    private static ActivityController<MainActivity> recreate(ActivityController<MainActivity> controller) {
        Bundle state = new Bundle();
        // The steps follow a rotation: state is saved after pause and before stop and destroy,
        // then setup(state) passes the bundle to the new activity's creation.
        controller.pause().saveInstanceState(state).stop().destroy();
        return Robolectric.buildActivity(MainActivity.class).setup(state);
    }

    /**
     * Sign-ins use the numbers +79995550001 through +79995550009; the last one stays signed in,
     * and readMyUser gives its number.
     */
    @Test
    public void ownPlaceBelowTheTopTen() throws Exception {
        // nine new agents with nothing earned: the last one ranks twelfth, after the top ten
        for (int i = 1; i <= 9; i++) {
            ReplacementServer.signIn(server.get(), "+7999555000" + i);
        }
        // get().toString() accepts usersId whether the server sends it as a number or a string.
        String agentNumber = new org.json.JSONObject(ReplacementServer.rpc(server.get(), "readMyUser", "{}")).get("usersId").toString();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Агент №" + agentNumber));
        ReplacementServer.clickMenuItem(activity, "Рейтинг");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Заработок"));
        ReplacementServer.clickText(activity, "Заработок");
        // Eleven rows are the top ten plus the own row; the separator row has no title_text, so
        // rows leaves it out.
        ReplacementServer.idleUntil(() -> rows(activity, 0).size() == 11);

        List<String> week = rows(activity, 0);
        assertEquals("1 Мария Смирнова — 1200 ₽", week.get(0));
        // Position ten is expected to be the agent signed in two before the last, so this relies
        // on consecutive agent numbers.
        assertEquals("10 Агент №" + (Integer.parseInt(agentNumber) - 2) + " — 0 ₽", week.get(9));
        assertEquals("12 Агент №" + agentNumber + " — 0 ₽ (я)", week.get(10)); // after the separator row
        assertTrue(ReplacementServer.screenText(activity).contains("• • •"));
    }

    /** The rows of one period tab: "position title", " (я)" where the own-place mark shows. */
    private static List<String> rows(MainActivity activity, int tab) {
        List<String> rows = new ArrayList<>();
        // Returning an empty list rather than throwing lets idleUntil keep polling until the tabs
        // screen exists.
        if (!(content(activity) instanceof LeadearboardsTabsFragment) || content(activity).getView() == null) {
            return rows;
        }
        ViewPager pager = content(activity).getView().findViewById(R.id.fragment_leaderboard_tabs_view_pager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
        // A page that has not created its view yet also counts as having no rows.
        if (page == null) {
            return rows;
        }
        RecyclerView list = page.findViewById(R.id.list_recycler);
        // The RecyclerView only creates child views for rows that fit, so it is measured and laid
        // out at a fixed 720 by 4000 px; at a smaller height, rows below the fold would be
        // missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000); // tall enough for every row
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title_text);
            // Rows without title_text, such as the "• • •" separator, are skipped.
            if (title != null) {
                rows.add(((TextView) row.findViewById(R.id.position_text)).getText() + " " + title.getText()
                        + (row.findViewById(R.id.current_user_indicator).getVisibility() == View.VISIBLE ? " (я)" : ""));
            }
        }
        return rows;
    }
}
