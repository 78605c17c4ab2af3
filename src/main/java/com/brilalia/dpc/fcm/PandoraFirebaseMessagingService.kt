/*
 * Turns Firebase data messages into device-policy actions and keeps the backend in step with the
 * device's registration token. onNewToken stores each new token, then either runs a pending
 * enrollment handshake or reports the token for an enrolled device. onMessageReceived parses the
 * data map into an FcmPayload, drops ids already recorded in the local database, records the new
 * id, and routes by action string to a private handler. The handlers update PolicyMemoryCache and
 * the app policy table, then call DevicePolicyManager or helper objects to hide, suspend,
 * uninstall, lock, update or relinquish, and they run on serviceScope so the Firebase callbacks
 * return without waiting.
 */
package com.brilalia.dpc.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brilalia.dpc.R
import com.brilalia.dpc.admin.ChromePolicyManager
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.data.local.entity.ProcessedMessageEntity
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.data.remote.model.FcmPayload
import com.brilalia.dpc.ota.OtaUpdateManager
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray

class PandoraFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PandoraFcmService"
    }

    /**
     * SupervisorJob keeps one failing message coroutine from cancelling the scope, so later pushes
     * still launch. The IO dispatcher suits the database, network and package-manager work the
     * handlers do.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Triggered when Firebase issues a new Registration Token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "New FCM Registration Token received")
        // The token is saved synchronously, before the coroutine starts, so it stays stored even
        // if the handshake or reconcile call fails.
        val prefs = SecurePreferences.getInstance(applicationContext)
        prefs.fcmToken = token

        serviceScope.launch {
            // Three outcomes are possible. An unenrolled device with a non-blank saved enrollment
            // token runs the handshake now. An unenrolled device without one does nothing more. An
            // enrolled device sends the new token through reconcileFcmToken.
            if (!prefs.isEnrolled()) {
                val pendingToken = prefs.enrollmentToken
                if (!pendingToken.isNullOrBlank()) {
                    Log.i(TAG, "FCM token available and enrollment pending; attempting handshake now.")
                    PolicyEnforcementHelper.performEnrollmentHandshake(
                        applicationContext,
                        pendingToken,
                        prefs.backendUrl
                    )
                }
            } else {
                PolicyEnforcementHelper.reconcileFcmToken(applicationContext, token)
            }
        }
    }

    /**
     * Triggered when a push command is received from the backend.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        // Messages that carry only a notification part arrive with an empty data map, so they stop
        // here.
        if (data.isEmpty()) {
            Log.w(TAG, "Received empty FCM payload, ignoring.")
            return
        }

        // A null from fromMap ends processing before any id is recorded, so a later redelivery is
        // parsed again from scratch.
        val payload = FcmPayload.fromMap(data) ?: run {
            Log.e(TAG, "Failed to parse FCM data payload matching fcm_protocol.json: $data")
            return
        }

        Log.i(TAG, "Processing FCM push: action=${payload.action}, message_id=${payload.messageId}")

        serviceScope.launch {
            val db = PandoraDatabase.getInstance(applicationContext)
            val dao = db.processedMessageDao()

            // Check idempotency
            if (dao.hasBeenProcessed(payload.messageId)) {
                Log.i(TAG, "FCM message ${payload.messageId} already processed. Dropping duplicate.")
                return@launch
            }

            // Mark as processed
            dao.insertMessage(
                ProcessedMessageEntity(
                    messageId = payload.messageId,
                    action = payload.action,
                    receivedAt = System.currentTimeMillis()
                )
            )

            // Route actions
            when (payload.action) {
                "UNINSTALL_PACKAGE" -> {
                    handleUninstallPackage(payload)
                }
                "FORCE_SYNC_ALLOWLIST" -> {
                    handleForceSyncAllowlist(db)
                }
                "UPDATE_WEB_ALLOWLIST" -> {
                    handleUpdateWebAllowlist(payload)
                }
                "UPDATE_PACKAGE_POLICY" -> {
                    handleUpdatePackagePolicy(payload, db)
                }
                "UPDATE_DPC_PACKAGE" -> {
                    handleUpdateDpcPackage(payload)
                }
                "ROTATE_DEVICE_TOKEN" -> {
                    // Device id and token are passed through as parsed, without null checks here;
                    // acceptRotatedDeviceToken decides what to do with missing fields.
                    PolicyEnforcementHelper.acceptRotatedDeviceToken(
                        applicationContext,
                        payload.deviceId,
                        payload.deviceToken
                    )
                }
                "LOCK_DEVICE" -> {
                    handleLockDevice()
                }
                "EXECUTE_BREAK_GLASS_WIPE", "RELINQUISH_DEVICE_OWNER" -> {
                    handleRelinquishDeviceOwner(payload.action)
                }
                else -> {
                    Log.w(TAG, "Unknown FCM action: ${payload.action}")
                }
            }
        }
    }

    /**
     * Applies one package's new state, and both package_name and target_state must be present.
     * Each state that stores a row follows the same order: update PolicyMemoryCache, upsert the
     * row, then change the package through DevicePolicyManager. The label comes from the payload,
     * then the existing row, then resolveAppLabel, and discoveredAt keeps the existing row's value
     * or falls back to now.
     */
    private suspend fun handleUpdatePackagePolicy(payload: FcmPayload, db: PandoraDatabase) {
        val packageName = payload.packageName ?: run {
            Log.w(TAG, "UPDATE_PACKAGE_POLICY payload missing package_name")
            return
        }
        val targetState = payload.targetState ?: run {
            Log.w(TAG, "UPDATE_PACKAGE_POLICY payload missing target_state")
            return
        }

        // Without a DevicePolicyManager the method returns quietly, before the cache or the
        // database is touched.
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val adminComponent = DeviceAdminReceiver.getComponentName(applicationContext)
        val now = System.currentTimeMillis()

        when (targetState) {
            "APPROVED_VISIBLE" -> {
                // Approval sets both ownerApproved and partnerApproved to true, whatever the
                // existing row held.
                Log.i(TAG, "2-of-2 Quorum Approved: Unhiding package $packageName")
                PolicyMemoryCache.markApproved(packageName)
                
                val dao = db.appPolicyDao()
                val existing = dao.getPolicy(packageName)
                val appLabel = payload.appLabel ?: existing?.appLabel
                val resolvedAppLabel = resolveAppLabel(packageName, appLabel)
                val updatedPolicy = AppPolicyEntity(
                    packageName = packageName,
                    appLabel = resolvedAppLabel,
                    status = "APPROVED_VISIBLE",
                    ownerApproved = true,
                    partnerApproved = true,
                    discoveredAt = existing?.discoveredAt ?: now,
                    updatedAt = now
                )
                dao.upsertPolicy(updatedPolicy)
                // A failing DevicePolicyManager call is only logged. The cache and the row already
                // say APPROVED_VISIBLE, and the notification is still shown.
                try {
                    dpm.setApplicationHidden(adminComponent, packageName, false)
                    dpm.setPackagesSuspended(adminComponent, arrayOf(packageName), false)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to unhide/unsuspend package $packageName", e)
                }
                showApprovedNotification(resolvedAppLabel)
            }
            "DENIED_HIDDEN" -> {
                // Denial clears both approval flags, then hides and suspends the package,
                // notifies, and finally asks for it to be uninstalled.
                Log.i(TAG, "Package $packageName denied. Locking in hidden state.")
                PolicyMemoryCache.markDenied(packageName)

                val dao = db.appPolicyDao()
                val existing = dao.getPolicy(packageName)
                val appLabel = payload.appLabel ?: existing?.appLabel
                val resolvedAppLabel = resolveAppLabel(packageName, appLabel)
                val updatedPolicy = AppPolicyEntity(
                    packageName = packageName,
                    appLabel = resolvedAppLabel,
                    status = "DENIED_HIDDEN",
                    ownerApproved = false,
                    partnerApproved = false,
                    discoveredAt = existing?.discoveredAt ?: now,
                    updatedAt = now
                )
                dao.upsertPolicy(updatedPolicy)
                try {
                    dpm.setApplicationHidden(adminComponent, packageName, true)
                    dpm.setPackagesSuspended(adminComponent, arrayOf(packageName), true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to hide/suspend denied package $packageName", e)
                }
                showAllowanceExpiredNotification(resolvedAppLabel)
                // By the time of this call the row is already DENIED_HIDDEN and hiding has been
                // tried, so a package that does not get uninstalled is still recorded as denied.
                PolicyEnforcementHelper.uninstallPackage(applicationContext, packageName)
            }
            "UNINSTALLED" -> {
                // This state changes neither the cache nor the row; only the uninstall request is
                // made.
                Log.i(TAG, "Package $packageName targeted for silent uninstallation via policy update.")
                PolicyEnforcementHelper.uninstallPackage(applicationContext, packageName)
            }
            "SUSPENDED" -> {
                // Suspension keeps the existing approval flags, or false when no row exists. It
                // suspends without hiding, unlike DENIED_HIDDEN.
                Log.i(TAG, "Package $packageName suspended.")
                PolicyMemoryCache.markUnapproved(packageName)

                val dao = db.appPolicyDao()
                val existing = dao.getPolicy(packageName)
                val appLabel = payload.appLabel ?: existing?.appLabel
                val resolvedAppLabel = resolveAppLabel(packageName, appLabel)
                val updatedPolicy = AppPolicyEntity(
                    packageName = packageName,
                    appLabel = resolvedAppLabel,
                    status = "SUSPENDED",
                    ownerApproved = existing?.ownerApproved ?: false,
                    partnerApproved = existing?.partnerApproved ?: false,
                    discoveredAt = existing?.discoveredAt ?: now,
                    updatedAt = now
                )
                dao.upsertPolicy(updatedPolicy)
                try {
                    dpm.setPackagesSuspended(adminComponent, arrayOf(packageName), true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to suspend package $packageName", e)
                }
            }
            else -> {
                Log.w(TAG, "Unknown target_state in push payload: $targetState")
            }
        }
    }

    /**
     * Uninstalls the named package straight away, with no cache or database change here. A missing
     * package_name is logged and ignored.
     */
    private fun handleUninstallPackage(payload: FcmPayload) {
        val pkgName = payload.packageName ?: run {
            Log.w(TAG, "UNINSTALL_PACKAGE payload missing package_name")
            return
        }
        Log.i(TAG, "Initiating silent uninstallation for $pkgName via FCM push")
        PolicyEnforcementHelper.uninstallPackage(applicationContext, pkgName)
    }

    /**
     * Fetches the backend's package list for this device, stores denied entries locally, and
     * reconciles installed packages against the approved set. A missing device id or auth token
     * counts as not enrolled.
     */
    private suspend fun handleForceSyncAllowlist(db: PandoraDatabase) {
        val prefs = SecurePreferences.getInstance(applicationContext)
        val deviceId = prefs.deviceId
        val authToken = prefs.deviceAuthToken

        if (deviceId.isNullOrBlank() || authToken.isNullOrBlank()) {
            Log.w(TAG, "FORCE_SYNC_ALLOWLIST skipped: device is not enrolled")
            return
        }

        try {
            val api = ApiClient.getService(applicationContext)
            val response = api.getDevicePackages("Bearer $authToken", deviceId, null)
            if (response.isSuccessful) {
                // A successful response with no body becomes an empty list, so reconcile is then
                // called with an empty approved set.
                val packages = response.body()?.packages ?: emptyList()
                // Filter to only approved packages (both quorum checks true)
                val approvedPackages = packages
                    .filter { it.status == "APPROVED_VISIBLE" && it.ownerApproved && it.partnerApproved }
                    .map { it.packageName }
                    .toSet()
                val now = System.currentTimeMillis()
                // Backend UNINSTALLED entries are stored locally as DENIED_HIDDEN. discoveredAt keeps
                // the first-seen time of an existing row, and both approval flags come from the
                // backend.
                packages
                    .filter { it.status == "DENIED_HIDDEN" || it.status == "UNINSTALLED" }
                    .forEach {
                        PolicyMemoryCache.markDenied(it.packageName)
                        val dao = db.appPolicyDao()
                        // The backend label wins. Otherwise the label is resolved with no
                        // preferred value.
                        val resolvedAppLabel = it.appLabel ?: resolveAppLabel(it.packageName)
                        dao.upsertPolicy(
                            AppPolicyEntity(
                                packageName = it.packageName,
                                appLabel = resolvedAppLabel,
                                status = "DENIED_HIDDEN",
                                ownerApproved = it.ownerApproved,
                                partnerApproved = it.partnerApproved,
                                discoveredAt = dao.getPolicy(it.packageName)?.discoveredAt ?: now,
                                updatedAt = now
                            )
                        )
                    }
                Log.i(TAG, "Reconciling device against ${approvedPackages.size} approved packages from backend")
                PolicyEnforcementHelper.reconcileInstalledPackages(
                    applicationContext,
                    approvedPackages
                )
            } else {
                // A non-2xx reply only logs its status code, so neither the cache nor the database
                // changes.
                Log.e(TAG, "FORCE_SYNC_ALLOWLIST API call failed: HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Network and database exceptions are logged here and not rethrown, so one failed sync
            // does not affect other messages.
            Log.e(TAG, "Exception during FORCE_SYNC_ALLOWLIST", e)
        }
    }

    /**
     * Accepts allowed_domains either as a JSON array string or as a comma-separated list, and
     * hands the resulting list to ChromePolicyManager.
     */
    private fun handleUpdateWebAllowlist(payload: FcmPayload) {
        val rawDomains = payload.allowedDomains ?: run {
            Log.w(TAG, "UPDATE_WEB_ALLOWLIST payload missing allowed_domains")
            return
        }

        val domains = try {
            // Example: " a.com, ,b.com" takes the comma path and gives [a.com, b.com]. Entries
            // parsed from a JSON array are neither trimmed nor filtered for blanks.
            if (rawDomains.trim().startsWith("[")) {
                val jsonArray = JSONArray(rawDomains)
                (0 until jsonArray.length()).map { jsonArray.getString(it) }
            } else {
                rawDomains.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse allowed_domains", e)
            // On a parse error the allowlist is still applied, with an empty list.
            emptyList()
        }

        ChromePolicyManager.applyWebAllowlist(
            applicationContext,
            domains
        )
    }

    /**
     * Starts a self-update only when the pushed version_code is greater than the installed version
     * of this app. apk_url, sha256_checksum and version_code must all be present.
     */
    private fun handleUpdateDpcPackage(payload: FcmPayload) {
        val apkUrl = payload.apkUrl ?: run {
            Log.w(TAG, "UPDATE_DPC_PACKAGE payload missing apk_url")
            return
        }
        val sha256 = payload.sha256Checksum ?: run {
            Log.w(TAG, "UPDATE_DPC_PACKAGE payload missing sha256_checksum")
            return
        }
        val targetVersionCode = payload.versionCode ?: run {
            Log.w(TAG, "UPDATE_DPC_PACKAGE payload missing version_code")
            return
        }

        // If the version lookup throws, this stays 0, so any target version above 0 goes ahead
        // with the update.
        var currentVersionCode = 0L
        try {
            // Android 13 and later use the PackageInfoFlags overload; older releases use the
            // deprecated int-flags form. packageName here is this service's own package.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            currentVersionCode = pInfo.longVersionCode
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inspect current DPC package version", e)
        }

        // Example: a target of 42 against an installed 41 downloads; a target of 41 or lower is
        // skipped.
        if (targetVersionCode > currentVersionCode) {
            Log.i(TAG, "New DPC OTA update target version ($targetVersionCode) > current ($currentVersionCode). Proceeding with update...")
            OtaUpdateManager.downloadAndInstall(
                applicationContext,
                apkUrl,
                sha256
            )
        } else {
            Log.i(TAG, "Skipping DPC OTA update: target version ($targetVersionCode) is not newer than current ($currentVersionCode)")
        }
    }

    /**
     * Locks the screen at once. Without a DevicePolicyManager it returns, and an exception from
     * lockNow, such as one caused by missing admin rights, is only logged.
     */
    private fun handleLockDevice() {
        Log.i(TAG, "LOCK_DEVICE triggered. Calling dpm.lockNow()...")
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        try {
            dpm.lockNow()
        } catch (e: Exception) {
            Log.e(TAG, "Error executing lockNow", e)
        }
    }

    /**
     * Hands device-owner relinquishment to PolicyEnforcementHelper and notifies the user only if
     * that call returns without throwing. Failures are logged and not rethrown.
     */
    private suspend fun handleRelinquishDeviceOwner(action: String) {
        Log.w(TAG, "=================================================================")
        Log.w(TAG, "RELINQUISH DEVICE OWNER TRIGGERED ($action): NON-DESTRUCTIVE RELINQUISHMENT")
        Log.w(TAG, "=================================================================")
        try {
            PolicyEnforcementHelper.relinquishDeviceOwner(applicationContext)
            showUnenrollNotification()
            Log.i(TAG, "Successfully relinquished Device Owner mode non-destructively via $action")
        } catch (e: Exception) {
            Log.e(TAG, "Error executing non-destructive relinquishment for $action", e)
        }
    }

    /**
     * preferredLabel defaults to null for callers that have no label of their own; the choice of
     * label is left to PolicyEnforcementHelper.
     */
    private fun resolveAppLabel(packageName: String, preferredLabel: String? = null): String {
        return PolicyEnforcementHelper.resolveAppLabel(applicationContext, packageName, preferredLabel)
    }

    /**
     * Posts the approval notice on the shared policy channel. Creating a channel with an id that
     * already exists does not make a second channel, so calling this each time is allowed.
     */
    private fun showApprovedNotification(appLabel: String) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channelId = "pandora_policy_approvals"
            val channelName = "Policy Approvals"
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Alerts for newly approved applications"
            }
            notificationManager.createNotificationChannel(channel)

            val title = getString(R.string.package_approved_notification_title)
            val desc = getString(R.string.package_approved_notification_desc, appLabel)

            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_pandora)
                .setContentTitle(title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()

            // The notification id is the label's hash, so a second notice for the same label
            // replaces the first. The allowance-expired notice uses the same id for that label, so
            // the two replace each other too.
            notificationManager.notify(appLabel.hashCode(), notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to display approval notification", e)
        }
    }

    /**
     * Posts the unenroll notice at high priority on the same channel, keyed by the title's hash so
     * a repeat replaces the earlier one.
     */
    private fun showUnenrollNotification() {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channelId = "pandora_policy_approvals"
            val channelName = "Policy Approvals"
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Alerts for newly approved applications"
            }
            notificationManager.createNotificationChannel(channel)

            val title = getString(R.string.unenroll_notification_title)
            val desc = getString(R.string.unenroll_notification_desc)

            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_pandora)
                .setContentTitle(title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()

            notificationManager.notify(title.hashCode(), notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to display unenroll notification", e)
        }
    }

    /**
     * Uses the same channel id as the other notices but sets no description. The label-hash id
     * lets it replace an approval notice for the same app.
     */
    private fun showAllowanceExpiredNotification(appLabel: String) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channelId = "pandora_policy_approvals"
            val channelName = "Policy Approvals"
            // Only the id, name and importance are given here; the description set by the other
            // two notice methods is left out.
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)

            val title = getString(R.string.allowance_expired_title)
            val desc = getString(R.string.allowance_expired_desc, appLabel)

            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_pandora)
                .setContentTitle(title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()

            notificationManager.notify(appLabel.hashCode(), notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to display allowance expired notification", e)
        }
    }
}
