/*
 * A command event that carries one integer; the companion defines six codes, 1 through 6, for
 * eventType.
 */
package ru.brilalin.audit.models

class AudioRecordingEvent(val eventType: Int) {
    companion object {
        const val EVENT_START_RECORDING = 1
        const val EVENT_PAUSE_RECORDING = 2
        const val EVENT_STOP_RECORDING = 3
        const val EVENT_DELETE_FILE = 4
        const val EVENT_SHOW_NOTIFICATION = 5
        const val EVENT_DESTROY = 6
    }
}
