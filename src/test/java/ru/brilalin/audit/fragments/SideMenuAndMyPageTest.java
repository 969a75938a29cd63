/*
 * Robolectric tests that sign the seeded agent in against the replacement server, build
 * MainActivity and check the side menu drawer and My page. The first test reads the menu's rows,
 * the wallet row's balance subtitle and the cached price filter steps, then clicks items and
 * checks which fragment fills the container. The second test starts a mission through DataManager,
 * reads the taken-missions list, folds and restores the agent header, then queues a pending report
 * and follows it to the completed-mission screen. The helper `call` turns a callback-style
 * DataManager request into a blocking yes-or-no result.
 */
package ru.brilalin.audit.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.fragments.chat.UserChatFragment;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.fragments.user.UserProfileFragment;
import ru.brilalin.audit.presentation.leaderboard.category.LeaderboardCategoryFragment;
import ru.brilalin.audit.presentation.wallet.WalletFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu (user, balance, filter steps, items opening their screens) and My
 * page with the missions taken, for the seeded agent +79990001122.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuAndMyPageTest {
    /**
     * Phone of the seeded agent; both tests pass it to ReplacementServer.signIn before building
     * the activity.
     */
    private static final String PHONE = "+79990001122";
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    /**
     * Fragment currently shown in the main container, used to check which screen a menu click or a
     * sent report leads to.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs one callback-style request and waits for its callback, returning true only if the
     * callback ran with a null exception. The one-element arrays let the anonymous callback write
     * results that the lambdas can still read, since captured locals must be effectively final.
     */
    private static boolean call(java.util.function.Consumer<RequestCallback<Object>> request) throws InterruptedException {
        Exception[] outcome = new Exception[1];
        boolean[] done = new boolean[1];
        request.accept(new RequestCallback<Object>() {
            @Override
            public void done(Object result, Exception exception) {
                outcome[0] = exception;
                done[0] = true;
            }
        });
        ReplacementServer.idleUntil(() -> done[0]);
        // done[0] is checked again so that a callback that never arrived counts as a failure
        // rather than a success.
        return done[0] && outcome[0] == null;
    }

    @Test
    public void sideMenuShowsTheAgentAndOpensScreens() throws Exception {
        // Set before sign-in and activity setup; the assertion on the last price step later checks
        // that this 2000 reached the filter cache.
        server.get().settingsFilters().getAsJsonObject("filterPrice").addProperty("max", 2000);
        ReplacementServer.signIn(server.get(), PHONE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        View menuFrame = main.findViewById(R.id.menu_frame);
        ListView menu = menuFrame.findViewById(android.R.id.list);
        // The balance arrives asynchronously, so the wait lasts until there are more than four
        // rows and row index 3 (the wallet row) has non-empty subtitle text.
        ReplacementServer.idleUntil(() -> menu.getChildCount() > 4
                && ((TextView) menu.getChildAt(3).findViewById(R.id.subtitle_text)).getText().length() > 0);

        assertEquals("Иван Петров", ((TextView) menuFrame.findViewById(R.id.username_text_view)).getText().toString());
        assertEquals("Агент №1001", ((TextView) menuFrame.findViewById(R.id.user_agent_text_view)).getText().toString());
        List<String> rows = new ArrayList<>();
        // The loop stops one short of the adapter count, so the final adapter item is left out of
        // the seven titles compared below.
        for (int i = 0; i < menu.getAdapter().getCount() - 1; i++) {
            // getView with a null convertView inflates a fresh row, so rows that are not laid out
            // on screen are still read.
            rows.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(ru.brilalin.R.id.title_text)).getText().toString());
        }
        // goals, promo progress and orders are the MS build's items
        assertEquals(Arrays.asList("Моя страница", "Новые задания", "Выполненные задания", "Кошелёк", "Мои данные", "Чат", "Рейтинг"), rows);
        assertEquals("750\u00A0₽", ((TextView) menu.getChildAt(3).findViewById(R.id.subtitle_text)).getText().toString());
        int[] priceSteps = DataManager.INSTANCE.getFiltersCache().getAvailableMissionsPriceFilterSteps();
        // The last element of the steps array is the largest step, which should match the max of
        // 2000 set on the server.
        assertEquals(2000, priceSteps[priceSteps.length - 1]);

        // Positions 3, 5 and 6 are the wallet, chat and rating rows in the titles list above;
        // idling the main looper runs the posted fragment transaction.
        shadowOf(menu).performItemClick(3);
        ShadowLooper.idleMainLooper();
        assertTrue(content(main) instanceof WalletFragment);
        assertEquals("Мой кошелёк", main.getSupportActionBar().getTitle());
        shadowOf(menu).performItemClick(5);
        ShadowLooper.idleMainLooper();
        assertTrue(content(main) instanceof UserChatFragment);
        shadowOf(menu).performItemClick(6);
        ShadowLooper.idleMainLooper();
        assertTrue(content(main) instanceof LeaderboardCategoryFragment);
        // Switching screens from the menu leaves the back stack empty.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void myPageListsTakenMissionsAndFollowsASentReport() throws Exception {
        ReplacementServer.signIn(server.get(), PHONE);
        // The mission is started before the activity is built, so the first My page load already
        // includes it.
        assertTrue(call(cb -> DataManager.INSTANCE.startAgentMission("m1", 0, cb)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView missions = main.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
        // Waits until the adapter exists and holds exactly two taken missions.
        ReplacementServer.idleUntil(() -> missions.getAdapter() != null && missions.getAdapter().getCount() == 2);

        String screen = ReplacementServer.screenText(main);
        assertTrue(content(main) instanceof UserProfileFragment);
        // Each expected value is looked for in the whole screen text, which is put into the
        // failure message so a miss shows what was shown.
        for (String shown : new String[]{"Иван Петров", "Агент №1001", "45", "120", "750\u00A0₽"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < missions.getAdapter().getCount(); i++) {
            rows.add(((TextView) missions.getAdapter().getView(i, null, missions).findViewById(ru.brilalin.R.id.title_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Контрольная закупка в «Азбуке»", "Аудит магазина «Продукты у Кремля»"), rows);

        // the agent's header folds away and comes back through the toolbar item
        main.findViewById(R.id.btn_collapse_user_info).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.user_info_container).getVisibility());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_expand_user_info));
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_info_container).getVisibility());

        // a report of m9 waits in the send queue: the row says so and My page asks the server for it
        ReportsSyncManager.addPendingMissionReport("m9");
        // Clicking menu row 0 reopens My page after the report is queued, so its list is built
        // again with the pending state.
        shadowOf((ListView) main.findViewById(R.id.menu_frame).findViewById(android.R.id.list)).performItemClick(0);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(main).contains("Отчёт отправляется"));
        assertTrue(ReplacementServer.screenText(main).contains("Отчёт отправляется"));
        // The report is sent through DataManager and must succeed; the looper is then run for 30
        // seconds of scheduled time so delayed work posted after the send can run.
        assertTrue(call(cb -> DataManager.INSTANCE.sendMissionReport(DataManager.INSTANCE.getMission("m9"), cb)));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        ReplacementServer.await(() -> content(main) instanceof CompletedMissionFragment);
        // The fragment's string form is the failure message, showing which screen was reached
        // instead.
        assertTrue(String.valueOf(content(main)), content(main) instanceof CompletedMissionFragment);
    }
}
