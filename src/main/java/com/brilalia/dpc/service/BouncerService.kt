package com.brilalia.dpc.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import com.brilalia.dpc.R
import com.brilalia.dpc.admin.ChromePolicyManager
import com.brilalia.dpc.admin.EssentialWelfareRegistry
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.admin.SystemAppExemptionHelper
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.ui.AppHeldRequestActivity
import com.brilalia.dpc.worker.DeadManSwitchWorker
import com.brilalia.dpc.worker.DeviceReconciliationWorker
import com.brilalia.dpc.worker.EnrollmentSyncWorker
import com.brilalia.dpc.worker.PackageEventSyncWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground Bouncer Service.
 *
 * Runs as a foreground service to intercept new package installations
 * dynamically (PACKAGE_ADDED) and through installer session commits, enforcing immediate hiding.
 */
class BouncerService : Service() {

    companion object {
        private const val TAG = "BouncerService"
        private const val NOTIFICATION_ID = 1001

        // Device-critical system and Google infrastructure packages.
        internal val DEVICE_CRITICAL_PACKAGES = setOf(
            "com.google.android.gms",               // Google Play Services
            "com.android.vending",                  // Google Play Store
            "com.google.android.gsf",               // Google Services Framework
            "com.google.android.gms.setup",         // Device initial setup
            "com.google.android.dialer",            // Google Phone
            "com.android.dialer",                   // Stock dialer
            "com.google.android.apps.messaging",    // Google Messages
            "com.android.mms",                      // Stock Mms
            "com.google.android.packageinstaller",  // PackageInstaller
            "com.android.packageinstaller",         // PackageInstaller (fallback)
            "com.android.settings",                 // Android Settings
        )

        fun start(context: Context) {
            val intent = Intent(context, BouncerService::class.java)
            context.startForegroundService(intent)
        }
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "BouncerService initializing...")
        // startForeground is called first because start() uses startForegroundService, and the
        // system requires the service to promote itself shortly after that call.
        startForeground(NOTIFICATION_ID, buildForegroundNotification())

        // Register dynamic Broadcast receiver for installations
        registerDynamicPackageReceiver()

        // Register session callback for silent installs committed via PackageInstaller APIs
        registerInstallerSessionCallback()

        // Configure browser web allowlist initially
        ChromePolicyManager.applyWebAllowlist(this, emptyList())

        // If this device has a saved enrollment token but hasn't completed
        // registration, re-enqueue the enrollment worker.
        val prefs = SecurePreferences.getInstance(this)
        val savedToken = prefs.enrollmentToken
        // With neither an enrollment nor a saved token, no workers are armed and nothing is
        // reconciled.
        if (!prefs.isEnrolled() && !savedToken.isNullOrBlank()) {
            Log.i(TAG, "Device has pending enrollment token. Enqueueing EnrollmentSyncWorker...")
            EnrollmentSyncWorker.enqueue(this)
        } else if (prefs.isEnrolled()) {
            // Already enrolled — re-arm the periodic workers and reconcile
            // package state with the backend.
            DeadManSwitchWorker.enqueuePeriodic(this)
            DeviceReconciliationWorker.enqueuePeriodic(this)
            // Reconciliation runs on the IO scope so onCreate returns without waiting on the
            // database or the backend.
            serviceScope.launch {
                PolicyEnforcementHelper.reconcilePendingPackages(this@BouncerService)
                PolicyEnforcementHelper.syncApprovedPackagesFromBackend(this@BouncerService)
            }
        }

        Log.i(TAG, "BouncerService successfully active and monitoring package installs.")
    }

    /**
     * A sticky restart may deliver a null intent, which is fine because all setup happens in
     * onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY tells the system to relaunch this service if it's killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister is guarded separately so a failure in the receiver does not skip the
        // session callback.
        if (packageReceiver != null) {
            try {
                unregisterReceiver(packageReceiver)
            } catch (e: Exception) {
                Log.w(TAG, "Error unregistering packageReceiver", e)
            }
        }
        if (sessionCallback != null) {
            try {
                packageManager.packageInstaller.unregisterSessionCallback(sessionCallback!!)
            } catch (e: Exception) {
                Log.w(TAG, "Error unregistering sessionCallback", e)
            }
        }
        // Reconciliation and policy writes still running stop here; the next start reconciles.
        serviceScope.cancel()
        Log.i(TAG, "BouncerService destroyed.")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var packageReceiver: BroadcastReceiver? = null

    private fun registerDynamicPackageReceiver() {
        packageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == Intent.ACTION_PACKAGE_ADDED) {
                    // The package name comes from the "package:" data URI, which is the only
                    // scheme the filter accepts.
                    val packageName = intent.data?.schemeSpecificPart ?: return
                    val isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    
                    // Fast-path bypass: if the package is an update (REPLACING) to an app that
                    // was already approved, we skip Bouncer overhead.
                    if (isReplacing && PolicyMemoryCache.isApproved(packageName)) {
                        Log.d(TAG, "Approved package update for $packageName. Skipping.")
                        return
                    }

                    Log.i(TAG, "[DYNAMIC-BOUNCER] Intercepted ACTION_PACKAGE_ADDED (replacing=$isReplacing) for: $packageName")
                    handleInterceptedPackage(packageName)
                }
            }
        }

        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
            addDataScheme("package")
        }
        // From TIRAMISU on, an explicit export flag is passed; it is exported so the system-sent
        // package broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, packageReceiver!!, filter, ContextCompat.RECEIVER_EXPORTED)
        } else {
            registerReceiver(packageReceiver, filter)
        }
    }

    private var sessionCallback: PackageInstaller.SessionCallback? = null

    private fun registerInstallerSessionCallback() {
        val packageInstaller = packageManager.packageInstaller
        sessionCallback = object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}

            override fun onFinished(sessionId: Int, success: Boolean) {
                // Failed or abandoned sessions installed nothing, so there is nothing to hide.
                if (!success) return
                try {
                    // The session info can be null once the session is gone, in which case the
                    // install is left to the PACKAGE_ADDED receiver.
                    val sessionInfo = packageInstaller.getSessionInfo(sessionId)
                    val packageName = sessionInfo?.appPackageName
                    // The label the installer declared for this session, if any.
                    val declaredLabel = sessionInfo?.appLabel?.toString()
                    if (packageName != null) {
                        Log.i(TAG, "[SESSION-BOUNCER] Session finished for package: $packageName (label: $declaredLabel)")
                        // The same install can reach this method from both the session callback
                        // and the broadcast; the unique work name below keeps a single pending
                        // sync per package.
                        handleInterceptedPackage(packageName, preferredLabel = declaredLabel)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error inspecting finished installer session $sessionId", e)
                }
            }
        }
        packageInstaller.registerSessionCallback(sessionCallback!!)
    }

    /**
     * Immediately suspends and hides the target package, logs it in the DB,
     * and triggers PackageEventSyncWorker to send the event to the backend.
     */
    private fun handleInterceptedPackage(
        packageName: String,
        preferredLabel: String? = null,
    ) {
        val startTime = System.currentTimeMillis()
        val appContext = applicationContext

        // Self-bypass (DPC's own packageName).
        if (packageName == appContext.packageName) return

        // Fast-path bypass so we don't re-suspend an app that was already approved.
        if (PolicyMemoryCache.isApproved(packageName)) {
            Log.i(TAG, "Package $packageName is pre-approved in PolicyMemoryCache. Permitting.")
            return
        }

        // Fast-path bypass for system, Google and essential-welfare apps.
        if (SystemAppExemptionHelper.isAutoExempt(packageManager, packageName)) {
            Log.i(TAG, "Package $packageName is auto-exempt (Google/system namespace or essential welfare). Permitting.")
            // Cache as approved so subsequent installs-or-updates
            // don't re-enter this branch.
            PolicyMemoryCache.markApproved(packageName)

            // Welfare-exempt apps stay visible, but still get an
            // APPROVED_VISIBLE policy row and a package event sent to the backend.
            if (EssentialWelfareRegistry.isExempt(packageName)) {
                val appLabel = PolicyEnforcementHelper.resolveAppLabel(
                    this,
                    packageName,
                    preferredLabel,
                )
                // One timestamp is shared by the database row and the sync request so both carry
                // the same timestamp.
                val now = System.currentTimeMillis()
                serviceScope.launch {
                    try {
                        val appPolicyDao = PandoraDatabase.getInstance(applicationContext).appPolicyDao()
                        val policyEntity = AppPolicyEntity(
                            packageName = packageName,
                            appLabel = appLabel,
                            status = "APPROVED_VISIBLE",
                            ownerApproved = true,
                            partnerApproved = true,
                            updatedAt = now,
                            discoveredAt = now,
                        )
                        appPolicyDao.upsertPolicy(policyEntity)
                        Log.d(TAG, "Persisted welfare-exempt $packageName in Room DB as APPROVED_VISIBLE")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error persisting welfare-exempt policy for $packageName", e)
                    }
                }
                val welfareRequest = PackageEventSyncWorker.buildWorkRequest(
                    packageName = packageName,
                    appLabel = appLabel,
                    installedAt = now,
                    isWelfareExempt = true,
                )
                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "package_event_$packageName",
                    ExistingWorkPolicy.REPLACE,
                    welfareRequest,
                )
            }
            // Auto-exempt packages that are not welfare-exempt are only cached, with no database
            // row and no backend event.
            return
        }

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null) {
            Log.e(TAG, "DevicePolicyManager not found!")
            return
        }
        val adminComponent = DeviceAdminReceiver.getComponentName(this)

        // 1. Hide the package through the DPM pending review.
        try {
            // Hiding happens before the label lookup, database write and sync so the app
            // disappears as early as possible. If this call throws, the suspend call below is
            // skipped because both share one try.
            val hiddenSuccess = dpm.setApplicationHidden(adminComponent, packageName, true)
            // Also suspend so the icon is greyed and launch is refused.
            dpm.setPackagesSuspended(adminComponent, arrayOf(packageName), true)
            // Latency counts from method entry, so it includes the cache and exemption checks.
            val latency = System.currentTimeMillis() - startTime
            Log.i(TAG, "[BOUNCER-ENFORCED] Package $packageName hidden: $hiddenSuccess in ${latency}ms.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to hide/suspend package $packageName", e)
        }

        // 2. Resolve the consumer-facing name, preferring the installer-declared
        // label passed in from the session callback when available.
        val naturalAppName = PolicyEnforcementHelper.resolveAppLabel(
            this,
            packageName,
            preferredLabel,
        )
        Log.i(TAG, "Resolved natural app name for $packageName -> \"$naturalAppName\"")

        // 3. Persist policy entry locally (state = PENDING_REVIEW)
        val now = System.currentTimeMillis()
        // The write is asynchronous, so the sync worker and the alert may run before the row
        // exists.
        serviceScope.launch {
            try {
                val appPolicyDao = PandoraDatabase.getInstance(applicationContext).appPolicyDao()
                val policyEntity = AppPolicyEntity(
                    packageName = packageName,
                    appLabel = naturalAppName,
                    status = "PENDING_REVIEW",
                    ownerApproved = false,
                    partnerApproved = false,
                    updatedAt = now,
                    discoveredAt = now,
                )
                appPolicyDao.upsertPolicy(policyEntity)
                Log.d(TAG, "Persisted $packageName in Room DB as PENDING_REVIEW")
            } catch (e: Exception) {
                Log.e(TAG, "Error persisting policy for $packageName", e)
            }
        }

        // 4. Enqueue worker to sync the event to the backend
        val pendingRequest = PackageEventSyncWorker.buildWorkRequest(
            packageName = packageName,
            appLabel = naturalAppName,
            installedAt = now,
        )
        val workManager = WorkManager.getInstance(appContext)
        // REPLACE drops any earlier queued event for this package in favour of this one.
        workManager.enqueueUniqueWork(
            "package_event_$packageName",
            ExistingWorkPolicy.REPLACE,
            pendingRequest,
        )

        // 5. Show local notification and alert immediately
        showInterceptionAlert(packageName, naturalAppName)
    }

    /**
     * Shows a prominent local status notification and launches the interception dashboard alert.
     */
    private fun showInterceptionAlert(packageName: String, appLabel: String) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channelId = "pandora_policy_events"
            // Creating a channel that already exists does not reset settings the user has changed,
            // so this is safe to repeat on every alert.
            val channel = NotificationChannel(
                channelId,
                "Policy Interception",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for newly installed and hidden applications pending dual-review"
            }
            notificationManager.createNotificationChannel(channel)

            // Trigger launch of AppHeldRequestActivity in high priority
            val targetIntent = Intent(this, AppHeldRequestActivity::class.java).apply {
                putExtra("package_name", packageName)
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses
                // an open review screen instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // The package hash is used as the request code so each package gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same package is
            // intercepted again, and an immutability flag is mandatory from Android 12 on.
            val pendingTargetIntent = PendingIntent.getActivity(
                this,
                packageName.hashCode(),
                targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The notification uses a static title and the resolved app label as its text.
            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_pandora)
                .setContentTitle(getString(R.string.package_hidden_notification_title))
                .setContentText("$appLabel has been hidden pending accountability partner approval.")
                .setContentIntent(pendingTargetIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()

            // Using the same hash as the notification ID means a repeat alert for a package
            // replaces its earlier notification rather than adding another.
            notificationManager.notify(packageName.hashCode(), notification)

            // Directly start the request review page
            startActivity(targetIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to display alert notification", e)
        }
    }

    /**
     * Creates the minimal ongoing notification required to satisfy [startForeground],
     * posted on a silent [NotificationManager.IMPORTANCE_MIN] channel with
     * [NotificationCompat.PRIORITY_MIN] and [NotificationCompat.CATEGORY_SERVICE].
     */
    private fun buildForegroundNotification(): Notification {
        val channelId = "pandora_bouncer_silent"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Delete the legacy channel if it exists from earlier builds.
        try { nm.deleteNotificationChannel("pandora_bouncer_service") } catch (e: Exception) {
            Log.w(TAG, "Could not delete legacy notification channel", e)
        }
        val channel = NotificationChannel(
            channelId,
            "Pandora Guard",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Silent background protection"
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_pandora)
            .setContentTitle("Pandora's Lid")
            .setContentText("Guarding installed applications")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }
}
