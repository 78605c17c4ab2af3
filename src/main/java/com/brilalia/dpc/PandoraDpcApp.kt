package com.brilalia.dpc

import android.app.Application
import android.content.Context
import android.util.Log
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.service.BouncerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Core Application class.
 *
 * - Runs background work in [applicationScope].
 * - Seeds the in-memory [PolicyMemoryCache] from the local database.
 * - Starts the [BouncerService].
 */
class PandoraDpcApp : Application() {

    /**
     * Application scope running on a supervisor job and the IO dispatcher.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "PandoraDpcApp initializing...")

        // 1. Preload policy cache from local database asynchronously
        preloadPolicyCache()

        // 2. Start BouncerService
        try {
            BouncerService.start(this)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start BouncerService", e)
        }
    }

    /**
     * Seeds the [PolicyMemoryCache] with the currently approved packages.
     */
    private fun preloadPolicyCache() {
        applicationScope.launch {
            try {
                val dao = PandoraDatabase.getInstance(this@PandoraDpcApp).appPolicyDao()
                val approvedPackages = dao.getApprovedPackageNames()
                PolicyMemoryCache.initFromDatabase(approvedPackages)
                Log.i(TAG, "PolicyMemoryCache successfully primed with ${approvedPackages.size} approved packages.")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to preload PolicyMemoryCache from database", e)
            }
        }
    }

    companion object {
        private const val TAG = "PandoraDpcApp"
    }
}
