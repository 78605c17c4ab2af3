/*
 * Models a push command sent to the device. It is built either from JSON through a generated Moshi
 * adapter or from a flat string map through fromMap. Only message_id, action and timestamp_utc are
 * required, and which optional fields matter depends on the action. The companion lists the known
 * action names and package target states, but the action and targetState fields accept any string.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FcmPayload(
    @Json(name = "message_id")
    val messageId: String,
    @Json(name = "action")
    val action: String,
    @Json(name = "package_name")
    val packageName: String? = null,
    @Json(name = "app_label")
    val appLabel: String? = null,
    @Json(name = "target_state")
    val targetState: String? = null,
    @Json(name = "allowed_domains")
    val allowedDomains: String? = null,
    @Json(name = "apk_url")
    val apkUrl: String? = null,
    @Json(name = "sha256_checksum")
    val sha256Checksum: String? = null,
    @Json(name = "version_code")
    val versionCode: Long? = null,
    @Json(name = "device_id")
    val deviceId: String? = null,
    @Json(name = "device_token")
    val deviceToken: String? = null,
    @Json(name = "timestamp_utc")
    val timestampUtc: Long
) {
    companion object {
        const val ACTION_UPDATE_PACKAGE_POLICY = "UPDATE_PACKAGE_POLICY"
        const val ACTION_FORCE_SYNC_ALLOWLIST = "FORCE_SYNC_ALLOWLIST"
        const val ACTION_UNINSTALL_PACKAGE = "UNINSTALL_PACKAGE"
        const val ACTION_LOCK_DEVICE = "LOCK_DEVICE"
        const val ACTION_UPDATE_WEB_ALLOWLIST = "UPDATE_WEB_ALLOWLIST"
        const val ACTION_UPDATE_DPC_PACKAGE = "UPDATE_DPC_PACKAGE"
        const val ACTION_RELINQUISH_DEVICE_OWNER = "RELINQUISH_DEVICE_OWNER"
        const val ACTION_ROTATE_DEVICE_TOKEN = "ROTATE_DEVICE_TOKEN"
        const val ACTION_EXECUTE_BREAK_GLASS_WIPE = "EXECUTE_BREAK_GLASS_WIPE"

        /**
         * These are the expected values for targetState; the constructor does not enforce them.
         */
        const val STATE_APPROVED_VISIBLE = "APPROVED_VISIBLE"
        const val STATE_SUSPENDED = "SUSPENDED"
        const val STATE_UNINSTALLED = "UNINSTALLED"
        const val STATE_DENIED_HIDDEN = "DENIED_HIDDEN"

        /**
         * Returns null when message_id, action or timestamp_utc is missing, or when timestamp_utc
         * is not a valid Long (for example "17a"), so callers must handle a dropped message.
         */
        fun fromMap(data: Map<String, String>): FcmPayload? {
            val messageId = data["message_id"] ?: return null
            val action = data["action"] ?: return null
            val timestampStr = data["timestamp_utc"] ?: return null
            val timestampUtc = timestampStr.toLongOrNull() ?: return null

            // A malformed version_code does not reject the message: "12x" gives versionCode null,
            // while "12" gives 12. Optional string keys are copied as-is and are null when absent.
            return FcmPayload(
                messageId = messageId,
                action = action,
                packageName = data["package_name"],
                appLabel = data["app_label"],
                targetState = data["target_state"],
                allowedDomains = data["allowed_domains"],
                apkUrl = data["apk_url"],
                sha256Checksum = data["sha256_checksum"],
                versionCode = data["version_code"]?.toLongOrNull(),
                deviceId = data["device_id"],
                deviceToken = data["device_token"],
                timestampUtc = timestampUtc
            )
        }
    }
}
