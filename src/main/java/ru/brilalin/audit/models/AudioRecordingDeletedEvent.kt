/*
 * A recording-state event with no data of its own, so audioFilePath stays null.
 */
package ru.brilalin.audit.models

class AudioRecordingDeletedEvent : AudioRecordingStateEvent()
