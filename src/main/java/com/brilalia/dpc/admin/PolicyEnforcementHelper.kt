/*
 * Carries out the device-owner side of enrollment and app policy. The enrollment handshake stores
 * backend credentials, seeds approved packages and schedules the recurring workers. Push-delivered
 * device tokens and the FCM token are kept in line with the backend, and the backend package list
 * is written into the local policy table and PolicyMemoryCache. Installed packages are then
 * unhidden, or hidden, suspended and uninstalled, against the allowlist. State is shared through
 * SecurePreferences, the app policy DAO and the memory cache, and the token and sync methods
 * return early until enrollment has stored a device id and auth token. Unenrollment undoes the
 * restrictions and clears that state before giving up device owner.
 */
package com.brilalia.dpc.admin

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.data.remote.model.EnrollDeviceRequest
import com.brilalia.dpc.data.remote.model.UpdateFcmTokenRequest
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.receiver.PackageUninstallReceiver
import com.brilalia.dpc.worker.DeadManSwitchWorker
import com.brilalia.dpc.worker.DeviceReconciliationWorker
import com.brilalia.dpc.worker.EnrollmentTimeoutWorker
import com.brilalia.dpc.worker.PackageEventSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Holds no state besides the log tag; every method fetches preferences, the database and system
 * services afresh on each call.
 */
object PolicyEnforcementHelper {
    private const val TAG = "PolicyEnforcementHelper"

    /**
     * Accepts a pushed replacement auth token only when the device is enrolled, both payload
     * values are non-blank, and the payload's device id equals the stored one; any other case
     * returns false and leaves preferences untouched. On success it returns true even if queuing
     * the reconciliation throws, because the token is already stored by then.
     */
    fun acceptRotatedDeviceToken(context: Context, deviceId: String?, deviceToken: String?): Boolean {
        val prefs = SecurePreferences.getInstance(context)
        if (!prefs.isEnrolled()) {
            Log.w(TAG, "ROTATE_DEVICE_TOKEN ignored: device is not enrolled")
            return false
        }

        if (deviceToken.isNullOrBlank() || deviceId.isNullOrBlank()) {
            Log.w(TAG, "ROTATE_DEVICE_TOKEN ignored: payload missing device_id or device_token")
            return false
        }

        if (deviceId != prefs.deviceId) {
            Log.w(TAG, "ROTATE_DEVICE_TOKEN ignored: addressed to another device")
            return false
        }

        // Written before the reconciliation is queued, so that work's authenticated calls read the
        // new token rather than the old one.
        prefs.deviceAuthToken = deviceToken
        Log.i(TAG, "Device token rotated by push; reconciling to prove it")
        runCatching { DeviceReconciliationWorker.enqueueImmediate(context) }
            .onFailure { Log.w(TAG, "Could not queue immediate reconciliation after token rotation", it) }
        return true
    }

    /**
     * Registers the device's FCM token with the backend. It's a no-op when the token
     * was already sent, or the device is not yet enrolled.
     *
     * @param knownToken A token already in hand (e.g. from FirebaseMessagingService.onNewToken).
     *                   If null, the cached token is used, or else the current token is read
     *                   from Firebase.
     * @return true if the backend now holds the current token; false if there is
     *         nothing to register or the update could not be confirmed.
     */
    suspend fun reconcileFcmToken(context: Context, knownToken: String? = null): Boolean {
        val prefs = SecurePreferences.getInstance(context)
        // Returns false before any Firebase or network call unless enrollment has stored both a
        // device id and an auth token.
        if (!prefs.isEnrolled()) return false

        val deviceId = prefs.deviceId ?: return false
        val authToken = prefs.deviceAuthToken ?: return false

        // Prefer a token already in hand, then a cached one, and only ask Firebase as a
        // last resort.
        val current = knownToken
            ?: prefs.fcmToken
            ?: try {
                // await suspends until the Firebase task completes; a failed task throws, which is
                // caught here and turned into null so the method returns false below.
                FirebaseMessaging.getInstance().token.await()
            } catch (exception: Exception) {
                Log.w(TAG, "FCM token still unavailable during reconciliation: ${exception.message}")
                null
            }
        if (current.isNullOrBlank()) return false

        // Cached before the backend call, so a later call finds the token in preferences and skips
        // Firebase even if this send fails.
        prefs.fcmToken = current

        // Already registered with the backend — nothing to do.
        if (current == prefs.lastSentFcmToken) return true

        // lastSentFcmToken is only updated on a 2xx response, so after a rejection or network
        // error the next call sees current differ from it and sends again.
        return try {
            val response = ApiClient.getService(context)
                .updateFcmToken(
                    authorization = "Bearer $authToken",
                    deviceId = deviceId,
                    request = UpdateFcmTokenRequest(current)
                )
            if (response.isSuccessful) {
                prefs.lastSentFcmToken = current
                Log.i(TAG, "Registered FCM token with backend for device $deviceId")
                true
            } else {
                Log.w(TAG, "Backend rejected FCM token update: HTTP ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register FCM token with backend", e)
            false
        }
    }

    /**
     * Plain alias that passes its arguments straight to performEnrollmentHandshake.
     */
    suspend fun enrollDevice(
        context: Context,
        enrollmentToken: String?,
        apiBaseUrl: String? = null
    ): Boolean = performEnrollmentHandshake(context, enrollmentToken, apiBaseUrl)

    /**
     * Returns false on a null enrollment token, a non-2xx response, a 2xx response with a null
     * body, or any thrown exception. On success it persists credentials and optional contact
     * fields, records approved packages, cancels the timeout worker, schedules the periodic
     * workers and re-enqueues pending package syncs, in that order.
     */
    suspend fun performEnrollmentHandshake(
        context: Context,
        enrollmentToken: String?,
        apiBaseUrl: String? = null
    ): Boolean {
        val prefs = SecurePreferences.getInstance(context)
        // Assigned even when null, before the null check inside the request below, so a null
        // argument still replaces the stored value.
        prefs.enrollmentToken = enrollmentToken
        if (!apiBaseUrl.isNullOrBlank()) {
            prefs.backendUrl = apiBaseUrl
            // Set before getService is called below, so the enrollment request already goes to the
            // new base URL.
            ApiClient.setBaseUrl(apiBaseUrl)
        }
        
        var fcmToken: String? = null
        try {
            // Uses the cached token first and asks Firebase only when none is stored; a blank
            // result becomes null so the request carries null rather than an empty string.
            fcmToken = prefs.fcmToken ?: FirebaseMessaging.getInstance().token.await()
            if (fcmToken.isNullOrBlank()) {
                fcmToken = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "FCM token not yet ready during enrollment handshake: ${e.message}")
        }

        // getSerial throws SecurityException when the caller lacks the needed privilege; the
        // fallback then uses Build.SERIAL unless it reads "unknown", else ANDROID_ID, and the
        // trailing elvis gives "unknown" if everything came back null.
        val serial = try {
            Build.getSerial()
        } catch (e: SecurityException) {
            Build.SERIAL.takeIf { it != "unknown" } ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } ?: "unknown"

        try {
            val service = ApiClient.getService(context)
            // The elvis on enrollmentToken returns false from inside the try before any network
            // call, after the token and base URL above have already been written.
            val request = EnrollDeviceRequest(
                enrollmentToken = enrollmentToken ?: return false,
                hardwareSerial = serial,
                fcmToken = fcmToken
            )

            val response = service.enrollDevice(request)
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    // A token in the x-device-token response header takes precedence over the
                    // token in the body.
                    val devAuthToken = response.headers()["x-device-token"] ?: body.token

                    prefs.deviceId = body.deviceId
                    prefs.deviceAuthToken = devAuthToken
                    // These optional fields are only written when non-blank, so a response that
                    // omits them leaves earlier stored values in place.
                    if (!body.holderEmail.isNullOrBlank()) {
                        prefs.holderEmail = body.holderEmail
                    }
                    if (!body.partnerEmail.isNullOrBlank()) {
                        prefs.partnerEmail = body.partnerEmail
                    }
                    if (!body.partnerDisplayName.isNullOrBlank()) {
                        prefs.partnerDisplayName = body.partnerDisplayName
                    }
                    // The enrollment request already carried this token, so recording it as last
                    // sent stops reconcileFcmToken from sending it again.
                    if (!fcmToken.isNullOrBlank()) {
                        prefs.fcmToken = fcmToken
                        prefs.lastSentFcmToken = fcmToken
                    }

                    // Each approved package is marked in the memory cache and upserted as
                    // APPROVED_VISIBLE with both approvals true; the label falls back to a
                    // humanized package name when the app is not installed.
                    val dao = PandoraDatabase.getInstance(context).appPolicyDao()
                    val now = System.currentTimeMillis()
                    body.approvedPackages.forEach { pkg ->
                        PolicyMemoryCache.markApproved(pkg)
                        dao.upsertPolicy(
                            AppPolicyEntity(
                                packageName = pkg,
                                appLabel = resolveAppLabel(context, pkg),
                                status = "APPROVED_VISIBLE",
                                ownerApproved = true,
                                partnerApproved = true,
                                updatedAt = now
                            )
                        )
                    }

                    Log.i(TAG, "Provisioning handshake successful: deviceId=${body.deviceId}, approved=${body.approvedPackages.size}")

                    // Cancel the timeout guard — enrollment succeeded
                    EnrollmentTimeoutWorker.cancel(context)

                    // Schedule the Dead Man's Switch worker
                    DeadManSwitchWorker.enqueuePeriodic(context)

                    // Schedule the periodic reconciliation loop
                    DeviceReconciliationWorker.enqueuePeriodic(context)

                    // Re-enqueue backend sync for packages still pending review
                    reconcilePendingPackages(context)

                    return true
                }
            } else {
                // Reading errorBody().string() consumes the error stream, so it is read only once
                // here for the log.
                Log.w(TAG, "Enrollment handshake returned HTTP ${response.code()}: ${response.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Enrollment handshake failed with network/system error", e)
        }
        // Reached for a null body, a non-2xx response or a caught exception.
        return false
    }

    /**
     * Re-enqueues a sync job for each row the DAO returns as pending review; any exception,
     * including one from the DAO query, is logged and swallowed.
     */
    suspend fun reconcilePendingPackages(context: Context) {
        try {
            val db = PandoraDatabase.getInstance(context)
            val dao = db.appPolicyDao()
            val pending = dao.getPendingReviewPolicies()

            if (pending.isNotEmpty()) {
                Log.i(TAG, "Reconciling ${pending.size} pending review packages with backend...")
                pending.forEach { policy ->
                    val appLabel = policy.appLabel ?: resolveAppLabel(context, policy.packageName)
                    val workRequest = PackageEventSyncWorker.buildWorkRequest(
                        packageName = policy.packageName,
                        appLabel = appLabel,
                        installedAt = policy.discoveredAt
                    )

                    // The unique name is per package, for example package_event_com.example.notes,
                    // and REPLACE means repeated calls leave a single job per package rather than
                    // stacking duplicates.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        "package_event_${policy.packageName}",
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
                    Log.i(TAG, "Re-enqueued PackageEventSyncWorker for pending package: ${policy.packageName}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reconciling pending packages", e)
        }
    }

    /**
     * Fetches the device's package list from the backend, records denied/uninstalled
     * packages as DENIED_HIDDEN, and reconciles installed packages against the
     * approved allowlist.
     *
     * No-ops if the device credentials are missing.
     */
    suspend fun syncApprovedPackagesFromBackend(context: Context) {
        val prefs = SecurePreferences.getInstance(context)
        val deviceId = prefs.deviceId ?: return
        val authToken = prefs.deviceAuthToken ?: return

        try {
            val service = ApiClient.getService(context)
            val response = service.getDevicePackages(
                authorization = "Bearer $authToken",
                deviceId = deviceId,
                status = null
            )

            if (!response.isSuccessful) {
                Log.w(TAG, "syncApprovedPackagesFromBackend: HTTP ${response.code()}")
                return
            }

            val body = response.body()
            // A null body becomes an empty list, which gives an empty allowlist, so
            // reconcileInstalledPackages then treats every package that is not exempt as
            // unapproved.
            val packages = body?.packages ?: emptyList()
            // A package needs all three conditions; one with status APPROVED_VISIBLE but
            // partnerApproved false is left out of the allowlist.
            val allowlist = packages
                .filter { pkg -> pkg.status == "APPROVED_VISIBLE" && pkg.ownerApproved && pkg.partnerApproved }
                .map { pkg -> pkg.packageName }
                .toSet()

            val db = PandoraDatabase.getInstance(context)
            val dao = db.appPolicyDao()
            val now = System.currentTimeMillis()

            // Only denied or uninstalled entries are written here, and both are stored as
            // DENIED_HIDDEN; approved rows are written later by reconcileInstalledPackages, and
            // only for packages present on the device.
            packages.forEach { pkg ->
                if (pkg.status == "DENIED_HIDDEN" || pkg.status == "UNINSTALLED") {
                    PolicyMemoryCache.markDenied(pkg.packageName)
                    dao.upsertPolicy(
                        AppPolicyEntity(
                            packageName = pkg.packageName,
                            appLabel = pkg.appLabel ?: resolveAppLabel(context, pkg.packageName),
                            status = "DENIED_HIDDEN",
                            ownerApproved = pkg.ownerApproved,
                            partnerApproved = pkg.partnerApproved,
                            updatedAt = now
                        )
                    )
                }
            }

            Log.i(TAG, "Startup sync: ${allowlist.size} approved packages from backend")
            // Called inside the same try, so an exception thrown during reconciliation is also
            // logged by the catch below.
            reconcileInstalledPackages(context, allowlist)
        } catch (e: Exception) {
            Log.e(TAG, "syncApprovedPackagesFromBackend failed", e)
        }
    }

    /**
     * Does nothing unless this app is device owner. All steps share one try, so an exception at
     * any step skips every later one; if granting the notification permission throws, for example,
     * auto-time is never required.
     */
    fun enforceTamperResistance(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null) {
            Log.e(TAG, "DevicePolicyManager service not found")
            return
        }

        // Resolved before the owner check because every policy call below is made on behalf of
        // this admin component.
        val admin = DeviceAdminReceiver.getComponentName(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "Application is not running as Device Owner; skipping DO-only restrictions.")
            return
        }

        try {
            // 1. Prevent factory reset
            dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            Log.d(TAG, "Enforced DISALLOW_FACTORY_RESET")

            // 2. Prevent adding user profiles
            dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            Log.d(TAG, "Enforced DISALLOW_ADD_USER")

            // 3. Prevent booting into safe mode
            dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            Log.d(TAG, "Enforced DISALLOW_SAFE_BOOT")

            // 4. Prevent unknown source installations
            dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            Log.d(TAG, "Enforced DISALLOW_INSTALL_UNKNOWN_SOURCES")

            // 5. Block uninstallation of Pandora's Lid DPC itself
            dpm.setUninstallBlocked(admin, context.packageName, true)
            Log.d(TAG, "Enforced setUninstallBlocked for ${context.packageName}")

            // 6. Force grant POST_NOTIFICATIONS on Android 13+ (API 33)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later POST_NOTIFICATIONS is a runtime permission, and a grant
                // state set by the device owner cannot be revoked by the user.
                dpm.setPermissionGrantState(
                    admin,
                    context.packageName,
                    "android.permission.POST_NOTIFICATIONS",
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                Log.d(TAG, "Enforced PERMISSION_GRANT_STATE_GRANTED for POST_NOTIFICATIONS")
            }

            // 7. Require automatic time
            dpm.setAutoTimeRequired(admin, true)
            Log.d(TAG, "Enforced setAutoTimeRequired")

        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException while enforcing tamper-resistance policies", e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error enforcing tamper-resistance policies", e)
        }
    }

    /**
     * Goes through every package the package manager lists, hidden ones included, except this app.
     * Approved ones are unhidden and unsuspended. Others with a PENDING_REVIEW row stay pending
     * but are hidden and suspended. All remaining packages are hidden, suspended, recorded as
     * DENIED_HIDDEN and passed to uninstallPackage.
     */
    suspend fun reconcileInstalledPackages(context: Context, approvedPackages: Set<String>) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val admin = DeviceAdminReceiver.getComponentName(context)
        val packageManager = context.packageManager
        val db = PandoraDatabase.getInstance(context)

        Log.i(TAG, "Reconciling installed packages against approved allowlist (size: ${approvedPackages.size})...")

        // 1. Get all exempt packages
        val exemptPackages = EssentialWelfareRegistry.getAllExemptPackages()

        // 2. Seed PolicyMemoryCache with the approved and exempt packages
        val allApprovedAndExempt = approvedPackages + exemptPackages
        // Seeded with the union before any package state changes; for an allowlist {a} and exempt
        // set {b} the cache receives {a, b}.
        PolicyMemoryCache.initFromDatabase(allApprovedAndExempt)

        // 3. Reconcile all installed apps
        val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // MATCH_UNINSTALLED_PACKAGES lists the packages already hidden by setApplicationHidden
            // too, so held apps are decided again.
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.MATCH_UNINSTALLED_PACKAGES.toLong()))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)
        }

        packages.forEach { appInfo ->
            val pkg = appInfo.packageName
            // Skipping this app keeps the controller from hiding or suspending itself.
            if (pkg == context.packageName) return@forEach

            // Either backend explicitly included them, or they are exempt essentials
            val isAlwaysOnSystemAllowed = SystemAppExemptionHelper.isAutoExempt(pkg, appInfo)
            val isApproved = approvedPackages.contains(pkg) ||
                EssentialWelfareRegistry.isExempt(pkg) ||
                isAlwaysOnSystemAllowed

            // Computed for every package, including pending ones whose row is not rewritten.
            val rawLabel = packageManager.getApplicationLabel(appInfo).toString()
            val now = System.currentTimeMillis()

            if (isApproved) {
                // Unhide/unsuspend the app
                try {
                    dpm.setApplicationHidden(admin, pkg, false)
                    dpm.setPackagesSuspended(admin, arrayOf(pkg), false)
                    // Also update Database if it's explicitly approved or exempt
                    if (approvedPackages.contains(pkg) || EssentialWelfareRegistry.isExempt(pkg)) {
                        db.appPolicyDao().upsertPolicy(
                            AppPolicyEntity(
                                packageName = pkg,
                                appLabel = rawLabel,
                                status = "APPROVED_VISIBLE",
                                ownerApproved = true,
                                partnerApproved = true,
                                updatedAt = now
                            )
                        )
                    }
                    Log.d(TAG, "Package $pkg reconciled to APPROVED_VISIBLE")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to unhide approved package $pkg during reconciliation", e)
                }
            } else {
                val policyDao = db.appPolicyDao()
                // A package with no row gets null here and falls through to the deny branch.
                val existingPolicy = policyDao.getPolicy(pkg)

                if (existingPolicy?.status == "PENDING_REVIEW") {
                    // Preserve PENDING_REVIEW but ensure it is hidden/suspended
                    try {
                        dpm.setApplicationHidden(admin, pkg, true)
                        dpm.setPackagesSuspended(admin, arrayOf(pkg), true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to hide/suspend pending package $pkg during reconciliation", e)
                    }
                    Log.d(TAG, "Package $pkg preserved as PENDING_REVIEW (hidden/suspended)")
                } else {
                    // Package is either unknown or already denied.
                    // All non-approved apps are immediately hidden/suspended.
                    try {
                        dpm.setApplicationHidden(admin, pkg, true)
                        dpm.setPackagesSuspended(admin, arrayOf(pkg), true)
                        // Keeps the first-seen time across repeated denials and uses now only for
                        // a package with no row yet.
                        val discoveredAt = existingPolicy?.discoveredAt ?: now
                        policyDao.upsertPolicy(
                            AppPolicyEntity(
                                packageName = pkg,
                                appLabel = rawLabel,
                                status = "DENIED_HIDDEN",
                                ownerApproved = false,
                                partnerApproved = false,
                                discoveredAt = discoveredAt,
                                updatedAt = now
                            )
                        )
                        Log.d(TAG, "Package $pkg reconciled to DENIED_HIDDEN")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to hide unapproved package $pkg during reconciliation", e)
                    }

                    // Dispatch silent full uninstall deletion for non-approved apps
                    uninstallPackage(context, pkg)
                }
            }
        }

    }

    /**
     * Fires a silent system uninstallation for the given package via PackageInstaller.
     */
    fun uninstallPackage(context: Context, packageName: String): Boolean {
        // A blank name returns false before any package manager lookup.
        if (packageName.isBlank()) return false

        // Safety: do not uninstall the DPC itself
        if (packageName == context.packageName) {
            Log.w(TAG, "Safety Invariant: Cannot uninstall Pandora's Lid DPC itself")
            return false
        }

        // Safety: do not uninstall welfare-exempt packages
        if (EssentialWelfareRegistry.isExempt(packageName)) {
            Log.w(TAG, "Safety Invariant: Cannot uninstall essential medical/welfare application: $packageName")
            return false
        }

        // Safety: do not uninstall critical system apps. MATCH_UNINSTALLED_PACKAGES lets a package
        // that was hidden before its uninstall still resolve.
        val packageManager = context.packageManager
        // System or updated-system packages return false. A missing package also returns false,
        // but any other lookup failure is only logged and the uninstall is still attempted.
        try {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.MATCH_UNINSTALLED_PACKAGES.toLong()))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
            }
            if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                Log.w(TAG, "Safety Invariant: Cannot uninstall core OEM/carrier system application: $packageName")
                return false
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.i(TAG, "Package $packageName is not installed on device; skipping uninstall.")
            return false
        } catch (e: Exception) {
            Log.w(TAG, "Could not inspect application info for $packageName", e)
        }

        return try {
            val packageInstaller = packageManager.packageInstaller
            // The explicit component plus the package extra let PackageUninstallReceiver tell
            // which package a status callback belongs to.
            val callbackIntent = Intent(context, PackageUninstallReceiver::class.java).apply {
                action = "com.brilalia.dpc.PACKAGE_UNINSTALLED_STATUS"
                putExtra("extra_uninstalled_package", packageName)
            }
            
            // From API 31 a PendingIntent must state its mutability; it is mutable so the
            // installer can add its status extras to the broadcast.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            
            // The request code comes from the package name's hash so each package gets its own
            // PendingIntent; two names with the same hash would share one, and FLAG_UPDATE_CURRENT
            // would replace the earlier extra.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                packageName.hashCode(),
                callbackIntent,
                flags
            )
            
            // The call only dispatches the request, so true means sent; the actual outcome arrives
            // later as a broadcast to the receiver.
            packageInstaller.uninstall(packageName, pendingIntent.intentSender)
            Log.i(TAG, "Dispatched silent PackageInstaller.uninstall for package $packageName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dispatch silent PackageInstaller.uninstall for $packageName", e)
            false
        }
    }

    /**
     * Order of preference: the given label when it is non-blank and differs from the package name,
     * then the installed app's label under the same rule, then humanizePackageName.
     * GET_UNINSTALLED_PACKAGES lets hidden packages still resolve, and any lookup failure goes to
     * the humanized name.
     */
    fun resolveAppLabel(context: Context, packageName: String, preferredLabel: String? = null): String {
        if (!preferredLabel.isNullOrBlank() && preferredLabel != packageName) {
            return preferredLabel
        }

        val packageManager = context.packageManager
        return try {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_UNINSTALLED_PACKAGES.toLong()))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
            }
            packageManager.getApplicationLabel(appInfo).toString().takeIf { it.isNotBlank() && it != packageName }
                ?: humanizePackageName(packageName)
        } catch (e: Exception) {
            humanizePackageName(packageName)
        }
    }

    fun resolvePartnerName(
        displayName: String?,
        email: String?,
        fallback: String = "your partner"
    ): String {
        displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return email
            ?.substringBefore('@')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: fallback
    }

    /**
     * Builds a readable name from a package name. For example org.acme.reader.android loses
     * "org.", then its trailing "android" segment, and becomes Acme Reader, while
     * com.example.notes_app becomes Notes App.
     */
    fun humanizePackageName(packageName: String): String {
        if (packageName.isBlank()) return packageName
        var stripped = packageName.trim()
        // Only the first matching prefix in each list is stripped, and the length check stops a
        // bare prefix such as "com." from being reduced to an empty string.
        for (prefix in listOf("com.example.", "org.example.", "net.example.", "uk.co.", "co.uk.")) {
            if (stripped.startsWith(prefix, ignoreCase = true) && stripped.length > prefix.length) {
                stripped = stripped.substring(prefix.length)
                break
            }
        }
        for (prefix in listOf("com.", "org.", "net.", "io.", "co.", "edu.", "gov.", "me.", "dev.", "ai.", "app.")) {
            if (stripped.startsWith(prefix, ignoreCase = true) && stripped.length > prefix.length) {
                stripped = stripped.substring(prefix.length)
                break
            }
        }
        var segments = stripped.split('.').filter { it.isNotBlank() }
        // Returns the original name when nothing but dots is left, as for "com...".
        if (segments.isEmpty()) return packageName
        // Suffix and leading-vendor segments are dropped only while more than one segment remains,
        // so a single segment is never removed.
        if (segments.size > 1 && segments.last().lowercase() in setOf("music", "android", "mobile", "client", "ui")) {
            segments = segments.dropLast(1)
        }
        // The second check covers a leading "android" left behind after "google" was dropped:
        // google.android.notes ends as ["notes"].
        if (segments.size > 1 && segments.first().lowercase() in setOf("google", "android")) {
            segments = segments.drop(1)
        }
        if (segments.size > 1 && segments.first().lowercase() in setOf("android")) {
            segments = segments.drop(1)
        }
        // Underscores and hyphens split words, and only each word's first letter is title-cased
        // while the rest keeps its case.
        val words = segments.flatMap { segment -> segment.split('_', '-').filter { it.isNotBlank() } }
            .map { it.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() } }
        return words.joinToString(" ").ifBlank { packageName }
    }

    /**
     * The steps are ordered so that device-owner calls (unhiding, clearing restrictions,
     * unblocking uninstall) all run before clearDeviceOwnerApp, because those calls need owner
     * status. Each step has its own catch, so a failure in one step does not stop the later ones.
     */
    suspend fun relinquishDeviceOwner(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val admin = DeviceAdminReceiver.getComponentName(context)
        val packageManager = context.packageManager
        val db = PandoraDatabase.getInstance(context)

        Log.i(TAG, "Executing Cooperative Device Unenrollment (Relinquish Device Owner)")

        // 1. Unhide and unsuspend all installed non-system packages
        val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_UNINSTALLED_PACKAGES.toLong()))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)
        }

        packages.forEach { appInfo ->
            val pkg = appInfo.packageName
            // System packages are skipped in this pass; any that were hidden and recorded in the
            // policy table are unhidden by the database pass below.
            if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) return@forEach
            try {
                dpm.setApplicationHidden(admin, pkg, false)
                dpm.setPackagesSuspended(admin, arrayOf(pkg), false)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unhide/unsuspend $pkg during unenrollment", e)
            }
        }

        // 2. Unhide any packages recorded in the database
        try {
            val dbPolicies = db.appPolicyDao().getAllPolicies()
            dbPolicies.forEach { policy ->
                try {
                    dpm.setApplicationHidden(admin, policy.packageName, false)
                    dpm.setPackagesSuspended(admin, arrayOf(policy.packageName), false)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to unhide/unsuspend ${policy.packageName} from DB", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching policies during unenrollment", e)
        }

        // 3. Clear all device user restrictions
        try {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            // Nested so a failure here does not skip unblocking uninstall; a throw from any
            // clearUserRestriction call above does skip it, because both share the outer try.
            try {
                dpm.setAutoTimeRequired(admin, false)
            } catch (e: Exception) {
                // Ignore if setting auto-time fails
            }
            Log.i(TAG, "Cleared user restrictions")

            // 4. Unblock uninstallation of Pandora's Lid DPC itself
            dpm.setUninstallBlocked(admin, context.packageName, false)
            Log.i(TAG, "Unblocked DPC uninstallation")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing restrictions", e)
        }

        // 5. Clear local persistence and stop recurring workers
        // The workers cancelled here may include the one running this function, so the block runs
        // NonCancellable; otherwise the cancellation would stop it before the database is cleared.
        withContext(NonCancellable) {
            try {
                PolicyMemoryCache.clear()
                try { DeadManSwitchWorker.cancel(context) } catch (e: Exception) {}
                try { EnrollmentTimeoutWorker.cancel(context) } catch (e: Exception) {}
                try { DeviceReconciliationWorker.cancel(context) } catch (e: Exception) {}
                // Cancels every remaining job of this app, including the per-package sync jobs,
                // not only the three named workers.
                try { WorkManager.getInstance(context).cancelAllWork() } catch (e: Exception) {}
                // Preferences are cleared before the database, so an exception thrown here skips
                // clearAllTables, which sits in the same try.
                SecurePreferences.getInstance(context).clear()
                // Run on the IO dispatcher because Room rejects clearAllTables on the main thread.
                withContext(Dispatchers.IO) {
                    db.clearAllTables()
                }
                Log.i(TAG, "Cleared local persistence")
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing local persistence", e)
            }
        }

        // 6. Relinquish Device Owner
        try {
            // Checked first so a device where this app is no longer owner only logs, rather than
            // reaching clearDeviceOwnerApp.
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                dpm.clearDeviceOwnerApp(context.packageName)
                Log.i(TAG, "Successfully relinquished Device Owner status")
            } else {
                Log.w(TAG, "Application is not running as Device Owner; skipping clearDeviceOwnerApp.")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException clearing Device Owner", e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error clearing Device Owner", e)
        }
    }
}
