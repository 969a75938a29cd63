/*
 * A state event for a started recording; audioFilePath defaults to null.
 */
package ru.brilalin.audit.models

class AudioRecordingStartedEvent : AudioRecordingStateEvent()
