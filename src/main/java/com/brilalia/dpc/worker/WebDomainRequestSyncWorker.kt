/*
 * Queues and runs a background job that files a web domain access request for this device with the
 * backend. The companion builds a one-time request that carries the URL or domain and the note as
 * input data, runs only on a connected network, and backs off exponentially from 10 seconds. When
 * the job runs, doWork reads those inputs and loads device credentials from SecurePreferences. If
 * the credentials are blank and an enrollment token exists, it first runs the enrollment handshake
 * inline, then sends the request with a bearer token. Each HTTP outcome or exception is mapped to
 * success, retry or permanent failure.
 */
package com.brilalia.dpc.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.data.remote.model.WebDomainRequestRequest
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Background worker ensuring that web domain access requests are delivered to the backend
 * even when the network is flaky or absent.
 *
 * Constraints:
 * - CONNECTED network state: prevents execution until connectivity is restored.
 *
 * Exponential retry:
 * - Initial backoff delay of 10 seconds, growing on consecutive failures.
 *
 * Inline enrollment handshake recovery:
 * - If the local deviceId or deviceAuthToken is missing, but enrollmentToken is available
 *   in [SecurePreferences], it executes the device registration handshake inline before
 *   requesting the domain.
 */
class WebDomainRequestSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "WebDomainRequestSyncWorker"
        /**
         * These keys are shared by buildWorkRequest and doWork. If one side uses a different key,
         * doWork finds no value and fails at once.
         */
        const val KEY_RAW_URL_OR_DOMAIN = "key_raw_url_or_domain"
        const val KEY_RATIONALE_NOTE = "key_rationale_note"

        /**
         * The request is only built here, not enqueued, so the caller must hand it to WorkManager.
         */
        fun buildWorkRequest(
            rawUrlOrDomain: String,
            rationaleNote: String
        ): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString(KEY_RAW_URL_OR_DOMAIN, rawUrlOrDomain)
                .putString(KEY_RATIONALE_NOTE, rationaleNote)
                .build()

            return OneTimeWorkRequest.Builder(WebDomainRequestSyncWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10_000L,
                    TimeUnit.MILLISECONDS
                )
                .build()
        }
    }

    override suspend fun doWork(): ListenableWorker.Result {
        // Missing input ends the work for good, because a retry would read the same empty data.
        val rawUrlOrDomain = inputData.getString(KEY_RAW_URL_OR_DOMAIN) ?: return Result.failure()
        val rationaleNote = inputData.getString(KEY_RATIONALE_NOTE) ?: return Result.failure()

        Log.i(TAG, "Executing WebDomainRequestSyncWorker for $rawUrlOrDomain")

        val securePreferences = SecurePreferences.getInstance(applicationContext)
        var deviceId = securePreferences.deviceId
        var deviceAuthToken = securePreferences.deviceAuthToken

        // Inline enrollment recovery when credentials are missing
        if (deviceId.isNullOrBlank() || deviceAuthToken.isNullOrBlank()) {
            val enrollToken = securePreferences.enrollmentToken
            if (!enrollToken.isNullOrBlank()) {
                Log.i(TAG, "Device not yet enrolled; attempting inline handshake recovery...")
                // The local variables still hold the values from before the handshake. Any
                // credentials the handshake stores are seen only through the two reads below it.
                PolicyEnforcementHelper.performEnrollmentHandshake(
                    applicationContext,
                    enrollToken,
                    securePreferences.backendUrl
                )
                // Reload credentials post handshake
                deviceId = securePreferences.deviceId
                deviceAuthToken = securePreferences.deviceAuthToken
            }
        }

        // This check covers two cases: no enrollment token was stored, or the handshake left the
        // credentials blank. Retrying keeps the domain request queued while EnrollmentSyncWorker
        // handles enrollment separately.
        if (deviceId.isNullOrBlank() || deviceAuthToken.isNullOrBlank()) {
            Log.w(TAG, "Device is not enrolled yet. Enqueueing EnrollmentSyncWorker and retrying request dispatch later.")
            EnrollmentSyncWorker.enqueue(applicationContext)
            return Result.retry()
        }

        return try {
            val authHeader = "Bearer $deviceAuthToken"
            val requestBody = WebDomainRequestRequest(
                rawUrlOrDomain,
                rationaleNote
            )

            val service = ApiClient.getService(applicationContext)
            // Both values are known non-blank here, because the check above returns whenever
            // either one is null or blank.
            val response = service.requestWebDomain(authHeader, deviceId, requestBody)

            if (response.isSuccessful) {
                Log.i(TAG, "Successfully filed web domain request for $rawUrlOrDomain (HTTP ${response.code()})")
                Result.success()
            } else if (response.code() == 401) {
                // 401 is tested before the 400..499 range so that it retries instead of failing.
                // For example, 403 fails permanently but 401 retries.
                Log.w(TAG, "Auth token expired or invalid (HTTP 401) requesting $rawUrlOrDomain. Enqueueing retry.")
                Result.retry()
            } else if (response.code() in 400..499) {
                Log.e(TAG, "Non-retryable client error requesting $rawUrlOrDomain: HTTP ${response.code()}")
                Result.failure()
            } else {
                // This branch catches 5xx responses and any other non-successful code outside
                // 400..499, such as a 3xx.
                Log.w(TAG, "Server error requesting $rawUrlOrDomain: HTTP ${response.code()}. Retrying...")
                Result.retry()
            }
        } catch (e: IOException) {
            // IOException is caught before the general Exception, so network errors are logged at
            // warning level. Both paths retry.
            Log.w(TAG, "Network error requesting $rawUrlOrDomain. Enqueueing retry.", e)
            Result.retry()
        } catch (e: Exception) {
            // Any other exception also retries, so only missing input or a 4xx other than 401 ends
            // the work permanently.
            Log.e(TAG, "Unexpected exception requesting $rawUrlOrDomain. Enqueueing retry.", e)
            Result.retry()
        }
    }
}
