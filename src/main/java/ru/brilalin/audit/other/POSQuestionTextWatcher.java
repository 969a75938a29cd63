package ru.brilalin.audit.other;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.mission.POSQuestion;

/**
 * Stores what is typed into a POS question's number or text answer field as the question's text
 * answer, persists the question and tells the listener.
 */
public class POSQuestionTextWatcher implements TextWatcher {

    private POSQuestion question;
    private POSQuestionTextWatcherListener listener = null;

    public POSQuestionTextWatcher(POSQuestion question, POSQuestionTextWatcherListener listener) {
        this.question = question;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every edit stores the whole text (an empty field stores an empty answer, which counts as
     * unanswered). Text equal to the stored answer changes nothing, so the answer's time and place
     * stamps are kept.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (question == null) {
            return;
        }

        String text = s.toString();
        if (TextUtils.equals(text, question.getTextAnswer())) {
            return;
        }

        question.setTextAnswer(text);
        DataManager.INSTANCE.updatePOSQuestion(question);

        if (listener != null) {
            listener.onQuestionTextAnswerChanged(question);
        }
    }

    public interface POSQuestionTextWatcherListener {

        void onQuestionTextAnswerChanged(POSQuestion question);
    }
}
