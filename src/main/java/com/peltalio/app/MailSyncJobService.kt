/*
 * Runs its work on a new thread and returns true at once, so the system keeps the job open until
 * that thread calls jobFinished.
 */
package com.peltalio.app

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

// Background job: checks every stored account for new mail and
// refreshes its unread state.
class MailSyncJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread {
            try {
                val ctx = applicationContext
                for (a in Store.loadAccounts(ctx)) {
                    // Each step is wrapped separately, so one account's failure neither skips its
                    // unread refresh nor stops the accounts after it.
                    runCatching { processNewMail(ctx, a) }
                    runCatching { refreshUnread(ctx, a) }
                }
            } catch (e: Throwable) {
                // Failures are ignored; the job is still marked finished.
            }
            // Passing false asks the system not to reschedule this run.
            jobFinished(params, false)
        }
        return true // work is off the main thread
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
