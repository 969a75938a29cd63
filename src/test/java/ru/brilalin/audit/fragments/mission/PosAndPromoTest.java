/*
 * Robolectric tests that type answers into mission screens and check where the answers are stored.
 * Mission m1's POS questionnaire answers go to DataManager, and mission m2's promo goods counts go
 * to PersistentStorage. inputNear finds the field for a label by climbing the view tree, and
 * ProductTaskTest reuses it.
 */
package ru.brilalin.audit.fragments.mission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.view.View;
import android.widget.EditText;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.components.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** POS questionnaires and promo goods. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class PosAndPromoTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    /** The input field next to a label: the first EditText of the label's nearest ancestor holding one. */
    static EditText inputNear(MainActivity activity, String label) {
        View view = ReplacementServer.findText(activity.getWindow().getDecorView(), label);
        EditText input = null;
        // Climbs one parent at a time from the label and stops at the first ancestor that contains
        // an EditText. With a label and its field in one row, the row's field is returned; if that
        // ancestor holds several fields, the one BlockTasksTest.child finds first wins.
        while (input == null) {
            view = (View) view.getParent();
            input = BlockTasksTest.child(view, EditText.class);
        }
        return input;
    }

    @Test
    public void answersAPosQuestionnaire() throws Exception {
        MainActivity activity = ReplacementServer.openMissionOnExecution("m1");
        ReplacementServer.clickText(activity, "Промо-стойка");
        ReplacementServer.clickText(activity, "POS-материалы");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Выполнено 0 из 1"));
        ReplacementServer.clickText(activity, "Промо-стойка «Домик»");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Выполнено 0 из 4"));
        // The question's hint with its count is already on screen before any answer is given.
        assertTrue(ReplacementServer.screenText(activity).contains("(Посчитайте все упаковки: 12)"));

        inputNear(activity, "Сколько упаковок на стойке?").setText("10");
        inputNear(activity, "Название акции на плакате").setText("Скидка 20%");
        // Clicking "Нет" answers the yes/no question; together with the two typed answers that
        // makes three of the four questions, which the progress text must reach.
        ReplacementServer.clickText(activity, "Нет");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Выполнено 3 из 4"));
        assertTrue(ReplacementServer.screenText(activity).contains("Выполнено 3 из 4"));
        DataManager dm = DataManager.INSTANCE;
        // Typed numbers are stored as text, so "10" is compared as a string; the yes/no answer is
        // stored as Boolean.FALSE.
        assertEquals("10", dm.getPOSQuestion("m1-pq1").getTextAnswer());
        assertEquals("Скидка 20%", dm.getPOSQuestion("m1-pq2").getTextAnswer());
        assertEquals(Boolean.FALSE, dm.getPOSQuestion("m1-pq3").getBooleanAnswer());
    }

    @Test
    public void answersPromoGoods() throws Exception {
        MainActivity activity = ReplacementServer.openMissionOnExecution("m2");
        ReplacementServer.clickText(activity, "Продажи по акции");
        ReplacementServer.clickText(activity, "Промо: продано за смену");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Сок «Сад» яблочный 1 л"));
        inputNear(activity, "Молоко «Домик» 1 л").setText("7");
        inputNear(activity, "Сок «Сад» яблочный 1 л").setText("3");
        // Back leaves the first goods list so the second promo can be opened from the task list.
        activity.onBackPressed();
        ReplacementServer.clickText(activity, "Накопительная акция: закупка");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Молочная продукция"));
        inputNear(activity, "Кефир «Домик» 0,9 л").setText("4");
        PersistentStorage storage = DataManager.INSTANCE.getPersistentStorage();
        // Only the last typed value is waited for; the two earlier values, entered on a screen
        // already left, must then be in storage too.
        ReplacementServer.idleUntil(() -> "4".equals(storage.getGoodsGroupGood("m2-gg4").getTextAnswer()));
        assertEquals("7", storage.getGoodsGroupGood("m2-gg1").getTextAnswer());
        assertEquals("3", storage.getGoodsGroupGood("m2-gg2").getTextAnswer());
        assertEquals("4", storage.getGoodsGroupGood("m2-gg4").getTextAnswer());
    }
}
