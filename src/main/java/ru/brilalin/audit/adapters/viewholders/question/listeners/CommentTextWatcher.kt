/*
 * Keeps a question's comment in step with an edit field. On each text change it writes the text to
 * the question and saves the question through DataManager in the background. Back on the main
 * thread it tells the adapter listener and shows the status view only when the question counts as
 * answered.
 */
package ru.brilalin.audit.adapters.viewholders.question.listeners

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.mission.Question

import rx.Single

/**
 * Класс реагирующий на изменение текста
 *
 * @property question вопрос
 * @property statusView индикатор ответа
 * @property listener листенер
 */
class CommentTextWatcher(var question: Question? = null,
                         var statusView: View? = null,
                         var listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener? = null) : TextWatcher {
    override fun afterTextChanged(editable: Editable) {
        // The question is read once, so the save and the callback work on the question bound when
        // the edit happened, even if the property is reassigned for a recycled row.
        val q = question
        val text = editable.toString()
        // Writing the comment and saving take the same lock, so a save never runs while a later
        // keystroke is changing the comment.
        synchronized(this) { q?.comment = text }
        Single.fromCallable {
            synchronized(this@CommentTextWatcher) {
                DataManager.updateQuestion(q)
                // Null question gives false, hiding the status view.
                q?.isAnswered ?: false
            }
        }
                .schedulersIoToMain()
                .subscribe({
                    listener?.onQuestionUpdated(q)
                    statusView?.makeVisibleOrGone(it)
                }, {})
    }

    /**
     * Only afterTextChanged does work; the two other TextWatcher callbacks are left empty.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
    }
}
