/*
 * Robolectric test that opens mission m1 through openMission("m1", 1) and clicks a task row's
 * accessory image, expecting that task's description in a dialog. It then opens the questionnaire
 * and asserts that the "Да" button, the number field and the view showing "Молоко" are disabled.
 * dialogText and collect gather the shown dialog's texts for the check.
 */
package ru.brilalin.audit.fragments.mission;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;

import static org.junit.Assert.assertTrue;

/** A taken mission not yet started is read-only; task descriptions open in a dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class TakenMissionTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    @Test
    public void takenMissionIsReadOnlyAndShowsTaskDescriptions() throws Exception {
        MainActivity activity = ReplacementServer.openMission("m1", 1);
        ReplacementServer.clickText(activity, "Промо-стойка");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("POS-материалы"));
        BlockTasksTest.row(activity, "POS-материалы").findViewById(ru.brilalin.audit.R.id.accessory_image_view).performClick();
        // The wait ends when the tagged fragment exists or a dialog fragment already has its
        // dialog, because dialogText reads text only from a DialogFragment whose getDialog is
        // non-null.
        ReplacementServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TaskDescriptionDialogFragment") != null
                || dialogText(activity) != null);
        // String.valueOf turns a null result into "null", so a missing dialog fails the assertion
        // with that message instead of throwing.
        assertTrue(String.valueOf(dialogText(activity)), String.valueOf(dialogText(activity)).contains("POS-материалы: подробная инструкция."));

        activity.onBackPressed();
        ReplacementServer.clickText(activity, "Анкета магазина");
        // As in PhotoAnswerTest.openQuestionnaire, the label is clicked twice to reach the
        // questionnaire's rows.
        ReplacementServer.clickText(activity, "Анкета магазина");
        ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Консультант подошёл к вам?") != null);
        assertTrue(!ReplacementServer.findText(activity.getWindow().getDecorView(), "Да").isEnabled());
        assertTrue(!BlockTasksTest.child(BlockTasksTest.row(activity, "Сколько касс работает?"), EditText.class).isEnabled());
        assertTrue(!ReplacementServer.findText(activity.getWindow().getDecorView(), "Молоко").isEnabled());
    }

    /** The texts of the shown dialog fragment's window. */
    static String dialogText(MainActivity activity) {
        // Only the first DialogFragment that has a dialog is read; null means no such fragment is
        // showing.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                StringBuilder text = new StringBuilder();
                android.view.View decor = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                text.append(collect(decor));
                return text.toString();
            }
        }
        return null;
    }

    static String collect(View view) {
        // Pre-order walk that adds a TextView's text and a newline, then the texts of its children
        // if it is also a ViewGroup. A dialog with a title and one button yields
        // "title\nbutton\n", since buttons are TextViews.
        StringBuilder text = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(collect(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
