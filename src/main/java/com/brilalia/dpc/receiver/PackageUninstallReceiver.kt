/*
 * Handles the result broadcast of a silent uninstall. On success it drops the package from the
 * in-memory policy cache, then marks its database row uninstalled on a background thread. Any
 * other status is only logged.
 */
package com.brilalia.dpc.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives PackageInstaller's outcome for the silent uninstalls that
 * PolicyEnforcementHelper.uninstallPackage dispatches.
 */
class PackageUninstallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PackageUninstallReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without the package extra are ignored.
        val packageName = intent.getStringExtra("extra_uninstalled_package") ?: return
        // A missing status counts as failure, so only an explicit STATUS_SUCCESS goes on.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.w(TAG, "Uninstall of $packageName not completed: status=$status, ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            return
        }

        Log.i(TAG, "Package $packageName uninstalled")
        // The cache is evicted synchronously, before the database write, so the in-memory view
        // changes even if the write below fails.
        PolicyMemoryCache.evict(packageName)
        // goAsync keeps the broadcast alive until finish runs in the finally block, whether the
        // update succeeded or threw.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                PandoraDatabase.getInstance(context).appPolicyDao()
                    .updatePolicy(packageName, AppPolicyEntity.STATUS_UNINSTALLED)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record uninstall of $packageName", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
