/*
 * Robolectric test for the incremental promo progress list. After signing in and opening
 * MainActivity, it pushes IncrementalPromoProgressFragment as the menu would and checks the two
 * listed promos against values read from the server through rpc. The first promo shows totals with
 * a hint toast and a purchased counter that opens per-good details. The second shows plain
 * counters with no click listener.
 */
package ru.brilalin.audit.fragments.missions.incremental;

import android.app.Dialog;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Incremental promo progress ("MS" menu item) through IncrementalPromoNetworkDataProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class IncrementalPromoTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running(null);

    @Test
    public void promoProgressWithCounterDetails() throws Exception {
        ReplacementServer.signIn(server.get(), "+79990001122");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the main screen's data to show before the fragment is pushed.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Петров"));

        // what SideMenuFragment does for MENU_ITEM_INCREMENTAL_PROMO_PROGRESS
        activity.onMenuItemClicked(new IncrementalPromoProgressFragment());
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Продукты на Покровке"));
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // the totals ("AND") promo: its counters as the server computed them, with the details hint
        JSONObject all = new JSONArray(ReplacementServer.rpc(server.get(), "readIncrementalPromoProgress", "{}")).getJSONObject(0);
        JSONArray goods = all.getJSONArray("goods");
        String first = ReplacementServer.screenText(list.getChildAt(0));
        assertTrue(first, first.startsWith("Магазин «Продукты» №5\nЗакупка по накопительной акции\nс "));
        // As the expected strings show, screenText puts each text on its own line, so every label
        // and its value are separated by newlines.
        assertTrue(first, first.contains("Куплено всего\n" + all.getInt("purchased") + "\nОжидается всего\n100\nНужно всего\n"
                + all.getInt("needed") + "\nПолучено вознаграждение:\n0"));
        assertEquals("Нажмите на счётчик, чтобы увидеть подробности", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.text_view_purchased).performClick();
        ReplacementServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog details = ShadowDialog.getLatestDialog();
        String detailsText = ReplacementServer.screenText(details.getWindow().getDecorView());
        // The details dialog lists the goods in the order of the server's goods array, each with
        // its purchased count followed by "(шт)".
        assertTrue(detailsText, detailsText.contains("Куплено\nМолоко «Домик» 1 л: " + goods.getJSONObject(0).getInt("purchased")
                + " (шт)\nКефир «Домик» 0,9 л: " + goods.getJSONObject(1).getInt("purchased") + " (шт)"));

        // the "OR" promo: plain counters that open nothing
        String second = ReplacementServer.screenText(list.getChildAt(1));
        assertTrue(second, second.contains("Продукты на Покровке") && second.contains("Куплено\n0\nОжидается\n80\nНужно\n80"));
        assertFalse(list.getChildAt(1).findViewById(R.id.text_view_purchased).hasOnClickListeners());
    }
}
