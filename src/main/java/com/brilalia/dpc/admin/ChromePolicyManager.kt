package com.brilalia.dpc.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.brilalia.dpc.receiver.DeviceAdminReceiver

/**
 * Manages Chrome's managed configuration as the device owner.
 *
 * Sets `URLBlocklist = ["*"]` and a `URLAllowlist` built from [DEFAULT_ALLOWLIST]
 * plus the domains the caller has approved.
 */
object ChromePolicyManager {

    private const val TAG = "ChromePolicyManager"

    const val CHROME_PACKAGE = "com.android.chrome"

    /**
     * Baseline domains that are always allowed in Chrome. Approved domains are
     * appended to this baseline in [applyWebAllowlist].
     */
    val DEFAULT_ALLOWLIST = listOf(
        // 3-D Secure / CardinalCommerce verification flows
        "*.cardinalcommerce.com",
        "*.arcot.com",
        "*.securecode.com",
        // OAuth sign-in pages
        "accounts.google.com",
        "login.microsoftonline.com",
        "appleid.apple.com",
        // Android system connectivity check
        "connectivitycheck.gstatic.com",
        // App infrastructure
        "*.vendor.example",
        "api.vendor.example"
    )

    /**
     * Applies `URLBlocklist = ["*"]` and the allow-list as `URLAllowlist` to Chrome
     * via [DevicePolicyManager.setApplicationRestrictions].
     *
     * @param context         App context for DPM access.
     * @param approvedDomains Additional domains to allow on top of [DEFAULT_ALLOWLIST].
     * @return `true` if the restrictions were applied, `false` otherwise.
     */
    fun applyWebAllowlist(context: Context, approvedDomains: List<String>): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null) {
            Log.e(TAG, "DevicePolicyManager unavailable")
            return false
        }
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.e(TAG, "Not device owner; cannot apply Chrome AppConfig restrictions")
            return false
        }
        val componentName = DeviceAdminReceiver.getComponentName(context)
        // A wildcard pattern (*.example.com) also adds the bare domain and its www. host
        val allowDomains = (DEFAULT_ALLOWLIST + approvedDomains).flatMap { pattern ->
            if (pattern.startsWith("*.")) {
                val suffix = pattern.removePrefix("*.")
                listOf(pattern, suffix, "www.$suffix")
            } else {
                listOf(pattern)
            }
        }.distinct()
        val bundle = Bundle().apply {
            putStringArray("URLBlocklist", arrayOf("*"))
            putStringArray("URLAllowlist", allowDomains.toTypedArray())
        }
        return try {
            dpm.setApplicationRestrictions(componentName, CHROME_PACKAGE, bundle)
            Log.i(TAG, "Applied Chrome web allowlist: ${allowDomains.size} patterns")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error applying Chrome restrictions", e)
            false
        }
    }
}
