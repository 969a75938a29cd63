/*
 * Runs the audio recording screen: it shows a chronometer with start/pause, delete and stop
 * buttons, sends AudioRecordingEvent commands over EventBus and reacts to AudioRecordingStateEvent
 * results on the main thread. Recorder status, chronometer base, paused duration and display text
 * are kept in AudioRecorderHelper, so a recreated activity can rebuild its screen from them. The
 * EventBus subscription only lasts from onResume to onPause, so state events posted while the
 * screen is paused are not received here. A recording stopped for saving is attached to its target
 * question or posted sticky for a chat message, after which the player opens and this screen
 * finishes.
 */
package ru.brilalin.audit.components

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import ru.brilalin.audit.R
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.AndroidDeviceUtils
import ru.brilalin.audit.extensions.SnackbarUtils
import ru.brilalin.audit.extensions.EMPTY
import ru.brilalin.audit.models.AudioRecordingDeletedEvent
import ru.brilalin.audit.models.AudioRecordingEvent
import ru.brilalin.audit.models.AudioRecordingPauseFailedEvent
import ru.brilalin.audit.models.AudioRecordingPausedEvent
import ru.brilalin.audit.models.AudioRecordingStartFailedEvent
import ru.brilalin.audit.models.AudioRecordingStartedEvent
import ru.brilalin.audit.models.AudioRecordingStateEvent
import ru.brilalin.audit.models.AudioRecordingStoppedForDeletionEvent
import ru.brilalin.audit.models.AudioRecordingStoppedForFileSavingEvent
import ru.brilalin.audit.models.helpers.AudioRecorderHelper
import ru.brilalin.audit.models.helpers.FileAttachmentHelper
import ru.brilalin.audit.models.mission.AttachmentFile
import ru.brilalin.audit.views.DetectStateChronometer
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment
import java.util.concurrent.TimeUnit

/**
 * The annotation makes PermissionsDispatcher generate the WithPermissionCheck wrappers used in
 * onCreate and the two-argument onRequestPermissionsResult, which run the annotated click methods
 * only once microphone and storage access are granted.
 */
@RuntimePermissions
class AudioRecordingActivity : BaseActivity(), ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * Created on first use, and non-cancelable, so the user cannot dismiss it while a pause is in
     * flight; only a paused or pause-failed state event closes it.
     */
    private val progressDialogSave by lazy {
        val pd = ProgressDialog(this)
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        pd.setMessage(resources.getString(R.string.audio_recorder_preloader_text))
        pd.setCancelable(false)
        return@lazy pd
    }

    /**
     * Shown only when the service is already running and a resume command is posted; starting the
     * service fresh shows no dialog.
     */
    private val progressDialogRestore by lazy {
        val pd = ProgressDialog(this)
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        pd.setMessage(resources.getString(R.string.audio_recorder_resume_text))
        pd.setCancelable(false)
        return@lazy pd
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_recording)

        findViewById<ImageView>(R.id.iv_delete_record).setOnClickListener { onDeleteClickWithPermissionCheck() }
        findViewById<ImageView>(R.id.iv_start_pause).setOnClickListener { onStartPauseClickWithPermissionCheck() }
        findViewById<ImageView>(R.id.iv_stop_recording).setOnClickListener { onStopClickWithPermissionCheck() }

        // The activity can be recreated while recording continues, so the UI is restored from
        // helper state: recording resumes the chronometer from its saved base, paused shows the
        // static text saved at pause, and neither keeps the layout defaults.
        if (AudioRecorderHelper.isRecording()) {
            resumeChronometerAfterDestroy()
            findViewById<TextView>(R.id.tv_start_pause).setText(R.string.pause_recording)
            findViewById<ImageView>(R.id.iv_start_pause).setImageResource(R.drawable.ic_pause)
            findViewById<LinearLayout>(R.id.ll_delete_record).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.ll_stop_recording).visibility = View.INVISIBLE
        } else if (AudioRecorderHelper.isPaused()) {
            findViewById<DetectStateChronometer>(R.id.chronometer).text = AudioRecorderHelper.getChronometerText()
            findViewById<TextView>(R.id.tv_start_pause).setText(R.string.record)
            findViewById<ImageView>(R.id.iv_start_pause).setImageResource(R.drawable.ic_mic)
            findViewById<LinearLayout>(R.id.ll_delete_record).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_stop_recording).visibility = View.VISIBLE
        }

        // With no target id an empty id is looked up; a null question result leaves the title text
        // null.
        val questionId = AudioRecorderHelper.getTargetEntityId() ?: String.EMPTY

        // Lookup errors are swallowed by the empty lambda, leaving the title as laid out.
        DataManager.getQuestionByObservable(questionId).subscribe({
            findViewById<TextView>(R.id.activity_audio_recording_text_view_title).viewTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Limit the title to as many lines as fit into its laid-out height
                            findViewById<TextView>(R.id.activity_audio_recording_text_view_title).maxLines =
                                    findViewById<TextView>(R.id.activity_audio_recording_text_view_title).height /
                                            findViewById<TextView>(R.id.activity_audio_recording_text_view_title).lineHeight
                            // Removing the listener after the first layout computes maxLines once;
                            // for example a 300 px tall title with 48 px line height gets 6 lines
                            // through integer division.
                            findViewById<TextView>(R.id.activity_audio_recording_text_view_title).viewTreeObserver
                                    .removeGlobalOnLayoutListener(this)
                        }

                    })
            findViewById<TextView>(R.id.activity_audio_recording_text_view_title).text = it?.question
        }, {})
    }

    override fun onResume() {
        super.onResume()

        // The guard is needed because EventBus throws when the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        super.onPause()
    }

    @NeedsPermission(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onStartPauseClick() {
        if (AudioRecorderHelper.isRecording()) {
            // Pausing is ignored unless the chronometer runs and more than one whole second has
            // passed: with base 10 000 ms, at 11 500 ms toSeconds gives 1 and nothing happens,
            // while at 12 000 ms it gives 2 and the pause proceeds.
            if (findViewById<DetectStateChronometer>(R.id.chronometer).isRunning &&
                    TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() -
                            findViewById<DetectStateChronometer>(R.id.chronometer).base) > 1) {
                // The button stays unclickable until onMessageEvent re-enables it on any state
                // event.
                findViewById<ImageView>(R.id.iv_start_pause).isClickable = false
                progressDialogSave.show()
                EventBus.getDefault().post(AudioRecordingEvent(2))
            }
        } else {
            findViewById<ImageView>(R.id.iv_start_pause).isClickable = false

            // A running service gets command 1 and the restore dialog; otherwise the service is
            // started with no command posted here.
            if (AudioRecorderHelper.isServiceRunning()) {
                EventBus.getDefault().post(AudioRecordingEvent(1))
                progressDialogRestore.show()
            } else {
                startService(Intent(this, AudioRecordingService::class.java))
            }
        }
    }

    @NeedsPermission(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Nothing is deleted here; onConfirmButtonClicked posts the command once the dialog returns
     * this request code.
     */
    fun onDeleteClick() {
        ConfirmDialogFragment.showConfirmDialog(
                R.string.are_you_sure_you_want_to_delete_this_record,
                R.string.question_yes, R.string.question_no,
                DIALOG_REQUEST_CODE_DELETE_RECORD,
                this, supportFragmentManager)
    }

    @NeedsPermission(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onStopClick() {
        // Posts command 3 without a dialog or disabling the button; a StoppedForFileSaving event
        // later saves and opens the player.
        EventBus.getDefault().post(AudioRecordingEvent(3))
    }

    @OnPermissionDenied(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Shows the message only, with no action attached.
     */
    internal fun showDeniedForLocation() {
        SnackbarUtils.showSnackbar(this,
                getString(R.string.permission_never_ask_again_for_mic_and_storage))
    }

    @OnNeverAskAgain(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Adds a Settings action because the system will no longer show the permission prompt.
     */
    internal fun showNeverAskForLocation() {
        SnackbarUtils.showSnackbar(this,
                getString(R.string.permission_never_ask_again_for_mic_and_storage),
                getString(R.string.settings),
                { AndroidDeviceUtils.startApplicationDetailsSettingsActivity(this) })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions:
    Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the result to the generated dispatcher, which then runs the pending annotated
        // method or the denied/never-ask handler.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes activities above it;
     * recording is not stopped by leaving.
     */
    override fun onBackPressed() {
        startMainActivity()
        finish()
    }

    override fun onConfirmButtonClicked(requestCode: Int) {
        if (requestCode == DIALOG_REQUEST_CODE_DELETE_RECORD) {
            // The DeletedEvent sent in reply resets the display.
            EventBus.getDefault().post(AudioRecordingEvent(4))
        }
    }

    override fun onNeutralButtonClicked(requestCode: Int) {

    }

    override fun onCancelButtonClicked(requestCode: Int) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onMessageEvent(event: AudioRecordingStateEvent) {
        // Every state event, success or failure, re-enables the button disabled in
        // onStartPauseClick.
        findViewById<ImageView>(R.id.iv_start_pause).isClickable = true

        // A failed pause or start only closes its dialog: the screen keeps showing the state the
        // recorder is still in.
        when (event) {
            is AudioRecordingPauseFailedEvent -> progressDialogSave.dismiss()
            is AudioRecordingStartFailedEvent -> progressDialogRestore.dismiss()
            is AudioRecordingPausedEvent -> {
                progressDialogSave.dismiss()
                // Saves the elapsed time and text before the UI swap so a later start or a
                // recreated activity can continue from them.
                pauseChronometer()
                findViewById<TextView>(R.id.tv_start_pause).setText(R.string.record)
                findViewById<ImageView>(R.id.iv_start_pause).setImageResource(R.drawable.ic_mic)
                findViewById<LinearLayout>(R.id.ll_delete_record).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_stop_recording).visibility = View.VISIBLE
            }
            is AudioRecordingStartedEvent -> {
                progressDialogRestore.dismiss()
                // Rebases the chronometer from the saved pause duration so counting continues
                // rather than restarting.
                startChronometer()
                findViewById<TextView>(R.id.tv_start_pause).setText(R.string.pause_recording)
                findViewById<ImageView>(R.id.iv_start_pause).setImageResource(R.drawable.ic_pause)
                findViewById<LinearLayout>(R.id.ll_delete_record).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.ll_stop_recording).visibility = View.INVISIBLE
            }
            is AudioRecordingStoppedForFileSavingEvent -> {
                stopChronometer()

                // Without a path the chronometer is already reset but nothing is attached and the
                // screen stays open.
                val path = event.audioFilePath ?: return
                val attachmentFile = AttachmentFile(path, "audio/mp4")
                val entityType = AudioRecorderHelper.getTargetEntityType()
                val entityId = AudioRecorderHelper.getTargetEntityId()

                // A question gets the file added to its responses in persistent storage; a chat
                // attachment is posted sticky so a subscriber registering later still receives it;
                // other entity types attach nothing, yet the success message and player still
                // follow.
                if (entityType == FileAttachmentHelper.ENTITY_TYPE_QUESTION && entityId != null) {
                    DataManager.getQuestion(entityId)?.addResponseFile(attachmentFile, DataManager.persistentStorage)
                } else if (entityType == FileAttachmentHelper.ENTITY_TYPE_NEW_CHAT_MESSAGE_AUDIO_ATTACHMENT) {
                    EventBus.getDefault().postSticky(attachmentFile)
                }

                showInfoMessage(R.string.file_added_successfully)
                startPlayerActivity(attachmentFile)
                finish()
            }
            is AudioRecordingStoppedForDeletionEvent -> {
                stopChronometer()
            }
            is AudioRecordingDeletedEvent -> {
                // Only the display is reset here; stored chronometer values were already zeroed by
                // stopChronometer on the StoppedForDeletion event.
                findViewById<DetectStateChronometer>(R.id.chronometer).text = "00:00"
                findViewById<LinearLayout>(R.id.ll_delete_record).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.ll_stop_recording).visibility = View.INVISIBLE
            }
        }
    }

    private fun resumeChronometerAfterDestroy() {
        // The saved base is an elapsedRealtime value, which keeps counting across activity
        // recreation, so the chronometer shows the full time recorded so far.
        findViewById<DetectStateChronometer>(R.id.chronometer).base = AudioRecorderHelper.getChronometerPassedTime()
        findViewById<DetectStateChronometer>(R.id.chronometer).start()
    }

    private fun startChronometer() {
        // Example: paused after 5 000 ms and resumed at elapsedRealtime 100 000 gives base 95 000,
        // so the display continues from 00:05; the base is saved for
        // resumeChronometerAfterDestroy.
        findViewById<DetectStateChronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - AudioRecorderHelper.getChronometerPauseTime()
        AudioRecorderHelper.saveChronometerPassedTime(findViewById<DetectStateChronometer>(R.id.chronometer).base)
        findViewById<DetectStateChronometer>(R.id.chronometer).start()
    }

    private fun pauseChronometer() {
        // Stores the time recorded so far: base 95 000 and now 103 000 save 8 000 ms, which
        // startChronometer subtracts from the next base.
        AudioRecorderHelper.saveChronometerPausedTime(SystemClock.elapsedRealtime() -
                findViewById<DetectStateChronometer>(R.id.chronometer).base)
        AudioRecorderHelper.saveChronometerText(findViewById<DetectStateChronometer>(R.id.chronometer).text.toString())
        findViewById<DetectStateChronometer>(R.id.chronometer).stop()
    }

    private fun stopChronometer() {
        findViewById<DetectStateChronometer>(R.id.chronometer).stop()
        // A base of now makes the displayed elapsed time zero, and zeroing the helper values makes
        // the next recording start from 0.
        findViewById<DetectStateChronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
        AudioRecorderHelper.saveChronometerPassedTime(0)
        AudioRecorderHelper.saveChronometerPausedTime(0)
        AudioRecorderHelper.saveChronometerText("00:00")
    }

    /**
     * The player receives the file plus fixed flags; the question text falls back to an empty
     * string when the attachment has no question.
     */
    private fun startPlayerActivity(attachmentFile: AttachmentFile) {
        val audioPlayerActivityIntent = Intent(this,
                AudioPlayerActivity::class.java)
        audioPlayerActivityIntent
                .putExtra("KEY_AUDIO_ATTACHMENT_FILE", attachmentFile)
        audioPlayerActivityIntent
                .putExtra("KEY_SHOULD_START_RECORDER_AFTER_FILE_DELETION", true)
        audioPlayerActivityIntent
                .putExtra("KEY_IS_DISPLAYING_REPORT", false)
        audioPlayerActivityIntent
                .putExtra("KEY_QUESTION_TEXT", attachmentFile.question?.question
                        ?: "")
        startActivity(audioPlayerActivityIntent)
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    companion object {
        /**
         * Lets onConfirmButtonClicked tell the delete confirmation apart from other dialogs using
         * this listener.
         */
        private const val DIALOG_REQUEST_CODE_DELETE_RECORD = 1
    }
}
