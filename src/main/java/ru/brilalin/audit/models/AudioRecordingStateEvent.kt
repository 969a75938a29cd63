/*
 * The base class of the recording-state events; it holds a mutable, nullable audioFilePath that
 * defaults to null.
 */
package ru.brilalin.audit.models

open class AudioRecordingStateEvent(var audioFilePath: String? = null)
