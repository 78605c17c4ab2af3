package com.brilalia.dpc.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Private constructor: callers go through getInstance, so they all share one preferences handle.
 */
class SecurePreferences private constructor(context: Context) {

    /**
     * The encrypted store is opened once, when the instance is built. Every property below reads
     * and writes it.
     */
    private val sharedPreferences: SharedPreferences =
        try {
            // The application context is used throughout, so the singleton never keeps a
            // shorter-lived context alive.
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Key names use deterministic AES-256-SIV so the same name always maps to the same
            // stored entry. Values use AES-256-GCM.
            EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // No plain fallback: the tokens are never stored unencrypted, and the encrypted file
            // is left as it is. getInstance tries again on its next call.
            throw IllegalStateException("Encrypted preferences unavailable", e)
        }

    /**
     * Every setter uses commit(), which writes synchronously and blocks the caller. The trailing
     * let { } discards the Boolean so the setter returns Unit. Assigning null removes the key.
     */
    var deviceId: String?
        get() = sharedPreferences.getString(KEY_DEVICE_ID, null)
        set(value) = sharedPreferences.edit().putString(KEY_DEVICE_ID, value).commit().let { }

    /** Per-device auth token. */
    var deviceAuthToken: String?
        get() = sharedPreferences.getString(KEY_DEVICE_AUTH_TOKEN, null)
        set(value) = sharedPreferences.edit().putString(KEY_DEVICE_AUTH_TOKEN, value).commit().let { }

    /** FCM registration token. */
    var fcmToken: String?
        get() = sharedPreferences.getString(KEY_FCM_TOKEN, null)
        set(value) = sharedPreferences.edit().putString(KEY_FCM_TOKEN, value).commit().let { }

    /** FCM token last sent to the backend. */
    var lastSentFcmToken: String?
        get() = sharedPreferences.getString(KEY_LAST_SENT_FCM_TOKEN, null)
        set(value) = sharedPreferences.edit().putString(KEY_LAST_SENT_FCM_TOKEN, value).commit().let { }

    /** Enrollment token. */
    var enrollmentToken: String?
        get() = sharedPreferences.getString(KEY_ENROLLMENT_TOKEN, null)
        set(value) = sharedPreferences.edit().putString(KEY_ENROLLMENT_TOKEN, value).commit().let { }

    /** Backend URL. */
    var backendUrl: String?
        get() = sharedPreferences.getString(KEY_BACKEND_URL, null)
        set(value) = sharedPreferences.edit().putString(KEY_BACKEND_URL, value).commit().let { }

    var holderEmail: String?
        get() = sharedPreferences.getString(KEY_HOLDER_EMAIL, null)
        set(value) = sharedPreferences.edit().putString(KEY_HOLDER_EMAIL, value).commit().let { }

    var partnerEmail: String?
        get() = sharedPreferences.getString(KEY_PARTNER_EMAIL, null)
        set(value) = sharedPreferences.edit().putString(KEY_PARTNER_EMAIL, value).commit().let { }

    var partnerDisplayName: String?
        get() = sharedPreferences.getString(KEY_PARTNER_DISPLAY_NAME, null)
        set(value) = sharedPreferences.edit().putString(KEY_PARTNER_DISPLAY_NAME, value).commit().let { }

    /** Epoch millis of provisioning; 0 = never. */
    var provisionedAt: Long
        get() = sharedPreferences.getLong(KEY_PROVISIONED_AT, 0L)
        set(value) = sharedPreferences.edit().putLong(KEY_PROVISIONED_AT, value).commit().let { }

    /** Epoch millis of the last time the device was online; 0 = never. */
    var lastOnlineTimestamp: Long
        get() = sharedPreferences.getLong(KEY_LAST_ONLINE_TIMESTAMP, 0L)
        set(value) = sharedPreferences.edit().putLong(KEY_LAST_ONLINE_TIMESTAMP, value).commit().let { }

    /** True only when both a device id and a device auth token are stored. */
    fun isEnrolled(): Boolean =
        !deviceId.isNullOrBlank() && !deviceAuthToken.isNullOrBlank()

    /**
     * Removes every key, so isEnrolled() is false afterwards. The commit() result is ignored.
     */
    fun clear() {
        sharedPreferences.edit().clear().commit()
    }

    /**
     * Renaming the file or any key leaves values stored under the old name unreadable by this
     * class.
     */
    companion object {
        private const val PREFS_FILE_NAME = "pandora_dpc_secure_prefs"
        private const val KEY_DEVICE_ID = "key_device_id"
        private const val KEY_DEVICE_AUTH_TOKEN = "key_device_auth_token"
        private const val KEY_FCM_TOKEN = "key_fcm_token"
        private const val KEY_LAST_SENT_FCM_TOKEN = "key_last_sent_fcm_token"
        private const val KEY_ENROLLMENT_TOKEN = "key_enrollment_token"
        private const val KEY_BACKEND_URL = "key_backend_url"
        private const val KEY_HOLDER_EMAIL = "key_holder_email"
        private const val KEY_PARTNER_EMAIL = "key_partner_email"
        private const val KEY_PARTNER_DISPLAY_NAME = "key_partner_display_name"
        private const val KEY_PROVISIONED_AT = "key_provisioned_at"
        private const val KEY_LAST_ONLINE_TIMESTAMP = "key_last_online_timestamp"

        @Volatile
        private var INSTANCE: SecurePreferences? = null

        /** Singleton accessor with double-checked locking. */
        fun getInstance(context: Context): SecurePreferences {
            return INSTANCE ?: synchronized(this) {
                // Only the context from the first call is used. Later calls get the same instance
                // whatever context they pass.
                INSTANCE ?: SecurePreferences(context).also { INSTANCE = it }
            }
        }

        /** Test-only hook: replaces the singleton instance. */
        fun setInstanceForTesting(instance: SecurePreferences?) {
            // Skips the lock. Passing null makes the next getInstance build a new instance.
            INSTANCE = instance
        }
    }
}
