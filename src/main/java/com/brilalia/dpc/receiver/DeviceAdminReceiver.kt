package com.brilalia.dpc.receiver

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.worker.EnrollmentSyncWorker
import com.brilalia.dpc.worker.EnrollmentTimeoutWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's device admin component, named by every DevicePolicyManager call. When provisioning
 * completes it locks the device down, arms the enrollment timeout and enrolls with the token and
 * backend URL from the provisioning admin extras.
 */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {

    companion object {
        private const val TAG = "DeviceAdminReceiver"

        fun getComponentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, DeviceAdminReceiver::class.java)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        Log.i(TAG, "Provisioning complete; enforcing policies and enrolling")
        SecurePreferences.getInstance(context).provisionedAt = System.currentTimeMillis()
        PolicyEnforcementHelper.enforceTamperResistance(context)
        EnrollmentTimeoutWorker.enqueue(context)

        @Suppress("DEPRECATION")
        val extras = intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        val token = extras?.getString("enrollment_token")
        val apiUrl = extras?.getString("api_base_url")

        // The handshake stores the token before it calls the backend, so on failure the retry
        // worker finds it there.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!PolicyEnforcementHelper.enrollDevice(context, token, apiUrl)) {
                    Log.w(TAG, "Enrollment at provisioning failed; queueing EnrollmentSyncWorker")
                    EnrollmentSyncWorker.enqueue(context)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
