/*
 * Saves a yes/no answer when a radio button in a question row is checked, then reports back on the
 * main thread. The answer is written and the question is stored through DataManager off the main
 * thread. The result, whether the question now counts as answered, then goes to the adapter
 * listener, the status view and the after callback, in that order.
 */
package ru.brilalin.audit.adapters.viewholders.question.listeners

import android.view.View
import android.widget.RadioGroup

import rx.Single

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.mission.Question

class QuestionRadioGroupCheckedChangeListener(var question: Question? = null,
                                              var statusView: View? = null,
                                              var listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener? = null,
                                              var after: (() -> Unit)? = null) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(radioGroup: RadioGroup?, checkedId: Int) {
        // All four properties are mutable, so a recycled row can point this listener at another
        // question; with no question set, a check change does nothing.
        if (question != null) {
            Single.fromCallable {
                // Only the two known ids write and save an answer; any other id, such as -1 from a
                // cleared group, skips the save but still reads isAnswered.
                when (checkedId) {
                    R.id.radio_no -> {
                        question?.setBooleanAnswer(false)
                        DataManager.updateQuestion(question)
                    }
                    R.id.radio_yes -> {
                        question?.setBooleanAnswer(true)
                        DataManager.updateQuestion(question)
                    }
                }
                // This Boolean is the Single's value; a question that became null in the meantime
                // yields false.
                question?.isAnswered ?: false
            }
                .schedulersIoToMain()
                .subscribe({
                    // Runs on the main thread after the save; an error from the callable goes to
                    // the empty handler, so none of these three calls happen when the save fails.
                    listener?.onQuestionUpdated(question)
                    statusView?.makeVisibleOrGone(it)
                    after?.invoke()
                }, { })
        }
    }
}
