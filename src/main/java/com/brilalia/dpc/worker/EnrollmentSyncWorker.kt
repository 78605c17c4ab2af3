/*
 * Retries the enrollment handshake in the background until SecurePreferences reports the device as
 * enrolled. enqueue schedules one unique job that needs a network connection. doWork reads the
 * enrollment state, the token and the backend URL from SecurePreferences, then passes them to
 * PolicyEnforcementHelper.performEnrollmentHandshake. It asks WorkManager to retry after any
 * unsuccessful handshake.
 */
package com.brilalia.dpc.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import java.util.concurrent.TimeUnit

class EnrollmentSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "EnrollmentSyncWorker"
        private const val WORK_NAME = "pandora_enrollment_sync"
        private const val MAX_ATTEMPTS = 20

        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // With exponential backoff starting at 15 seconds, each retry delay doubles, for
            // example 15, 30, 60 and then 120 seconds.
            val workRequest = OneTimeWorkRequest.Builder(EnrollmentSyncWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()

            // With KEEP, calling enqueue while a job of this name is pending or running does
            // nothing, so repeated calls never stack handshakes.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                workRequest
            )
            Log.i(TAG, "Enqueued resilient EnrollmentSyncWorker.")
        }
    }

    override suspend fun doWork(): Result {
        val securePrefs = SecurePreferences.getInstance(applicationContext)
        
        // This check comes first, so a job left over after enrollment ends without contacting the
        // backend.
        if (securePrefs.isEnrolled()) {
            Log.i(TAG, "Device is already enrolled (deviceId=${securePrefs.deviceId}).")
            return Result.success()
        }

        val enrollmentToken = securePrefs.enrollmentToken
        if (enrollmentToken.isNullOrBlank()) {
            Log.w(TAG, "No enrollment token found in SecurePreferences; cannot retry handshake.")
            // Failure ends the job with no further retries, and only a later enqueue call starts
            // it again.
            return Result.failure()
        }

        val backendUrl = securePrefs.backendUrl
        Log.i(TAG, "Attempting enrollment handshake (attempt $runAttemptCount) with backend: $backendUrl")
        val success = PolicyEnforcementHelper.performEnrollmentHandshake(
            applicationContext,
            enrollmentToken,
            backendUrl
        )

        return if (success) {
            Log.i(TAG, "EnrollmentSyncWorker succeeded: Device active!")
            Result.success()
        } else {
            // runAttemptCount is 0 on the first run, so runs 0 to 19 log a warning and run 20
            // onward logs an error, but both branches return retry.
            if (runAttemptCount < MAX_ATTEMPTS) {
                Log.w(TAG, "Enrollment handshake unsuccessful. Scheduling retry...")
                Result.retry()
            } else {
                Log.e(TAG, "Enrollment reached maximum attempts ($MAX_ATTEMPTS). Retrying on next network reconnect.")
                Result.retry()
            }
        }
    }
}
