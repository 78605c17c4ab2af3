/*
 * Checks the device's status with the backend, both on a 12-hour schedule and on demand. A REVOKED
 * status makes it relinquish Device Owner; any other status leads to FCM token reconciliation and
 * an approved-package sync. Enrollment, device id, token and lastOnlineTimestamp come from
 * SecurePreferences. The lastOnlineTimestamp written here is the same value DeadManSwitchWorker
 * reads to measure how long the device has been offline. Periodic and one-time runs use separate
 * unique names, so an immediate sync never replaces or delays the periodic schedule.
 */
package com.brilalia.dpc.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.remote.ApiClient
import java.util.concurrent.TimeUnit

/**
 * PERIODIC DEVICE RECONCILIATION WORKER
 * =============================================================================
 * Runs periodically (every 12 hours) when network connectivity is available.
 * Its job is to:
 * 1. Poll the backend server to confirm the device's current status, and
 *    relinquish Device Owner if the device is REVOKED.
 * 2. Trigger FCM token reconciliation.
 * 3. Sync the approved package list from the backend.
 * =============================================================================
 */
class DeviceReconciliationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "DeviceReconcileWorker"
        private const val PERIODIC_WORK_NAME = "pandora_device_reconciliation_periodic"
        private const val ONCE_WORK_NAME = "pandora_device_reconciliation_once"
        const val RECONCILIATION_INTERVAL_HOURS = 12L

        /** Enqueue a periodic worker request (runs every 12 hours). */
        fun enqueuePeriodic(context: Context) {
            // With the CONNECTED constraint, WorkManager defers a run while there is no network
            // instead of starting it and failing.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // A 30-minute flex on a 12-hour period lets each run happen anywhere in the last 30
            // minutes of its period, roughly 11.5 to 12 hours after the previous one.
            val request = PeriodicWorkRequestBuilder<DeviceReconciliationWorker>(
                RECONCILIATION_INTERVAL_HOURS, TimeUnit.HOURS,
                30, TimeUnit.MINUTES  // flex interval
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already scheduled periodic request and its timing in place, so
            // repeated calls add nothing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            Log.i(TAG, "Enqueued periodic DeviceReconciliationWorker (12-hour interval).")
        }

        /** Enqueue an immediate one-time sync. */
        fun enqueueImmediate(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<DeviceReconciliationWorker>()
                .setConstraints(constraints)
                .build()

            // REPLACE cancels a still-pending one-time request and queues this one, so several
            // quick calls collapse into a single pending run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONCE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
            Log.i(TAG, "Enqueued immediate DeviceReconciliationWorker.")
        }

        /** Cancel the periodic reconciliation work. */
        fun cancel(context: Context) {
            // Only the periodic name is cancelled; a queued immediate run still executes.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        }
    }

    override suspend fun doWork(): Result {
        val prefs = SecurePreferences.getInstance(applicationContext)
        if (!prefs.isEnrolled()) {
            return Result.success()
        }

        // A missing id or token ends with success rather than retry, so nothing repeats until the
        // next scheduled period.
        val deviceId = prefs.deviceId ?: return Result.success()
        val token = prefs.deviceAuthToken ?: return Result.success()

        Log.i(TAG, "Starting periodic DPC status reconciliation for device $deviceId")

        try {
            // 1. Fetch authoritative status from backend
            val service = ApiClient.getService(applicationContext)
            val response = service.getDeviceStatus(
                "Bearer $token",
                deviceId
            )

            val statusResponse = response.body()
            // Both checks are needed; a 2xx response with an empty body goes to the else branch
            // and does not update lastOnlineTimestamp.
            if (response.isSuccessful && statusResponse != null) {
                Log.i(TAG, "Device status from backend: ${statusResponse.status}")
                // Update lastOnlineTimestamp on successful reconciliation check
                prefs.lastOnlineTimestamp = System.currentTimeMillis()

                // The match ignores case, so "revoked" also triggers. Returning here skips the FCM
                // and package-sync steps.
                if (statusResponse.status.equals("REVOKED", ignoreCase = true)) {
                    Log.w(TAG, "Device status is REVOKED on backend! Relinquishing Device Owner status...")
                    PolicyEnforcementHelper.relinquishDeviceOwner(applicationContext)
                    return Result.success()
                }

                // 2. Trigger FCM reconciliation to ensure token is synced up
                PolicyEnforcementHelper.reconcileFcmToken(applicationContext)
            } else {
                Log.w(TAG, "Failed to fetch device status: HTTP ${response.code()}")
                // HTTP errors such as 401 or 500 return success, not retry, so the next attempt
                // waits for the next period.
                return Result.success()
            }

            // 3. Sync the approved package list from the backend
            PolicyEnforcementHelper.syncApprovedPackagesFromBackend(applicationContext)

        } catch (e: Exception) {
            Log.e(TAG, "Error during periodic status reconciliation", e)
            // Any thrown exception, whether from the status call or from a helper call, asks
            // WorkManager to rerun the work after its backoff delay.
            return Result.retry()
        }

        return Result.success()
    }
}
