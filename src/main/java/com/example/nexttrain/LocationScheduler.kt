package com.example.nexttrain

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Keeps the LocationWorker scheduled with the configured interval.
 * Cancels the unique work when location-based auto-switching is disabled.
 */
object LocationScheduler {

    /**
     * The same unique name is used for both cancel and enqueue, so both act on one job.
     */
    private const val WORK_NAME = "location-auto-switch"

    fun reschedule(ctx: Context) {
        val data = Repo.read(ctx)
        val app = ctx.applicationContext
        val wm = WorkManager.getInstance(app)
        // Settings are read fresh on every call. Disabling cancels the job by name, which has no
        // effect if nothing is queued.
        if (!data.locationEnabled) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        // Android requires periodic work intervals >= 15 min; snap to that.
        val interval = data.locationIntervalMinutes.coerceAtLeast(15)
        val req = PeriodicWorkRequestBuilder<LocationWorker>(
            interval.toLong(), TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()
        // UPDATE applies the new interval to the existing job rather than adding a second one, so
        // calling this repeatedly is fine. Runs wait while the battery is low.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
