package com.brilalia.dpc.admin

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Utility to determine whether a package is "Auto-Exempt" from blocking. Essential welfare
 * apps, preinstalled apps in core Google/Android namespaces and non-entertainment system apps are
 * auto-exempt; known distraction and social apps never are.
 */
object SystemAppExemptionHelper {

    /**
     * Hardcoded list of major third-party social and short-video apps that are never auto-exempt.
     */
    val KNOWN_OEM_BLOATWARE: Set<String> = setOf(
        // Meta/Facebook products
        "com.instagram.android",
        "com.facebook.katana",
        "com.facebook.orca", // Messenger
        // Snapchat / TikTok
        "com.snapchat.android",
        "com.zhiliaoapp.musically", // TikTok Global
        "com.ss.android.ugc.trill", // TikTok
        // X/Reddit
        "com.twitter.android",
        "com.reddit.frontpage",
    )

    val GOOGLE_DISTRACTION_BLOCKLIST: Set<String> = setOf(
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",
        "com.google.android.play.games",
        "com.google.android.videos",
        "com.google.android.apps.books",
        "com.google.android.apps.podcasts",
        "com.google.android.newsstand",
    )

    private val GOOGLE_ANDROID_NAMESPACE_PREFIXES = listOf(
        "com.google.android.",
        "com.google.ar.",
        "com.google.services.",
        "com.android.",
    )

    val ENTERTAINMENT_CATEGORIES: Set<Int> = setOf(
        ApplicationInfo.CATEGORY_GAME,
        ApplicationInfo.CATEGORY_VIDEO,
        ApplicationInfo.CATEGORY_AUDIO,
        ApplicationInfo.CATEGORY_SOCIAL,
    )

    /**
     * Returns true if the package name matches any of the core Google or Android OS system namespaces.
     *
     * @param packageName App package name.
     * @return `true` if it belongs to Google or Android services, `false` otherwise.
     */
    fun isGoogleOrAndroidNamespace(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        return GOOGLE_ANDROID_NAMESPACE_PREFIXES.any { packageName.startsWith(it) }
    }

    fun isGoogleDistraction(packageName: String?): Boolean {
        if (packageName == null) return false
        return GOOGLE_DISTRACTION_BLOCKLIST.contains(packageName)
    }

    fun isKnownOemBloatware(packageName: String?): Boolean {
        if (packageName == null) return false
        return KNOWN_OEM_BLOATWARE.contains(packageName)
    }

    fun isEntertainmentCategory(category: Int): Boolean {
        return category in ENTERTAINMENT_CATEGORIES
    }

    /**
     * Evaluates if a package is automatically exempt from app policy blockade.
     *
     * Packages in [KNOWN_OEM_BLOATWARE] or [GOOGLE_DISTRACTION_BLOCKLIST] are never exempt.
     * Otherwise a package is auto-exempt if it is:
     * 1. On the hardcoded Essential Welfare registry (e.g., Dexcom, NHS).
     * 2. In a core Google or Android platform namespace and preinstalled (a system app), or not
     *    looked up ([appInfo] null). Any sideloaded app can take such a name.
     * 3. A system application (FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set and not an entertainment category).
     *
     * @param packageName App package name.
     * @param appInfo Application info flags (optional). If null, only namespace/welfare registries are used.
     * @return `true` if this package should be exempt from auto-blocking, `false` otherwise.
     */
    fun isAutoExempt(packageName: String?, appInfo: ApplicationInfo? = null): Boolean {
        if (packageName.isNullOrBlank()) return false
        if (isKnownOemBloatware(packageName)) return false
        if (isGoogleDistraction(packageName)) return false

        // 1. Hardcoded Welfare Registry
        if (EssentialWelfareRegistry.isExempt(packageName)) {
            return true
        }

        val isSystemApp = appInfo != null && ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)

        // 2. Google/Android namespace prefix, on a system app when the app info is known
        if (isGoogleOrAndroidNamespace(packageName) && (appInfo == null || isSystemApp)) {
            return true
        }

        // 3. System OS Flag check (only applied when appInfo is provided)
        if (appInfo != null) {
            if (isSystemApp) {
                // If it is a system app, allow exemption ONLY if it is not classified as entertainment
                if (!isEntertainmentCategory(appInfo.category)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Retrieves application info and determines auto-exemption status.
     *
     * @param packageManager PackageManager used to look up the application info.
     * @param packageName App package name.
     * @return `true` if this package should be exempt from auto-blocking, `false` otherwise.
     */
    fun isAutoExempt(packageManager: PackageManager, packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false

        var appInfo: ApplicationInfo? = null
        try {
            appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.MATCH_UNINSTALLED_PACKAGES.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES
                )
            }
        } catch (e: Exception) {
            // Package not found or accessible
        }

        return isAutoExempt(packageName, appInfo)
    }
}
