/*
 * Maps job tags to job instances for the job manager; only ReportSyncJob.TAG yields a job, and any
 * other tag gives null.
 */
package ru.brilalin.audit.components.alarm

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class RepeatJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        when (tag) {
            ReportSyncJob.TAG -> return ReportSyncJob()
            else -> return null
        }
    }
}
