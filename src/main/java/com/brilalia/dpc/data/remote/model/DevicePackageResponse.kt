/*
 * Holds one package record for a device as read from JSON, with owner and partner approval kept as
 * two separate booleans.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing nullable keys fall back to null, while an absent required key makes the generated
 * adapter throw.
 */
@JsonClass(generateAdapter = true)
data class DevicePackageResponse(
    @Json(name = "id") val id: String? = null,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "package_name") val packageName: String,
    @Json(name = "app_label") val appLabel: String? = null,
    @Json(name = "status") val status: String,
    @Json(name = "owner_approved") val ownerApproved: Boolean,
    @Json(name = "partner_approved") val partnerApproved: Boolean,
    @Json(name = "discovered_at") val discoveredAt: String? = null,
    @Json(name = "decided_at") val decidedAt: String? = null,
)
