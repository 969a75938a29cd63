/*
 * Plays back the recorded audio attachment passed in the launching intent, shows its length and
 * current position, and, outside report mode, lets the user delete it. The MediaPlayer is created
 * and prepared synchronously on its first access in onCreate, and isPrepared gates playback,
 * duration reads and stopping. The play/pause button and the seek bar drive start, pause and seek,
 * while a Handler runnable polls the player position to move the seek bar, whose progress callback
 * rewrites the time text. A confirmed delete updates the model, removes the file and can reopen
 * the recorder.
 */
package ru.brilalin.audit.components

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.view.View
import android.view.ViewTreeObserver
import android.widget.SeekBar

import java.io.IOException
import java.util.Date

import kotlin.reflect.KProperty

import kotlinx.android.synthetic.main.activity_audio_recording.*

import org.greenrobot.eventbus.EventBus

import ru.brilalin.audit.R
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.BundleExtractorDelegate
import ru.brilalin.audit.extensions.EMPTY
import ru.brilalin.audit.helpers.FileHelper
import ru.brilalin.audit.models.helpers.AudioRecorderHelper
import ru.brilalin.audit.models.mission.AttachmentFile
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment

class AudioPlayerActivity : BaseActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    // region VALUES

    private val mediaPlayer: MediaPlayer by lazy {
        // prepare() blocks until the file is read; on IOException the unprepared player is still
        // returned, so callers check isPrepared before start, duration or stop.
        MediaPlayer().apply {
            try {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // audioFilePath reads the attachment extra lazily, so the first touch of
                // mediaPlayer is also the first read of the intent.
                setDataSource(audioFilePath)
                prepare()
                isPrepared = true
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * False while the file could not be read as audio: the player then neither plays nor stops.
     */
    private var isPrepared: Boolean = false
    /**
     * Playback length in milliseconds, or 0 when the file could not be prepared; it serves as the
     * seek bar maximum, so seek bar progress is a position in milliseconds.
     */
    private var mediaFileDurationMillis: Int = 0
    /**
     * Captured when a drag starts so that releasing the thumb resumes playback only if it was
     * running before.
     */
    private var wasPlayingWhenTouched: Boolean = false
    /**
     * True only after pauseMediaPlayer; both start and stop reset it.
     */
    private var isPaused: Boolean = false
    /**
     * Created during construction on the main thread, so the progress runnable runs there and can
     * touch views.
     */
    private val handler = Handler()

    // endregion

    // region EXTRAS

    private val attachmentFile: AttachmentFile by intentExtra<AttachmentFile>(KEY_AUDIO_ATTACHMENT_FILE)
    private val questionText: String by intentExtra(KEY_QUESTION_TEXT, String.EMPTY)
    private val isDisplayingReport: Boolean by intentExtra(KEY_IS_DISPLAYING_REPORT, false)
    /**
     * Lazy, so the attachment extra is only read when the path is first needed.
     */
    private val audioFilePath by lazy { attachmentFile.src }

    // endregion

    // region EVENT LISTENERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_recording)
        // maxLines can only be computed once the title has its laid-out height, for example 300 px
        // over a 60 px line height gives 5 lines; the listener removes itself so this runs once.
        activity_audio_recording_text_view_title.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                activity_audio_recording_text_view_title.maxLines = activity_audio_recording_text_view_title.height / activity_audio_recording_text_view_title.lineHeight
                activity_audio_recording_text_view_title.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
        activity_audio_recording_text_view_title.text = questionText
        sb_record_progress.visibility = View.VISIBLE
        iv_start_pause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_arrow))
        tv_start_pause.setText(R.string.play_record)
        iv_start_pause.setOnClickListener(ivStartPausePlayerClickListener)

        // Resetting the progress to 0 fires onProgressChanged, which shows 00:00, so the full
        // duration is written back afterwards; keep this order.
        mediaPlayer.setOnCompletionListener { mp ->
            stopMediaPlayer()
            sb_record_progress.progress = 0
            chronometer.setText(DateFormat.format("mm:ss", Date(mediaFileDurationMillis.toLong())))
        }

        sb_record_progress.setOnSeekBarChangeListener(seekBarChangeListener)
        mediaFileDurationMillis = if (isPrepared) mediaPlayer.duration else 0
        sb_record_progress.max = mediaFileDurationMillis
        // Milliseconds are formatted as minutes and seconds, for example 75000 gives 01:15.
        chronometer.setText(DateFormat.format("mm:ss", Date(mediaFileDurationMillis.toLong())))
        // Report mode hides the delete control and drops its click handler.
        if (isDisplayingReport) {
            ll_delete_record.visibility = View.INVISIBLE
            iv_delete_record.setOnClickListener(null)
        } else {
            ll_delete_record.visibility = View.VISIBLE
            iv_delete_record.setOnClickListener {
                // The user's answer comes back through onConfirmButtonClicked with this request
                // code.
                ConfirmDialogFragment.showConfirmDialog(
                        R.string.are_you_sure_you_want_to_delete_this_record, R.string.question_yes, R.string.question_no, DIALOG_REQUEST_CODE_DELETE_RECORD, this@AudioPlayerActivity, supportFragmentManager
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the seek bar polling stops here; playback itself goes on, and onResume restarts
        // polling if the player is still playing.
        handler.removeCallbacks(seekbarProgressUpdateRunnable)
    }

    override fun onResume() {
        super.onResume()
        if (mediaPlayer.isPlaying) handler.postDelayed(seekbarProgressUpdateRunnable, SEEKBAR_UPDATE_DELAY_IN_MILLIS.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop() is only called on a prepared player, while release() always frees the player.
        if (isPrepared) mediaPlayer.stop()
        mediaPlayer.release()
    }

    override fun onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
        // activities above it.
        startMainActivity()
        finish()
    }

    override fun onConfirmButtonClicked(requestCode: Int) {
        when(requestCode) {
            DIALOG_REQUEST_CODE_DELETE_RECORD -> {
                // The player is stopped first, then stopMediaPlayer resets the chronometer,
                // polling and button.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                    stopMediaPlayer()
                }
                // When a question exists for the recorder's target id the attachment is removed
                // through it; otherwise the sticky AttachmentFile event is dropped from EventBus.
                val question = DataManager.getQuestion(AudioRecorderHelper.getTargetEntityId())
                if (question != null) {
                    question.deleteAttachmentFile(attachmentFile, DataManager.persistentStorage)
                } else {
                    EventBus.getDefault().removeStickyEvent(AttachmentFile::class.java)
                }
                FileHelper.deleteFile(audioFilePath)

                // The recorder is opened again only when the launching intent asked for it.
                if (intent.getBooleanExtra(KEY_SHOULD_START_RECORDER_AFTER_FILE_DELETION, false))
                    startRecordingActivity()
                finish()
            }
            else -> return
        }
    }

    override fun onNeutralButtonClicked(requestCode: Int) {

    }

    override fun onCancelButtonClicked(requestCode: Int) {

    }

    // endregion

    // region PRIVATES

    private fun resetChronometer() {
        chronometer.stop()
        // Moves the chronometer base to now so a later start counts from zero.
        chronometer.base = SystemClock.elapsedRealtime()
    }

    private fun startMediaPlayer() {
        mediaPlayer.start()
        // The first poll runs one delay after start; the runnable then reposts itself.
        handler.postDelayed(seekbarProgressUpdateRunnable, SEEKBAR_UPDATE_DELAY_IN_MILLIS.toLong())

        iv_start_pause.setImageResource(R.drawable.ic_pause)
        tv_start_pause.setText(R.string.pause_recording)
        isPaused = false
    }

    private fun stopMediaPlayer() {
        // Only the UI and polling are reset here; callers stop the player themselves.
        resetChronometer()
        handler.removeCallbacks(seekbarProgressUpdateRunnable)

        iv_start_pause.setImageResource(R.drawable.ic_play_arrow)
        tv_start_pause.setText(R.string.play_record)
        isPaused = false
    }

    private fun pauseMediaPlayer() {
        mediaPlayer.pause()
        chronometer.stop()
        handler.removeCallbacks(seekbarProgressUpdateRunnable)

        iv_start_pause.setImageResource(R.drawable.ic_play_arrow)
        tv_start_pause.setText(R.string.play_record)
        isPaused = true
    }

    private fun startRecordingActivity() {
        startActivity(Intent(this@AudioPlayerActivity, AudioRecordingActivity::class.java))
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        })
    }

    // endregion

    // region LISTENERS AND COMPANION

    // region CLICK LISTENERS

    private val ivStartPausePlayerClickListener = View.OnClickListener {
        // An unprepared file only shows a message, so start, pause and seek are never reached
        // through this button.
        if (!isPrepared)
            showInfoMessage(R.string.audio_player_record_cannot_be_opened)
        else if (mediaPlayer.isPlaying)
            pauseMediaPlayer()
        else startMediaPlayer()
    }

    // endregion

    // region SEEKBAR LISTENERS

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Called both for user drags and for runnable updates, so the time text follows
            // either.
            chronometer.setText(DateFormat.format("mm:ss", Date(progress.toLong())))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // Polling stops during a drag so it cannot move the thumb away from the user's finger.
            handler.removeCallbacks(seekbarProgressUpdateRunnable)
            wasPlayingWhenTouched = mediaPlayer.isPlaying
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Progress is already in milliseconds, so it maps straight onto a player position; a
            // player that was not playing stays stopped at the new spot.
            mediaPlayer.seekTo(seekBar.progress)
            if (wasPlayingWhenTouched) startMediaPlayer()
        }
    }

    // endregion

    // region RUNNABLES

    private val seekbarProgressUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            val currentPosition: Int = mediaPlayer.currentPosition
            sb_record_progress.progress = currentPosition
            // Reposting itself forms a loop that only removeCallbacks ends.
            handler.postDelayed(this, SEEKBAR_UPDATE_DELAY_IN_MILLIS.toLong())
        }
    }

    // endregion

    companion object {
        const val KEY_AUDIO_ATTACHMENT_FILE = "KEY_AUDIO_ATTACHMENT_FILE"
        const val KEY_QUESTION_TEXT = "KEY_QUESTION_TEXT"
        const val KEY_IS_DISPLAYING_REPORT = "KEY_IS_DISPLAYING_REPORT"
        const val KEY_SHOULD_START_RECORDER_AFTER_FILE_DELETION = "KEY_SHOULD_START_RECORDER_AFTER_FILE_DELETION"

        const val DIALOG_REQUEST_CODE_DELETE_RECORD = 1

        /**
         * 100 ms gives roughly ten seek bar updates per second.
         */
        const val SEEKBAR_UPDATE_DELAY_IN_MILLIS = 100
    }

    // endregion
}

// Reads an intent extra of type T (by key, or by property name when no key is given),
// falling back to defaultValue when the extra is missing
private inline fun <reified T : Any> intentExtra(key: String? = null, defaultValue: T? = null) =
        BundleExtractorDelegate { thisRef: Activity, property: KProperty<*> ->
            val extraKey = key ?: property.name
            // The extra is looked up by key and replaced by defaultValue when missing; with no
            // default, a missing extra stays null and fails at the final cast.
            val value = thisRef.intent?.extras?.get(extraKey) ?: defaultValue
            // The reified type check rejects an extra of another class with a message naming the
            // key.
            if (value != null && value !is T) {
                throw ClassCastException("Property for $extraKey has different class type")
            }
            value as T
        }
