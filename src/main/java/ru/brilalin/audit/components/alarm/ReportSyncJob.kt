/*
 * Periodic background job that runs the reports sync each time the job library fires it while a
 * connected network is available.
 */
package ru.brilalin.audit.components.alarm

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest

import ru.brilalin.audit.components.syncadapter.ReportsSyncAdapter

class ReportSyncJob :  Job() {

    companion object {
        const val TAG = "ReportSyncJob"

        @JvmStatic
        fun schedule() {
            // setUpdateCurrent replaces any pending request with the same tag, so repeated
            // schedule() calls keep a single job.
            JobRequest.Builder(TAG)
                    .setPeriodic(JobRequest.MIN_INTERVAL)
                    .setUpdateCurrent(true)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .build()
                    .schedule()
        }
    }

    override fun onRunJob(params: Params): Result {
        ReportsSyncAdapter.performReportsSync(context)
        return Result.SUCCESS
    }
}
