/*
 * Of the state events here, this is the only one whose constructor hands a file path to the base
 * class.
 */
package ru.brilalin.audit.models

class AudioRecordingStoppedForFileSavingEvent(audioFilePath: String?) : AudioRecordingStateEvent(audioFilePath)
