/*
 * Computes answers for auto-calculated questions from the number of answered products in linked
 * goods-questionnaire tasks. The public entry point starts an AsyncTask. Its background step goes
 * through every question and questionnaire task and refreshes each task from persistent storage,
 * then the callback fires on the main thread. For each auto-calculated question, the product count
 * is turned into a reward through intervals and thresholds, and the result is stored as the
 * question's text answer.
 */
package ru.brilalin.audit.other;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.models.product.TaskProduct;

public class FormulaCalculatedQuestionHelper {

    /**
     * The call returns at once; the callback is the only signal that the calculation and the
     * storage refreshes have finished.
     */
    public static void calculateFormulaQuestionsIfNeeded(List<Task> tasks,
            FormulaCalculationCompletedCallback calculationCompletedCallback) {
        new CalculateFormulaQuestionsTask(calculationCompletedCallback).execute(tasks);
    }

    private static class CalculateFormulaQuestionsTask extends AsyncTask<List<Task>, Void, Void> {
        private FormulaCalculationCompletedCallback callback;

        public CalculateFormulaQuestionsTask(
                FormulaCalculationCompletedCallback calculationCompletedCallback) {
            this.callback = calculationCompletedCallback;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<Task>... lists) {
            // Only the first list passed to execute is processed.
            List<Task> tasks = lists[0];
            setFormulaCalculatedAnswersForQuestionsIfNeeded(tasks);

            // After calculation every task, not only the changed ones, is refreshed from
            // persistent storage.
            for (Task task : tasks) {
                DataManager.INSTANCE.getPersistentStorage().refreshTask(task);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the callback may touch the UI.
            super.onPostExecute(aVoid);
            if (callback != null) {
                callback.onFormulaCalculated();
            }
        }
    }

    // TODO: разобраться, жив ли этот класс, особенно формульный вопрос
    private static void setFormulaCalculatedAnswersForQuestionsIfNeeded(List<Task> tasks) {
        // Null input is skipped, and tasks of other types are ignored by the switch.
        if (tasks == null) {
            return;
        }

        for (Task task : tasks) {
            switch (task.getType()) {
                case Task.TYPE_QUESTION: {
                    Question question = task.getQuestion();
                    if (question != null && question.getAutoCalculation()) {
                        setCalculatedAnswer(question, tasks);
                    }
                    break;
                }
                case Task.TYPE_QUESTIONNAIRE: {
                    List<Question> questions = task.getQuestions();
                    if (questions != null) {
                        for (Question question : questions) {
                            if (question.getAutoCalculation()) {
                                setCalculatedAnswer(question, tasks);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private static void setCalculatedAnswer(@NonNull Question question,
            @NonNull List<Task> tasks) {
        final List<String> taskUUIDs = question.getTaskUUIDs();
        final List<Question.FormulaInterval> formulaIntervals = question.getFormulaIntervals();
        final List<Question.FormulaThreshold> formulaThresholds = question.getFormulaThresholds();

        // A question missing any of its task UUIDs, intervals or thresholds is left unchanged.
        if (taskUUIDs == null || formulaIntervals == null || formulaThresholds == null) {
            return;
        }

        int counter = 0;
        // находим все задания, результаты которых мы должны использовать в формуле
        for (String taskUuid : taskUUIDs) {
            for (Task task : tasks) {
                if (task.getUuid() == null) {
                    continue;
                }
                if (task.getUuid().equals(taskUuid) && task.getType() == Task.TYPE_GOODS_QUESTIONNAIRE) {
                    // The task is refreshed before its answered products are read, so the count
                    // uses stored data.
                    DataManager.INSTANCE.getPersistentStorage().refreshTask(task);
                    // увеличиваем counter на число ШК в задании
                    final List<TaskProduct> taskProducts = task.getAnsweredProducts();
                    counter += taskProducts != null ? taskProducts.size() : 0;
                }
            }
        }

        // The raw product count is saved on the question before any reward is computed.
        question.setFormulaCounter(counter);

        sortIntervals(formulaIntervals);
        sortThresholds(formulaThresholds);
        // The counting origin is the lowest min among intervals with a nonzero reward, or
        // Integer.MAX_VALUE if there is none, which later makes every adjusted counter
        // non-positive.
        int firstIntervalStart = findFirstIntervalStart(formulaIntervals);

        // рассчитываем сумму по формуле
        double totalReward = 0;

        for (Question.FormulaInterval interval : formulaIntervals) {

            // An interval applies when min <= counter and counter is at or below max, or when the
            // interval is marked as infinite.
            if (counter < interval.getMin() ||
                !(counter <= interval.getMax() || interval.isInfinity())) {
                continue;
            }
            int oldCounter = counter;
            // The counter is measured from the first rewarded interval's start, not from this
            // interval's min, and the count is inclusive. With counter 7 and origin 1, the
            // adjusted value is 7.
            counter -= firstIntervalStart;
            counter++;
            // увеличиваем сумму ответа на сумму интервала
            if (counter > 0) {
                // Units are rounded up. With step 3 and adjusted value 7, ceil(7/3) gives 3, and a
                // reward of 100 adds 300.
                double p = counter / (double) interval.getStep();
                double r = Math.ceil(p);
                double intervalReward = (int) r;
                double reward = intervalReward * interval.getReward();
                totalReward += reward;
            }
            // The raw counter is restored so that later intervals and the threshold loop see the
            // original count.
            counter = oldCounter;
        }

        // если в формуле есть пороги, то прибавляем соответствующие порогам суммы
        for (Question.FormulaThreshold threshold : formulaThresholds) {
            // Every threshold whose value is at or below the count adds its reward. With count 7,
            // thresholds at 5 and 10 add only the first.
            if (counter >= threshold.getValue()) {
                totalReward += threshold.getReward();
            }
        }

        // The total is truncated to an int before being stored as text, so 299.9 becomes "299".
        question.setTextAnswer(String.valueOf((int) totalReward));
        DataManager.INSTANCE.updateQuestion(question);
    }

    private static void sortIntervals(List<Question.FormulaInterval> intervals) {
        Collections.sort(intervals, (o1, o2) -> o1.getMin() - o2.getMin());
    }

    private static void sortThresholds(List<Question.FormulaThreshold> thresholds) {
        Collections.sort(thresholds, (o1, o2) -> o1.getValue() - o2.getValue());
    }

    /**
     * Only intervals with a nonzero reward can set the origin. For mins 0 with reward 0 and 3 with
     * reward 50, the origin is 3.
     */
    private static int findFirstIntervalStart(List<Question.FormulaInterval> intervals) {
        int firstIntervalStart = Integer.MAX_VALUE;
        for (Question.FormulaInterval interval : intervals) {
            if (interval.getMin() < firstIntervalStart && interval.getReward() != 0) {
                firstIntervalStart = interval.getMin();
            }
        }
        return firstIntervalStart;
    }

    public interface FormulaCalculationCompletedCallback {

        void onFormulaCalculated();
    }
}
