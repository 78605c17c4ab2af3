/*
 * Downloads a new APK of this same app, checks it against an expected SHA-256 hex digest and hands
 * it to PackageInstaller as a full install of this package. The download blocks the calling
 * thread. Any HTTP error, exception or digest mismatch is logged and ends the call before the
 * installer is touched. The install result arrives later through the OTA_INSTALL_STATUS broadcast,
 * not from this call.
 */
package com.brilalia.dpc.ota

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest

/**
 * Self-update: downloads a new APK of this app, checks its SHA-256 and installs it silently as
 * device owner through a PackageInstaller session.
 */
object OtaUpdateManager {
    private const val TAG = "OtaUpdateManager"

    /**
     * Built on first use, so a process that never updates never creates a client.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /** Blocks on the download, so callers run it off the main thread. */
    fun downloadAndInstall(context: Context, apkUrl: String, sha256: String) {
        val apk = try {
            httpClient.newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "OTA download failed: HTTP ${response.code}")
                    // This is a non-local return that leaves downloadAndInstall itself, and use
                    // still closes the response on the way out.
                    return
                }
                response.body!!.bytes()
            }
        } catch (e: Exception) {
            Log.e(TAG, "OTA download failed", e)
            return
        }

        // Each byte becomes two lowercase hex digits, negative bytes included (0x0a gives "0a", -1
        // gives "ff"), so the 32-byte digest becomes a 64-character string; the comparison below
        // ignores case, so an uppercase expected value still matches.
        val actual = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        if (!actual.equals(sha256, ignoreCase = true)) {
            Log.e(TAG, "OTA checksum mismatch: expected $sha256, got $actual. Not installing.")
            return
        }

        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, apk.size.toLong()).use { out ->
                    out.write(apk)
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                val statusIntent = Intent("com.brilalia.dpc.OTA_INSTALL_STATUS").setPackage(context.packageName)
                // Using the session id as the request code gives each session its own
                // PendingIntent, so two updates do not share one status target.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                // Commit returns at once; success or failure is delivered later to the status
                // broadcast built above.
                session.commit(pendingIntent.intentSender)
            }
            Log.i(TAG, "OTA install session $sessionId committed")
        } catch (e: Exception) {
            Log.e(TAG, "OTA install failed", e)
        }
    }
}
