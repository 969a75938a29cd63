/*
 * Holds the views of one question row and connects its inputs to a question and an adapter
 * listener. The constructor finds every view, turns off swiping and installs the comment focus
 * handler. resetInputLayout hides every input and detaches its listeners. The fill methods then
 * reattach the holder's own watcher and listener objects, pointed at the new question. Each answer
 * change, and each fill of an answer input, reruns onAnswerChanged. That method computes in a
 * Single whether a comment is required, then shows or hides the comment block to match.
 */
package ru.brilalin.audit.adapters.viewholders.question

import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import cn.jzvd.JZVideoPlayerStandard

import com.daimajia.swipe.SwipeLayout

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.CommentAdapter
import ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter
import ru.brilalin.audit.adapters.viewholders.question.listeners.ActionTaskCheckboxCheckedChangeListener
import ru.brilalin.audit.adapters.viewholders.question.listeners.CommentTextWatcher
import ru.brilalin.audit.adapters.viewholders.question.listeners.QuestionRadioGroupCheckedChangeListener
import ru.brilalin.audit.adapters.viewholders.question.listeners.QuestionTextWatcher
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.helpers.PrefsHelper
import ru.brilalin.audit.models.mission.Question

import rx.Single
import rx.Subscription

class QuestionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    /** The comment check of the question bound last; a rebind cancels it. */
    private var commentCheckSubscription: Subscription? = null

    /**
     * Groups the views of one kind of attachment; one instance serves photos and one serves audio.
     * Every field starts null, and resetInputLayout touches only attachmentLayout, and only when
     * it is set.
     */
    class AttachmentContainer {
        var attachmentsContainer: ViewGroup? = null
        var btnAddAttachment: ImageView? = null
        var attachmentLayout: ViewGroup? = null
        var attachmentRequiredInputIndicator: View? = null
    }

    lateinit var typeImageView: ImageView
    lateinit var statusImageView: ImageView
    lateinit var acceptedStatusImageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var accessoryImageView: ImageView
    lateinit var actionCompletedCheckbox: CheckBox
    lateinit var inputLayoutView: View
    lateinit var radioGroup: RadioGroup
    lateinit var yesRadioButton: RadioButton
    lateinit var noRadioButton: RadioButton
    lateinit var answerInputEditText: EditText
    lateinit var answerSpinner: Spinner
    lateinit var requiredInputIndicator: View
    var btnDuplicateContainer: View? = null
    var btnDuplicate: View? = null
    var commentContainer: View? = null
    lateinit var comment: AutoCompleteTextView
    lateinit var radioContainer: RadioGroup
    lateinit var checkboxContainer: LinearLayout
    lateinit var commentRequired: View
    lateinit var swipeLayout: SwipeLayout
    lateinit var videoPlayerStandard: JZVideoPlayerStandard
    lateinit var rootView: View
    var photoAttachmentContainer: AttachmentContainer = AttachmentContainer()
    var audioAttachmentContainer: AttachmentContainer = AttachmentContainer()
    /**
     * One instance of each watcher and listener lives as long as the holder. The fill methods
     * change their question, listener and status view rather than creating new objects, so the
     * same instance can be removed and added again without duplicates.
     */
    private val commentTextWatcher = CommentTextWatcher()
    private val questionTextWatcher = QuestionTextWatcher()
    private val questionRadioGroupCheckedChangeListener = QuestionRadioGroupCheckedChangeListener()
    private val actionTaskCheckboxCheckedChangeListener = ActionTaskCheckboxCheckedChangeListener()

    init {
        this.rootView = rootView
        // Keeps the RecyclerView from placing this holder in its recycled pool, so its listeners
        // and pending comment check stay tied to this row.
        setIsRecyclable(false)

        typeImageView = rootView.findViewById(ru.brilalin.R.id.image_view)
        statusImageView = rootView.findViewById(R.id.status_image_view)
        acceptedStatusImageView = rootView.findViewById(R.id.accepted_status_image_view)
        titleTextView = rootView.findViewById(ru.brilalin.R.id.title_text)
        accessoryImageView = rootView.findViewById(R.id.accessory_image_view)
        actionCompletedCheckbox = rootView.findViewById(R.id.checkbox_action_task)
        inputLayoutView = rootView.findViewById(R.id.task_inputs_layout)
        radioGroup = rootView.findViewById(R.id.radio_group)
        yesRadioButton = rootView.findViewById(R.id.radio_yes)
        noRadioButton = rootView.findViewById(R.id.radio_no)
        answerInputEditText = rootView.findViewById(R.id.edit_text_answer)
        answerSpinner = rootView.findViewById(R.id.question_spinner)
        requiredInputIndicator = rootView.findViewById(R.id.required_input_indicator)

        commentContainer = rootView.findViewById(R.id.list_item_task_container_comment)
        comment = rootView.findViewById(R.id.edit_text_comment)
        radioContainer  = rootView.findViewById(R.id.list_item_task_container_radio_group)
        checkboxContainer =rootView.findViewById(R.id.list_item_task_container_checkbox)
        commentRequired = rootView.findViewById(R.id.list_item_task_comment_input_layout_container_required)

        swipeLayout = rootView.findViewById(R.id.swipe_layout)
        // Swiping starts disabled, so the SwipeLayout acts as a plain container unless other code
        // turns swiping on.
        swipeLayout.isSwipeEnabled = false
        videoPlayerStandard = rootView.findViewById(R.id.list_item_task_video_player)

        init(rootView)
    }

    private fun init(itemView: View) {
        try {
            // When the comment field loses focus, its text goes to PrefsHelper.updateCommentHints.
            // When it gains focus, the hints are read back through getCommentHints into a new
            // CommentAdapter and the dropdown opens at once. A new adapter is built on every
            // focus, so the dropdown shows hints saved by any row.
            comment.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        PrefsHelper.updateCommentHints(comment.text.toString())
                    } else {
                        val commentAdapter = CommentAdapter(
                            itemView.context,
                            R.layout.spinner_dropdown_item,
                            R.id.list_item,
                            PrefsHelper.getCommentHints()
                        )
                        comment.setAdapter(commentAdapter)
                        comment.showDropDown()
                    }
                }
            }
        } catch (e: Throwable) {

        }

        // Attached here before any question is set; fillCommentText later gives the watcher its
        // question and listener.
        comment.addTextChangedListener(commentTextWatcher)
        rootView.requestFocus()
    }

    fun fillCommentText(question: Question, listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener) {
        commentTextWatcher.statusView = statusImageView
        commentTextWatcher.question = question
        commentTextWatcher.listener = listener
        // Removing before adding keeps exactly one copy of the watcher on the field. TextView
        // keeps a list of watchers, so a second add would make every edit report twice.
        comment.removeTextChangedListener(commentTextWatcher)
        comment.addTextChangedListener(commentTextWatcher)
    }

    fun fillQuestionText(question: Question, listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener) {
        questionTextWatcher.statusView = statusImageView
        questionTextWatcher.question = question
        questionTextWatcher.listener = listener
        // Sets after so each edit of the answer text also recalculates whether a comment is
        // required.
        questionTextWatcher.after = { onAnswerChanged(question, listener) }
        answerInputEditText.removeTextChangedListener(questionTextWatcher)
        answerInputEditText.addTextChangedListener(questionTextWatcher)
        // Runs once right away so the comment block matches the answer already stored when the row
        // is bound.
        onAnswerChanged(question, listener)
    }

    fun fillQuestionRadioGroupCheckedChangeListener(
        question: Question,
        listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener
    ) {
        questionRadioGroupCheckedChangeListener.statusView = statusImageView
        questionRadioGroupCheckedChangeListener.question = question
        questionRadioGroupCheckedChangeListener.listener = listener
        questionRadioGroupCheckedChangeListener.after = { onAnswerChanged(question, listener) }
        // Replacing the radio group listener needs no remove step, because a RadioGroup holds only
        // one checked-change listener.
        radioGroup.setOnCheckedChangeListener(questionRadioGroupCheckedChangeListener)
        onAnswerChanged(question, listener)
    }

    fun fillActionTaskCheckboxCheckedChangeListener(
        question: Question,
        listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener
    ) {
        actionTaskCheckboxCheckedChangeListener.statusView = statusImageView
        actionTaskCheckboxCheckedChangeListener.question = question
        actionTaskCheckboxCheckedChangeListener.listener = listener
        actionTaskCheckboxCheckedChangeListener.after = { onAnswerChanged(question, listener) }
        actionCompletedCheckbox.setOnCheckedChangeListener(actionTaskCheckboxCheckedChangeListener)
        onAnswerChanged(question, listener)
    }

    fun setComment(comment: String?) {
        // The watcher is detached while the text is set in code, so loading a stored comment is
        // not reported to the listener as a user edit.
        this.comment.removeTextChangedListener(commentTextWatcher)
        this.comment.setText(comment)
        this.comment.addTextChangedListener(commentTextWatcher)
    }

    fun setAnswerText(answerText: String) {
        // Same pattern as setComment: filling the answer in code does not fire
        // questionTextWatcher.
        answerInputEditText.removeTextChangedListener(questionTextWatcher)
        answerInputEditText.setText(answerText)
        answerInputEditText.addTextChangedListener(questionTextWatcher)
    }

    /**
     * Returns the answer field to its default state: hidden, with no click or focus handler,
     * focusable and clickable, and with no tag, text or hint. The watcher is removed before
     * setText(null), so clearing is not reported, and it stays off until fillQuestionText adds it
     * back.
     */
    private fun clearAnswerInputEditText() {
        this.answerInputEditText.visibility = View.GONE
        this.answerInputEditText.setOnClickListener(null)
        this.answerInputEditText.onFocusChangeListener = null
        this.answerInputEditText.isFocusable = true
        this.answerInputEditText.isFocusableInTouchMode = true
        this.answerInputEditText.isClickable = true
        this.answerInputEditText.tag = null
        this.answerInputEditText.removeTextChangedListener(questionTextWatcher)
        this.answerInputEditText.setText(null)
        this.answerInputEditText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        this.answerInputEditText.hint = null
    }
    fun resetInputLayout() {
        // The pending comment check is cancelled first. Otherwise a result for the previous
        // question could arrive after the reset and show the comment block again.
        commentCheckSubscription?.unsubscribe()
        inputLayoutView.visibility = View.GONE
        clearRadioGroup()
        clearAnswerSpinner()
        clearRadioContainer()
        clearCheckboxContainer()
        clearActionCompletedCheckbox()
        clearAnswerInputEditText()

        if (photoAttachmentContainer.attachmentLayout != null) {
            photoAttachmentContainer.attachmentLayout!!.visibility = View.GONE
        }
        if (audioAttachmentContainer.attachmentLayout != null) {
            audioAttachmentContainer.attachmentLayout!!.visibility = View.GONE
        }
        // When btnDuplicateContainer is set, btnDuplicate must be set too; otherwise the !! below
        // throws.
        if (btnDuplicateContainer != null) {
            btnDuplicateContainer!!.visibility = View.GONE
            btnDuplicate!!.tag = null
            btnDuplicate!!.setOnClickListener(null)
        }
        if (commentContainer != null) {
            commentContainer!!.visibility = View.GONE
            commentRequired.visibility = View.GONE
            // setComment detaches the comment watcher while it clears the text, so the previous
            // question does not receive an empty comment.
            setComment(null)
        }
    }

    private fun clearActionCompletedCheckbox() {
        actionCompletedCheckbox.visibility = View.GONE
        // The listener is removed before isChecked is set to false. Otherwise unchecking would
        // fire the action-task listener for the previous question.
        actionCompletedCheckbox.setOnCheckedChangeListener(null)
        actionCompletedCheckbox.isChecked = false
        actionCompletedCheckbox.tag = null
        actionCompletedCheckbox.setTag(R.id.tag_view, null)
    }

    private fun clearCheckboxContainer() {
        checkboxContainer.visibility = View.GONE
        checkboxContainer.tag = null
        checkboxContainer.setTag(R.id.tag_view, null)
        // Removes the child views, so the checkbox options built for one question do not stay in
        // the row when the next question is bound.
        checkboxContainer.removeAllViews()
    }

    private fun clearRadioContainer() {
        radioContainer.visibility = View.GONE
        radioContainer.tag = null
        radioContainer.setTag(R.id.tag_view, null)
        radioContainer.removeAllViews()
    }

    private fun clearAnswerSpinner() {
        answerSpinner.visibility = View.GONE
        answerSpinner.tag = null
        answerSpinner.setTag(R.id.tag_view, null)
        answerSpinner.adapter = null
    }

    private fun clearRadioGroup() {
        radioGroup.visibility = View.GONE
        // The listener is removed before clearCheck for the same reason as the action checkbox:
        // clearing must not look like the user picking an answer.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.tag = null
        radioGroup.setTag(R.id.tag_view, null)
        radioGroup.clearCheck()
    }

    private fun onAnswerChanged(
        question: Question,
        listener: RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener)
    {
        // Only the latest check may update the views; cancelling the previous subscription drops a
        // result that would come back out of order.
        commentCheckSubscription?.unsubscribe()
        // question.isCommentRequired() runs inside the Single's callable, on the schedulers that
        // schedulersIoToMain applies, and the views are changed only in the success callback.
        commentCheckSubscription = Single.fromCallable { return@fromCallable question.isCommentRequired() }
            .schedulersIoToMain()
            .subscribe({ isCommentRequired ->
                if (isCommentRequired != null) {
                    // A non-null result shows the comment block and points the comment watcher at
                    // this question.
                    commentContainer?.let { it.makeVisible() }
                    fillCommentText(question, listener)
                    // The required marker needs both conditions. For example, isCommentRequired
                    // true with isBlockPrimary false shows the comment field with no marker, and
                    // false with either value hides the marker.
                    commentRequired.makeVisibleOrGone(isCommentRequired && question.isBlockPrimary)
                } else {
                    // A null result clears the comment text, with the watcher detached, and hides
                    // the block. The empty error handler drops any exception and leaves the
                    // comment views as they were.
                    setComment("")
                    commentContainer?.let { it.makeGone() }
                }
            }, {})
    }
}
