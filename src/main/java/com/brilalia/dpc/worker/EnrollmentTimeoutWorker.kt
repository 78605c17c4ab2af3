/*
 * Acts as a timed guard over enrollment. enqueue schedules one run ten minutes later, and cancel
 * removes it. When the run starts, doWork gives up Device Owner status through
 * PolicyEnforcementHelper if SecurePreferences still does not report the device as enrolled.
 */
package com.brilalia.dpc.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import java.util.concurrent.TimeUnit

class EnrollmentTimeoutWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "EnrollmentTimeoutWorker"
        private const val WORK_NAME = "pandora_enrollment_timeout"
        const val TIMEOUT_MINUTES = 10L

        fun enqueue(context: Context) {
            val workRequest = OneTimeWorkRequest.Builder(EnrollmentTimeoutWorker::class.java)
                .setInitialDelay(TIMEOUT_MINUTES, TimeUnit.MINUTES)
                .build()

            // With KEEP, a second enqueue while the guard is pending keeps the original start time
            // instead of restarting the ten-minute window.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                workRequest
            )
            Log.i(TAG, "Enqueued EnrollmentTimeoutWorker with ${TIMEOUT_MINUTES}m delay.")
        }

        fun cancel(context: Context) {
            // Cancelling by the unique name drops the pending request, so the relinquish step in
            // doWork does not run for it.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.i(TAG, "Cancelled EnrollmentTimeoutWorker guard.")
        }
    }

    override suspend fun doWork(): Result {
        val securePrefs = SecurePreferences.getInstance(applicationContext)

        if (securePrefs.isEnrolled()) {
            Log.i(TAG, "Device registration verified. Relinquish timeout safety guard disengaged.")
            return Result.success()
        }

        Log.w(TAG, "Device registration unverified after timeout window. Relinquishing Device Owner status...")
        // Any exception from relinquishing ends the job as a failure without retry, and this
        // worker does not try again.
        return try {
            PolicyEnforcementHelper.relinquishDeviceOwner(applicationContext)
            Log.i(TAG, "Cleanly relinquished Device Owner status due to enrollment timeout.")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to relinquish Device Owner on enrollment timeout", e)
            Result.failure()
        }
    }
}
