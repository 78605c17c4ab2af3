/*
 * Queues a single package-install event as WorkManager work and later sends it to the backend
 * using the device credentials saved in SecurePreferences. buildWorkRequest packs the event into
 * input Data under the companion keys, and doWork reads it back under the same keys, so the two
 * must stay in step. Before sending, doWork makes sure a device id and auth token exist. If they
 * don't, it may run an inline enrollment handshake, or it enqueues EnrollmentSyncWorker and
 * retries. The HTTP result then decides between success, permanent failure and retry.
 */
package com.brilalia.dpc.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.data.remote.model.PackageInstalledEventRequest
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A Worker backed by WorkManager responsible for reporting package-installed events
 * to the backend.
 *
 * Runs only with a network connection and retries with exponential backoff on network
 * errors, server errors and missing enrollment.
 *
 * It accepts a set of parameters configured via `setInputData()`, wrapping the event payload,
 * rationale note, intent category, welfare exemption flag, partner review request and
 * user confirmation.
 */
class PackageEventSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    /**
     * These strings are the stored Data keys. Renaming one means work already queued under the old
     * key reads that field as missing, so doWork falls back to its default.
     */
    companion object {
        const val KEY_PACKAGE_NAME = "key_package_name"
        const val KEY_APP_LABEL = "key_app_label"
        const val KEY_INSTALLED_AT = "key_installed_at"
        const val KEY_RATIONALE_NOTE = "key_rationale_note"
        const val KEY_INTENT_CATEGORY = "key_intent_category"
        const val KEY_IS_WELFARE_EXEMPT = "key_is_welfare_exempt"
        const val KEY_REQUEST_PARTNER_REVIEW = "request_partner_review"
        const val KEY_USER_CONFIRMED = "user_confirmed"

        private const val MAX_ENROLLMENT_RETRIES = 5
        private const val TAG = "PackageEventSyncWorker"

        /**
         * Builds a configured WorkRequest for reporting a single package install event.
         */
        fun buildWorkRequest(
            packageName: String,
            appLabel: String,
            installedAt: Long,
            rationaleNote: String? = null,
            intentCategory: String? = null,
            isWelfareExempt: Boolean = false,
            requestPartnerReview: Boolean = false,
            userConfirmed: Boolean = false,
        ): OneTimeWorkRequest {
            // With CONNECTED, WorkManager holds the work until some network is available, so
            // doWork never checks connectivity itself.
            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Optional strings may be null here. doWork reads them back with getString and passes
            // them on as they are.
            val inputData = Data.Builder()
                .putString(KEY_PACKAGE_NAME, packageName)
                .putString(KEY_APP_LABEL, appLabel)
                .putLong(KEY_INSTALLED_AT, installedAt)
                .putString(KEY_RATIONALE_NOTE, rationaleNote)
                .putString(KEY_INTENT_CATEGORY, intentCategory)
                .putBoolean(KEY_IS_WELFARE_EXEMPT, isWelfareExempt)
                .putBoolean(KEY_REQUEST_PARTNER_REVIEW, requestPartnerReview)
                .putBoolean(KEY_USER_CONFIRMED, userConfirmed)
                .build()

            // Every Result.retry from doWork is delayed exponentially from a 10-second base: about
            // 10 s, then 20 s, then 40 s, up to WorkManager's own ceiling.
            return OneTimeWorkRequestBuilder<PackageEventSyncWorker>()
                .setConstraints(networkConstraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Every path ends in success, failure or retry. Missing enrollment, HTTP 401, status codes
     * outside both the success range and 400..499, and any thrown exception all lead to retry.
     */
    override suspend fun doWork(): Result {
        // The package name is the only required field. Retrying could never supply it, so its
        // absence is a permanent failure.
        val packageName = inputData.getString(KEY_PACKAGE_NAME) ?: return Result.failure()
        val appLabel = inputData.getString(KEY_APP_LABEL) ?: packageName
        // If the timestamp is absent, the time of this run is used, which can be later than the
        // actual install.
        val installedAt = inputData.getLong(KEY_INSTALLED_AT, System.currentTimeMillis())
        val rationaleNote = inputData.getString(KEY_RATIONALE_NOTE)
        val intentCategory = inputData.getString(KEY_INTENT_CATEGORY)
        val isWelfareExempt = inputData.getBoolean(KEY_IS_WELFARE_EXEMPT, false)
        val requestPartnerReview = inputData.getBoolean(KEY_REQUEST_PARTNER_REVIEW, false)
        val userConfirmed = inputData.getBoolean(KEY_USER_CONFIRMED, false)

        Log.i(TAG, "Executing PackageEventSyncWorker for $packageName ($appLabel)")

        val securePrefs = SecurePreferences.getInstance(applicationContext)
        // These are vars so they can be read again after a handshake in this same run.
        var deviceId = securePrefs.deviceId
        var deviceToken = securePrefs.deviceAuthToken

        // Check enrollment availability
        if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
            val enrollmentToken = securePrefs.enrollmentToken
            if (!enrollmentToken.isNullOrBlank()) {
                Log.i(TAG, "Device not yet enrolled; attempting inline handshake recovery...")
                PolicyEnforcementHelper.performEnrollmentHandshake(
                    applicationContext, enrollmentToken, securePrefs.backendUrl
                )
                // Reading preferences again picks up any credentials the handshake saved, so the
                // event can be sent now instead of waiting for a retry.
                deviceId = securePrefs.deviceId
                deviceToken = securePrefs.deviceAuthToken
            }
        }

        if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
            // Enrollment is left to EnrollmentSyncWorker, and this event waits through backoff
            // until credentials appear.
            Log.w(TAG, "Device is not enrolled yet. Enqueueing EnrollmentSyncWorker and retrying event dispatch later.")
            EnrollmentSyncWorker.enqueue(applicationContext)
            return Result.retry()
        }

        return try {
            val authHeader = "Bearer $deviceToken"
            val request = PackageInstalledEventRequest(
                packageName = packageName,
                appLabel = appLabel,
                installedAt = installedAt,
                rationaleNote = rationaleNote,
                intentCategory = intentCategory,
                isWelfareExempt = if (isWelfareExempt) true else null,
                requestPartnerReview = if (requestPartnerReview) true else null,
                userConfirmed = if (userConfirmed) true else null,
            )

            val apiService = ApiClient.getService(applicationContext)
            val response = apiService.reportPackageInstalled(
                authorization = authHeader,
                deviceId = deviceId,
                request = request,
            )

            // isSuccessful covers 200..299. The 401 check must come before the 400..499 range, or
            // expired credentials would fail the work for good. For example, 404 gives failure,
            // while 503 or 302 gives retry.
            if (response.isSuccessful) {
                Log.i(TAG, "Successfully reported package-installed event for $packageName (HTTP ${response.code()})")
                Result.success()
            } else if (response.code() == 401) {
                Log.w(TAG, "Auth token expired or invalid (HTTP 401) reporting package $packageName. Enqueueing retry.")
                Result.retry()
            } else if (response.code() in 400..499) {
                Log.e(TAG, "Non-retryable client error reporting package $packageName: HTTP ${response.code()}")
                Result.failure()
            } else {
                Log.w(TAG, "Server error reporting package $packageName: HTTP ${response.code()}. Retrying...")
                Result.retry()
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error reporting package $packageName. Enqueueing retry.", e)
            Result.retry()
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception reporting package $packageName. Enqueueing retry.", e)
            Result.retry()
        }
    }
}
