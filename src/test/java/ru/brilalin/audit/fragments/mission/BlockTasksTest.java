/*
 * Robolectric tests of the questionnaire in a block task of mission m1 on execution, on a tall
 * screen so all rows are laid out. The static helpers row, child, question and dialog are shared
 * with the audio tests. The first test answers each question type, adding a second answer to one
 * text question, and checks the values stored on the Question objects through DataManager. The
 * second starts a separate server where the date and time questions allow several answers, adds a
 * second answer to each, checks that they are stored as child questions and stops that server in a
 * finally block.
 */
package ru.brilalin.audit.fragments.mission;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.mission.Question;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A block's tasks and the questionnaire's answer types, on a mission on execution. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class BlockTasksTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    /** The row of the list holding the view with this text. */
    static View row(MainActivity activity, String text) {
        // Climbs from the view carrying this text to the ancestor that is a direct child of a
        // RecyclerView, which is the list row; the text must sit inside such a row.
        View view = ReplacementServer.findText(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first search, parent before children, for the first view of the given type that is
     * shown; isShown also fails for views under a hidden parent, and null comes back when none
     * matches.
     */
    static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = child(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Question question(String id) {
        return DataManager.INSTANCE.getQuestion(id);
    }

    /**
     * First DialogFragment among the content fragment's child fragments, or null when none is
     * open; the tests wait on both cases to tell when a picker opens and closes.
     */
    static DialogFragment dialog(MainActivity activity) {
        Fragment content = activity.getSupportFragmentManager().findFragmentById(ru.brilalin.audit.R.id.fragment_container);
        for (Fragment f : content.getChildFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void answersEveryTypeInATask() throws Exception {
        MainActivity activity = ReplacementServer.openMissionOnExecution("m1");
        ReplacementServer.clickText(activity, "Анкета магазина");
        // "Выполнено 0 из 2" confirms the task's questions have loaded before anything is
        // answered.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Выполнено 0 из 2"));
        assertTrue(ReplacementServer.screenText(activity).contains("Вывеска магазина освещена?"));
        ReplacementServer.clickText(activity, "Анкета магазина");
        // rows turn editable once the mission's status is read
        ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Добавить ещё ответ") != null);

        ReplacementServer.clickText(activity, "Да");
        child(row(activity, "Сколько касс работает?"), EditText.class).setText("3");
        // Spinner position 1 is stored as "Хорошо".
        child(row(activity, "Оцените чистоту в торговом зале"), Spinner.class).setSelection(1);
        child(row(activity, "Опишите выкладку молочной продукции"), EditText.class).setText("Полка полная");
        // the answer is stored in the background; the user adds the next one after that
        ReplacementServer.idleUntil(() -> "Полка полная".equals(question("m1-q4").getTextAnswer()));
        ReplacementServer.clickText(activity, "Добавить ещё ответ");
        // The added answer's row repeats the question title with " (2)".
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Опишите выкладку молочной продукции (2)"));
        ReplacementServer.clickText(activity, "Молоко");
        ReplacementServer.clickText(activity, "Кефир");
        ReplacementServer.clickText(activity, "Да, сразу");
        ReplacementServer.clickText(activity, "Выполнено");

        child(row(activity, "Дата изготовления молока на полке"), EditText.class).performClick();
        ReplacementServer.idleUntil(() -> dialog(activity) != null);
        DatePickerDialog date = (DatePickerDialog) dialog(activity).getDialog();
        // Calendar.DECEMBER is zero-based as Calendar months are; the day picked here is checked
        // later as day-of-month 10.
        date.updateDate(2026, Calendar.DECEMBER, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are awaited: the dialog is gone and the date timestamp has been stored.
        ReplacementServer.idleUntil(() -> dialog(activity) == null && question("m1-q5").getDateAnswerTimestamp() != null);
        child(row(activity, "Время открытия магазина"), EditText.class).performClick();
        ReplacementServer.idleUntil(() -> dialog(activity) != null);
        TimePickerDialog time = (TimePickerDialog) dialog(activity).getDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked time is shown zero-padded as "09:30".
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("09:30"));
        assertTrue(ReplacementServer.screenText(activity).contains("10 декабря 2026"));

        assertEquals(Boolean.TRUE, question("m1-q1").getBooleanAnswer());
        assertEquals("3", question("m1-q2").getTextAnswer());
        assertEquals("Хорошо", question("m1-q3").getTextAnswer());
        assertEquals("Полка полная", question("m1-q4").getTextAnswer());
        assertEquals(1, question("m1-q4").getChildQuestions().size());
        assertEquals(Boolean.TRUE, question("m1-q8").getBooleanAnswer());
        assertEquals(java.util.Arrays.asList("Молоко", "Кефир"), question("m1-q9").getTextAnswers());
        assertEquals("Да, сразу", question("m1-q10").getTextAnswer());
        // The stored timestamps are read back in the default time zone, and only the day and the
        // hour are compared.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(question("m1-q5").getDateAnswerTimestamp());
        assertEquals(10, c.get(Calendar.DAY_OF_MONTH));
        c.setTimeInMillis(question("m1-q6").getDateAnswerTimestamp());
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
    }

    /** A second date and a second time answer (child questions of multi-answer ones) are picked and stored. */
    @Test
    public void childDateAndTimeAnswersAreStored() throws Exception {
        // The mutator marks questionary entries 4 and 5 of the first task as multi-answer; these
        // are the date and time questions m1-q5 and m1-q6 checked below.
        AuditServer multiAnswer = ReplacementServer.start(data -> {
            JSONArray questions = ReplacementServer.mission(data, "m1").getJSONArray("blocks").getJSONObject(0)
                    .getJSONArray("tasks").getJSONObject(0).getJSONArray("questionary");
            questions.getJSONObject(4).put("isMultianswer", true);
            questions.getJSONObject(5).put("isMultianswer", true);
        });
        try {
            // Signs in against this separate server rather than the rule's.
            ReplacementServer.signIn(multiAnswer, "+79990001122");
            MainActivity activity = ReplacementServer.openMissionOnExecution("m1");
            ReplacementServer.clickText(activity, "Анкета магазина");
            ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Вывеска магазина освещена?"));
            ReplacementServer.clickText(activity, "Анкета магазина");
            ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Добавить ещё ответ") != null);

            // The click is limited to the date row so that row's own "Добавить ещё ответ" is used
            // among several.
            ReplacementServer.clickText(row(activity, "Дата изготовления молока на полке"), "Добавить ещё ответ");
            ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Дата изготовления молока на полке (2)") != null);
            child(row(activity, "Дата изготовления молока на полке (2)"), EditText.class).performClick();
            ReplacementServer.idleUntil(() -> dialog(activity) != null);
            DatePickerDialog date = (DatePickerDialog) dialog(activity).getDialog();
            date.updateDate(2026, Calendar.DECEMBER, 10);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ReplacementServer.idleUntil(() -> dialog(activity) == null);

            ReplacementServer.clickText(row(activity, "Время открытия магазина"), "Добавить ещё ответ");
            ReplacementServer.idleUntil(() -> ReplacementServer.findText(activity.getWindow().getDecorView(), "Время открытия магазина (2)") != null);
            child(row(activity, "Время открытия магазина (2)"), EditText.class).performClick();
            ReplacementServer.idleUntil(() -> dialog(activity) != null);
            TimePickerDialog time = (TimePickerDialog) dialog(activity).getDialog();
            time.updateTime(9, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ReplacementServer.idleUntil(() -> dialog(activity) == null && ReplacementServer.screenText(activity).contains("09:30"));

            // Each second answer is stored as the first child question of its question.
            Long day = question("m1-q5").getChildQuestions().get(0).getDateAnswerTimestamp();
            Long hour = question("m1-q6").getChildQuestions().get(0).getDateAnswerTimestamp();
            assertTrue(day != null && hour != null);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(day);
            assertEquals(10, c.get(Calendar.DAY_OF_MONTH));
            c.setTimeInMillis(hour);
            assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it running.
            ReplacementServer.stop(multiAnswer);
        }
    }
}
