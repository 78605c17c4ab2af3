/*
 * Reacts to package-added broadcasts by hiding and suspending each new package through the device
 * policy manager, storing it as PENDING_REVIEW in the Room database, queuing a unique
 * PackageEventSyncWorker job and posting a notification that opens AppHeldRequestActivity.
 * Packages found approved in PolicyMemoryCache or judged auto-exempt skip hiding; auto-exempt ones
 * are marked approved, and essential welfare ones are also stored as APPROVED_VISIBLE and
 * reported. TEST_-prefixed actions hide, unhide, relinquish device ownership, run enrollment or
 * set a web allowlist, but an early check refuses them unless the debug flag is on. Database
 * writes run on an IO coroutine kept alive with goAsync until they finish.
 */
package com.brilalia.dpc.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.brilalia.dpc.R
import com.brilalia.dpc.admin.ChromePolicyManager
import com.brilalia.dpc.admin.EssentialWelfareRegistry
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.admin.SystemAppExemptionHelper
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.ui.AppHeldRequestActivity
import com.brilalia.dpc.worker.PackageEventSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Intercepts native Android package infrastructure signals.
 * Triggers when an application package is added on the device.
 * Hides the package immediately, persists local audit state, and queues a
 * package event sync worker.
 */
class PackageInstallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PackageInstallReceiver"
        /** Override isDebug for unit testing; null is treated as a release build. */
        internal var isDebugOverride: Boolean? = null
        /**
         * Resolves to the override when one is set and to false otherwise, so without an override
         * every TEST_ action is refused.
         */
        internal val isDebug: Boolean get() = isDebugOverride ?: false
        
        internal fun isTestActionAllowed(action: String?): Boolean {
            // Only actions starting with the TEST_ prefix are gated; any other action, null
            // included, returns true and falls through to the later branches. Example:
            // ACTION_PACKAGE_ADDED yields true whatever isDebug is, while
            // com.brilalia.dpc.TEST_HIDE yields isDebug.
            if (action?.startsWith("com.brilalia.dpc.TEST_") == true) {
                return isDebug
            }
            return true
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // 0. Ignore test actions unless debug mode is enabled to prevent unauthorized app hiding in production
        if (!isTestActionAllowed(intent?.action)) {
            Log.w(TAG, "Ignoring test action in release build: ${intent?.action}")
            return
        }

        // 0. Handle debugging/test installed-package hide command helper
        if (intent?.action == "com.brilalia.dpc.TEST_HIDE") {
            // A missing package_name extra ends handling silently, with no hide attempted.
            val targetPackage = intent.getStringExtra("package_name") ?: return
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
            val admin = DeviceAdminReceiver.getComponentName(context)
            
            // These calls sit outside any try block, unlike the install path, so an exception from
            // the policy manager propagates out of onReceive.
            val hideResult = dpm.setApplicationHidden(admin, targetPackage, true)
            val suspendedPackages = dpm.setPackagesSuspended(admin, arrayOf(targetPackage), true)
            val appLabel = PolicyEnforcementHelper.resolveAppLabel(context, targetPackage)
            
            Log.i(TAG, "--> TEST_HIDE executed for $targetPackage (label: $appLabel): hidden=$hideResult, suspended=${suspendedPackages.contains(targetPackage)}")
            
            // Posts the same notification as a real interception, but writes no database row and
            // queues no sync job.
            showInterceptionNotification(context, appLabel, targetPackage)
            return
        }

        // 1. Handle debugging/test installed-package unhide command helper
        if (intent?.action == "com.brilalia.dpc.TEST_UNHIDE") {
            val targetPackage = intent.getStringExtra("package_name") ?: return
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
            val admin = DeviceAdminReceiver.getComponentName(context)
            
            // Reverses both the hide and the suspension with the same admin component.
            val unhideResult = dpm.setApplicationHidden(admin, targetPackage, false)
            val suspendedPackages = dpm.setPackagesSuspended(admin, arrayOf(targetPackage), false)
            
            // Remember the approval so later installs of this package are not intercepted.
            PolicyMemoryCache.markApproved(targetPackage)
            val appLabel = PolicyEnforcementHelper.resolveAppLabel(context, targetPackage)
            
            Log.i(TAG, "--> TEST_UNHIDE executed for $targetPackage (label: $appLabel): hidden=$unhideResult, suspended=${suspendedPackages.contains(targetPackage)}")
            return
        }

        // 2. Handle debugging/test device owner relinquish command helper
        if (intent?.action == "com.brilalia.dpc.TEST_RELINQUISH") {
            // onReceive returns right after launching; no goAsync is taken here, unlike the
            // database branches.
            CoroutineScope(Dispatchers.IO).launch {
                PolicyEnforcementHelper.relinquishDeviceOwner(context)
                Log.i(TAG, "--> TEST_RELINQUISH executed: Initiated PolicyEnforcementHelper.relinquishDeviceOwner")
            }
            return
        }

        // 3. Handle debugging/test incoming enrollment launcher command helper
        if (intent?.action == "com.brilalia.dpc.TEST_ENROLL") {
            val token = intent.getStringExtra("enrollment_token")
            val apiUrl = intent.getStringExtra("api_base_url")
            // Without an enrollment_token nothing is launched; api_base_url may be null and is
            // passed on as it is.
            if (token != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    PolicyEnforcementHelper.performEnrollmentHandshake(context, token, apiUrl)
                }
            }
            return
        }

        // 4. Handle debugging/test web filter whitelist policy saving hook
        if (intent?.action == "com.brilalia.dpc.TEST_SET_WEB_ALLOWLIST") {
            // A missing allowed_domains extra becomes an empty list, which is still handed to
            // applyWebAllowlist.
            val domains = intent.getStringArrayListExtra("allowed_domains") ?: emptyList<String>()
            ChromePolicyManager.applyWebAllowlist(context, domains)
            return
        }

        // 5. Handle package installation broadcasts
        if (intent?.action != Intent.ACTION_PACKAGE_ADDED) return
        // For package broadcasts the data URI has the form package:<name>, so schemeSpecificPart
        // is the package name; a missing URI ends handling.
        val packageName = intent.data?.schemeSpecificPart ?: return
        
        // Ignore PANDORA self-install actions
        if (packageName == context.packageName) return

        Log.i(TAG, "ACTION_PACKAGE_ADDED intercepted for: $packageName")

        // Skip hiding if the package was previously approved in the local policy cache
        if (PolicyMemoryCache.isApproved(packageName)) {
            Log.i(TAG, "Package $packageName is pre-approved in local policy cache. Allowing.")
            return
        }

        // Skip native/utility packages that must stay visible; do not re-hide them on later installs.
        if (SystemAppExemptionHelper.isAutoExempt(context.packageManager, packageName)) {
            Log.i(TAG, "Package $packageName is auto-exempt. Allowing without interception.")
            // Marking it approved means any later ACTION_PACKAGE_ADDED for this package returns at
            // the isApproved check above, before the exemption check runs again.
            PolicyMemoryCache.markApproved(packageName)

            // Essential welfare apps are recorded as approved and reported as a package event.
            if (EssentialWelfareRegistry.isExempt(packageName)) {
                val appLabel = PolicyEnforcementHelper.resolveAppLabel(context, packageName)
                val now = System.currentTimeMillis()

                // goAsync keeps the broadcast alive past the return of onReceive until finish is
                // called in the finally block, so the upsert can complete on the IO thread; finish
                // runs whether the write succeeds or throws.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val database = PandoraDatabase.getInstance(context)
                        // Both boolean fields are true here, against false in the PENDING_REVIEW
                        // row; created and updated times share one timestamp.
                        database.appPolicyDao().upsertPolicy(
                            AppPolicyEntity(packageName, appLabel, "APPROVED_VISIBLE", true, true, now, now)
                        )
                        Log.d(TAG, "Persisted welfare-exempt $packageName as APPROVED_VISIBLE in Room DB")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to persist app policy in Room DB", e)
                    } finally {
                        pendingResult.finish()
                    }
                }

                // Enqueueing does not wait for the upsert, so the two run independently;
                // isWelfareExempt true marks this event apart from the hidden-package event.
                val workRequest = PackageEventSyncWorker.buildWorkRequest(
                    packageName = packageName,
                    appLabel = appLabel,
                    installedAt = now,
                    isWelfareExempt = true,
                )
                // The unique name package_event_<package> with REPLACE cancels any pending or
                // running job of that name, so at most one sync per package is outstanding.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "package_event_$packageName",
                    ExistingWorkPolicy.REPLACE,
                    workRequest,
                )
                Log.i(TAG, "Enqueued PackageEventSyncWorker for welfare-exempt $packageName")
            }
            return
        }

        // Reached only for packages that are neither approved in the cache nor auto-exempt.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null) {
            Log.e(TAG, "DevicePolicyManager unavailable during package interception")
            return
        }

        val admin = DeviceAdminReceiver.getComponentName(context)

        // Both calls share one try block: if hiding throws, suspension is skipped, yet the
        // database row, sync job and notification below still happen.
        try {
            val hiddenResult = dpm.setApplicationHidden(admin, packageName, true)
            Log.i(TAG, "setApplicationHidden($packageName, true) result: $hiddenResult")
            dpm.setPackagesSuspended(admin, arrayOf(packageName), true)
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException while hiding package $packageName. Is DPC Device Owner?", e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error hiding package $packageName", e)
        }

        // Resolve human-readable label
        val appLabel = PolicyEnforcementHelper.resolveAppLabel(context, packageName)
        // One timestamp fills both entity time fields and the worker's installedAt.
        val now = System.currentTimeMillis()

        // Persist local PENDING_REVIEW state to Room DB and enqueue
        // WorkManager for the package event.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val database = PandoraDatabase.getInstance(context)
                // Stored with both flags false, the counterpart of the APPROVED_VISIBLE row
                // written for welfare-exempt packages.
                database.appPolicyDao().upsertPolicy(
                    AppPolicyEntity(packageName, appLabel, "PENDING_REVIEW", false, false, now, now)
                )
                Log.d(TAG, "Persisted $packageName as PENDING_REVIEW in Room DB")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to persist app policy in Room DB", e)
            } finally {
                pendingResult.finish()
            }
        }

        // Enqueue PackageEventSyncWorker for network dispatch
        val workRequest = PackageEventSyncWorker.buildWorkRequest(
            packageName = packageName,
            appLabel = appLabel,
            installedAt = now,
        )
        // Uses the same unique name as the exempt branch, so events for one package replace each
        // other whichever branch queued them.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "package_event_$packageName",
            ExistingWorkPolicy.REPLACE,
            workRequest,
        )
        Log.i(TAG, "Enqueued PackageEventSyncWorker for $packageName")

        // Posted last and regardless of whether the hide attempt succeeded or threw.
        showInterceptionNotification(context, appLabel, packageName)
    }

    /**
     * Every exception inside is caught and logged, so a failure here never aborts the receiver.
     */
    private fun showInterceptionNotification(context: Context, appLabel: String, packageName: String) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channelId = "pandora_policy_events"
            // Creating a channel whose id already exists does not reset its importance, so calling
            // this on each interception is harmless.
            val channel = NotificationChannel(
                channelId,
                "Policy Interception",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { 
                description = "Alerts for newly installed and hidden applications pending dual-review" 
            }
            nm.createNotificationChannel(channel)

            // Tapping the notification opens AppHeldRequestActivity for the held package.
            val activityIntent = Intent(context, AppHeldRequestActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP
                // reuses an AppHeldRequestActivity already on the back stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("package_name", packageName)
            }
            // The package hash as request code keeps one PendingIntent per package; UPDATE_CURRENT
            // refreshes its extras when that code recurs, and IMMUTABLE stops other apps from
            // altering the intent.
            val pendingIntent = PendingIntent.getActivity(
                context, 
                packageName.hashCode(), 
                activityIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_pandora)
                .setContentTitle(context.getString(R.string.app_held_title))
                .setContentText(context.getString(R.string.app_held_desc))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // The id comes from the label, so a new notification for an app with the same label
            // replaces the earlier one in the tray.
            nm.notify(appLabel.hashCode(), notification)
        } catch (e: Exception) {
            // Non-critical: notification is best-effort UX feedback.
            Log.w(TAG, "Failed to display interception notification", e)
        }
    }
}
