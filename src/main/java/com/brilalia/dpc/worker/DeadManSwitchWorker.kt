package com.brilalia.dpc.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.remote.ApiClient
import java.util.concurrent.TimeUnit

/**
 * DeadManSwitchWorker — runs every 6 hours (15-minute flex window) to check how long
 * the device has been offline.
 *
 * - If the device was online within the last 12 hours (stored last-online timestamp or
 *   ApiClient.lastSuccessAtMs), no network check is made.
 * - Otherwise a device status request is used as a network ping.
 * - After 13 days offline a warning notification is shown.
 * - After 15 days offline PolicyEnforcementHelper.relinquishDeviceOwner() is called.
 */
class DeadManSwitchWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val prefs = SecurePreferences.getInstance(applicationContext)

        if (!prefs.isEnrolled()) {
            return Result.success()
        }

        val deviceId = prefs.deviceId ?: return Result.success()
        val token = prefs.deviceAuthToken ?: return Result.success()

        val nowMs = System.currentTimeMillis()
        
        // Guard 1: local trust window (online within the last 12 hours).
        // Uses the newer of the stored last-online timestamp and ApiClient.lastSuccessAtMs.
        val lastOnline = maxOf(prefs.lastOnlineTimestamp, ApiClient.lastSuccessAtMs)
        // Zero means no contact has ever been recorded from either source, so the code falls
        // through to the network ping.
        if (lastOnline != 0L && (nowMs - lastOnline) < LOCAL_TRUST_WINDOW_MS) {
            // This persists the in-memory ApiClient.lastSuccessAtMs, so later elapsed-time checks
            // still see it after a process restart. The stored value is only ever moved forward.
            if (lastOnline > prefs.lastOnlineTimestamp) {
                prefs.lastOnlineTimestamp = lastOnline
            }
            dismissWarningNotification()
            return Result.success()
        }

        // Guard 2: Actively attempt an HTTP status check (the "network ping")
        var networkOk = false
        try {
            val response = ApiClient.getService(applicationContext)
                .getDeviceStatus("Bearer $token", deviceId)
            if (response.isSuccessful) {
                networkOk = true
            }
        } catch (e: Exception) {
            Log.d(TAG, "Offline check: network ping failed (${e.message})")
        }

        // A successful status response counts as online and resets the offline clock.
        if (networkOk) {
            prefs.lastOnlineTimestamp = nowMs
            dismissWarningNotification()
            return Result.success()
        }

        // Without this, elapsed would be measured from zero, far past 15 days, and the first
        // offline run would relinquish straight away.
        if (prefs.lastOnlineTimestamp == 0L) {
            // First run of offline check: set timestamp to now
            prefs.lastOnlineTimestamp = nowMs
            return Result.success()
        }

        // Relinquish after 15 days offline; warn 2 days earlier (13 days).
        // For example, last online 14 days ago gives elapsed 1,209,600,000 ms. That is at least
        // the 1,123,200,000 ms warning threshold and below the 1,296,000,000 ms relinquish
        // threshold, so only the warning is shown.
        val elapsed = nowMs - prefs.lastOnlineTimestamp
        Log.i(TAG, "Device has been offline for ${elapsed / 1000}s (threshold: ${OFFLINE_RELINQUISH_THRESHOLD_MS / 1000}s)")

        // The warning shows only for elapsed in [13 days, 15 days). At 15 days or more, the code
        // skips the warning and relinquishes.
        if (elapsed < OFFLINE_RELINQUISH_THRESHOLD_MS) {
            if (elapsed >= OFFLINE_WARNING_THRESHOLD_MS) {
                Log.w(TAG, "Device offline >= 13 days. Displaying dead-man switch warning notification.")
                showWarningNotification()
            }
            return Result.success()
        }

        // ── 15-DAY THRESHOLD EXCEEDED: TRIGGER RELINQUISH ────────────────────
        Log.w(TAG, "==================================================================")
        Log.w(TAG, "15-DAY OFFLINE DEAD-MAN SWITCH TRIGGERED: RELINQUISHING DEVICE OWNER")
        Log.w(TAG, "==================================================================")

        // The warning is ongoing, so it is cancelled explicitly before relinquishing.
        dismissWarningNotification()

        try {
            PolicyEnforcementHelper.relinquishDeviceOwner(applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanly relinquish Device Owner on dead-man switch trigger", e)
            // For periodic work, failure ends only this run, so the next 6-hour run tries again.
            return Result.failure()
        }

        return Result.success()
    }

    private fun showWarningNotification() {
        try {
            val channelIdWarning = "pandora_offline_warning"
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val channel = NotificationChannel(
                channelIdWarning,
                "Accountability Offline Warning",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for extended offline disconnection from Pandora's Lid"
            }
            // Recreating an existing channel ID is a no-op, so calling this on every warning run
            // is harmless.
            notificationManager.createNotificationChannel(channel)

            val notification = NotificationCompat.Builder(applicationContext, channelIdWarning)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Pandora's Lid Offline Notice")
                .setContentText("Pandora's Lid offline for 13 days. Please connect to the internet within 2 days to maintain protection, or accountability locks will be automatically released.")
                .setStyle(NotificationCompat.BigTextStyle().bigText("Pandora's Lid offline for 13 days. Please connect to the internet within 2 days to maintain protection, or accountability locks will be automatically released."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .build()

            // A fixed ID replaces the previous notice instead of stacking one per 6-hour run.
            notificationManager.notify(NOTIFICATION_ID_WARNING, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to display offline warning notification", e)
        }
    }

    private fun dismissWarningNotification() {
        try {
            // This is called on every online path and is harmless when no warning is showing.
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            notificationManager.cancel(NOTIFICATION_ID_WARNING)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to cancel offline warning notification", e)
        }
    }

    companion object {
        private const val TAG = "DeadManSwitchWorker"
        private const val WORK_NAME = "pandora_dead_man_switch"
        private const val NOTIFICATION_ID_WARNING = 9001

        /** 12-hour local-trust window in milliseconds */
        const val LOCAL_TRUST_WINDOW_MS = 12L * 60L * 60L * 1_000L

        /** 15 days offline threshold in milliseconds */
        const val OFFLINE_RELINQUISH_THRESHOLD_MS = 15L * 24L * 60L * 60L * 1_000L

        /** 13 days offline warning threshold in milliseconds (2 days before relinquish) */
        const val OFFLINE_WARNING_THRESHOLD_MS = 13L * 24L * 60L * 60L * 1_000L

        /**
         * Enqueue a periodic 6-hour DeadManSwitchWorker.
         * Safe to call multiple times — uses KEEP policy so it won't double-schedule.
         */
        fun enqueuePeriodic(context: Context) {
            // No network constraint is set, so runs still happen while offline, which the offline
            // count depends on. With a 6-hour period, relinquish can happen up to about 6 hours
            // after the 15-day mark.
            val request = PeriodicWorkRequestBuilder<DeadManSwitchWorker>(
                6, TimeUnit.HOURS,
                15, TimeUnit.MINUTES
            ).build()

            // KEEP leaves an existing schedule and its timing unchanged.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            Log.i(TAG, "Enqueued periodic DeadManSwitchWorker (6-hour interval).")
        }

        /** Cancel the periodic dead-man switch worker. */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
