/*
 * Saves a checkbox change as the boolean answer of the current question.
 * DataManager.updateQuestion runs off the main thread, and afterwards, on the main thread, the
 * adapter listener is told, the status view is shown only if the question counts as answered, and
 * the optional after callback runs. All properties are mutable so one listener instance can be
 * pointed at a new question when its row is reused.
 */
package ru.brilalin.audit.adapters.viewholders.question.listeners

import android.view.View
import android.widget.CompoundButton

import ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.mission.Question

import rx.Single

/**
 * Листенер чекбоксов вопросов
 *
 * @property question вопрос
 * @property statusView индикатор ответа
 * @property listener листенер
 * @property after лямбда
 */
class ActionTaskCheckboxCheckedChangeListener(var question: Question? = null,
                                              var statusView: View? = null,
                                              var listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener? = null,
                                              var after: (() -> Unit)? = null) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // With no question set, a checkbox change does nothing at all.
        question?.let {
            Single.fromCallable {
                question?.setBooleanAnswer(isChecked)
                DataManager.updateQuestion(question)
                // A null question at this point yields false, so the status view is hidden.
                return@fromCallable question?.isAnswered ?: false
            }
                    .schedulersIoToMain()
                    .subscribe({
                        listener?.onQuestionUpdated(question)
                        statusView?.makeVisibleOrGone(it)
                        after?.invoke()
                    }, {})
        }
    }

}
