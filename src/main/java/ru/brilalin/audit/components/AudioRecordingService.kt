package ru.brilalin.audit.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.brilalin.audit.R
import ru.brilalin.audit.helpers.FileHelper
import ru.brilalin.audit.models.AudioRecordingDeletedEvent
import ru.brilalin.audit.models.AudioRecordingEvent
import ru.brilalin.audit.models.AudioRecordingPauseFailedEvent
import ru.brilalin.audit.models.AudioRecordingPausedEvent
import ru.brilalin.audit.models.AudioRecordingStartFailedEvent
import ru.brilalin.audit.models.AudioRecordingStartedEvent
import ru.brilalin.audit.models.AudioRecordingStoppedForDeletionEvent
import ru.brilalin.audit.models.AudioRecordingStoppedForFileSavingEvent
import ru.brilalin.audit.models.helpers.AudioRecorderHelper
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records one audio attachment (AAC in an mp4 file) for AudioRecordingActivity. Starting the
 * service starts the recording; after that it is driven by AudioRecordingEvent on EventBus and
 * answers with the AudioRecordingStateEvent subclasses. Its state is mirrored into
 * AudioRecorderHelper, so a recreated activity shows the right buttons. The service stops itself
 * once the file is saved or deleted. Stopped from outside while a recording is unfinished (the
 * mission was cancelled or finished), it drops the file and all the stored recording state.
 */
class AudioRecordingService : Service() {

    private var mediaRecorder: MediaRecorder? = null
    private var audioFilePath: String? = null
    private var isPaused = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        // A new service has no recorder yet, whatever flags a killed one left behind.
        AudioRecorderHelper.setIsRecording(false)
        AudioRecorderHelper.setIsPaused(false)
        AudioRecorderHelper.setIsServiceRunning(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The activity starts the service only to begin recording; a running recording is not
        // restarted.
        if (mediaRecorder == null) {
            startRecording()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        stopForeground(true)

        if (mediaRecorder != null) {
            val path = audioFilePath
            releaseRecorder()
            FileHelper.deleteFile(path)
            AudioRecorderHelper.reset()
            // An open recording screen goes back to its idle state.
            EventBus.getDefault().post(AudioRecordingStoppedForDeletionEvent())
            EventBus.getDefault().post(AudioRecordingDeletedEvent())
        } else {
            AudioRecorderHelper.setIsServiceRunning(false)
        }

        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AudioRecordingEvent) {
        when (event.eventType) {
            AudioRecordingEvent.EVENT_START_RECORDING -> startRecording()
            AudioRecordingEvent.EVENT_PAUSE_RECORDING -> pauseRecording()
            AudioRecordingEvent.EVENT_STOP_RECORDING -> stopRecordingForFileSaving()
            AudioRecordingEvent.EVENT_DELETE_FILE -> deleteRecording()
            AudioRecordingEvent.EVENT_SHOW_NOTIFICATION -> showNotification()
            AudioRecordingEvent.EVENT_DESTROY -> stopSelf()
        }
    }

    /**
     * Starts a new file, or resumes the paused one.
     */
    private fun startRecording() {
        val recorder = mediaRecorder

        if (recorder == null) {
            val file = try {
                createAudioFile()
            } catch (e: IOException) {
                e.printStackTrace()
                EventBus.getDefault().post(AudioRecordingStartFailedEvent())
                return
            }
            val newRecorder = MediaRecorder()
            try {
                newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                newRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE)
                newRecorder.setAudioEncodingBitRate(AUDIO_ENCODING_BIT_RATE)
                newRecorder.setOutputFile(file.absolutePath)
                newRecorder.prepare()
                newRecorder.start()
            } catch (e: Exception) {
                // No microphone, or the microphone is busy.
                e.printStackTrace()
                newRecorder.release()
                file.delete()
                EventBus.getDefault().post(AudioRecordingStartFailedEvent())
                return
            }
            mediaRecorder = newRecorder
            audioFilePath = file.absolutePath
        } else if (isPaused) {
            try {
                recorder.resume()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                EventBus.getDefault().post(AudioRecordingStartFailedEvent())
                return
            }
        }

        isPaused = false
        AudioRecorderHelper.setIsPaused(false)
        AudioRecorderHelper.setIsRecording(true)
        EventBus.getDefault().post(AudioRecordingStartedEvent())
    }

    /**
     * MediaRecorder can pause only from API 24; below that the pause fails and recording goes on.
     */
    private fun pauseRecording() {
        val recorder = mediaRecorder
        if (recorder == null || isPaused || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            EventBus.getDefault().post(AudioRecordingPauseFailedEvent())
            return
        }

        try {
            recorder.pause()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            EventBus.getDefault().post(AudioRecordingPauseFailedEvent())
            return
        }

        isPaused = true
        AudioRecorderHelper.setIsRecording(false)
        AudioRecorderHelper.setIsPaused(true)
        EventBus.getDefault().post(AudioRecordingPausedEvent())
    }

    /**
     * The target entity stays stored: the activity reads it from AudioRecorderHelper when it gets
     * the event, and the player screen after it.
     */
    private fun stopRecordingForFileSaving() {
        val path = releaseRecorder()
        EventBus.getDefault().post(AudioRecordingStoppedForFileSavingEvent(path))
        stopSelf()
    }

    private fun deleteRecording() {
        val path = audioFilePath
        releaseRecorder()
        EventBus.getDefault().post(AudioRecordingStoppedForDeletionEvent())
        FileHelper.deleteFile(path)
        EventBus.getDefault().post(AudioRecordingDeletedEvent())
        stopSelf()
    }

    /**
     * Finishes the file and frees the microphone. Returns the file's path, or null when nothing
     * usable was recorded (MediaRecorder.stop throws when stopped right after the start; the file
     * is then deleted).
     */
    private fun releaseRecorder(): String? {
        val recorder = mediaRecorder ?: return null
        var path = audioFilePath
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
            FileHelper.deleteFile(path)
            path = null
        }
        recorder.release()

        mediaRecorder = null
        audioFilePath = null
        isPaused = false
        AudioRecorderHelper.setIsRecording(false)
        AudioRecorderHelper.setIsPaused(false)
        return path
    }

    /**
     * Makes the service a foreground one, with an ongoing notification that opens the recording
     * screen.
     */
    private fun showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel MainActivity creates; creating it again changes nothing.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_chanel), NotificationManager.IMPORTANCE_DEFAULT))
        }

        val intent = Intent(this, AudioRecordingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val contentIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags)

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_mic)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.audio_recording_notification_text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    private fun createAudioFile(): File {
        var directory = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        if (directory == null) {
            directory = File(filesDir, Environment.DIRECTORY_MUSIC)
        }
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File.createTempFile("AUDIO_${timeStamp}_", ".mp4", directory)
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "NOTIF_CHANEL_ID"
        /**
         * GcmIntentService uses 1.
         */
        private const val NOTIFICATION_ID = 2
        private const val AUDIO_SAMPLING_RATE = 44100
        private const val AUDIO_ENCODING_BIT_RATE = 96000
    }
}
