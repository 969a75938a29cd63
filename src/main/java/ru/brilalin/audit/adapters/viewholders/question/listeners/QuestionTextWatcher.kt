/*
 * Saves a free-text answer after each edit of a question's text field and reports back on the main
 * thread. afterTextChanged writes the text into the question at once and stores it through
 * DataManager off the main thread. It then passes whether the question is answered to the adapter
 * listener, the status view and the after callback. Both the write and the save lock on the
 * watcher itself, so a new edit's write cannot interleave with an earlier edit's save on the I/O
 * thread.
 */
package ru.brilalin.audit.adapters.viewholders.question.listeners

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import rx.Single

import ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.mission.Question

class QuestionTextWatcher(var question: Question? = null,
                          var statusView: View? = null,
                          var listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener? = null,
                          var after: (() -> Unit)? = null) : TextWatcher {
    override fun afterTextChanged(editable: Editable) {
        val q = question
        if (q != null) {
            // The question and text are taken here, so a rebound row or a later edit cannot
            // change what this save writes.
            val text = editable.toString()
            // Set on the calling thread, so the model holds the latest text before the save runs;
            // every keystroke starts its own save.
            synchronized(this) { q.setTextAnswer(text) }
            Single.fromCallable {
                // Locks on the outer watcher, not the lambda, so it matches the lock around the
                // write above; isAnswered is read under the same lock as the save.
                synchronized(this@QuestionTextWatcher) {
                    DataManager.updateQuestion(q)
                    q.isAnswered
                }
            }
                .schedulersIoToMain()
                .subscribe({
                    // Uses the captured q rather than the property, so the callback names the
                    // question that was saved; a failed save goes to the empty handler and skips
                    // all three calls.
                    listener?.onQuestionUpdated(q)
                    statusView?.makeVisibleOrGone(it)
                    after?.invoke()
                }, { })
        }
    }

    /**
     * Only afterTextChanged acts; the other two TextWatcher callbacks are required by the
     * interface and left empty.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
