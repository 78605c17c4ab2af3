/*
 * Reads the enrollment result from JSON: the device id and the approved package name list are
 * required, while the token and the holder and partner emails and display names may be absent or
 * null.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollDeviceResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "approved_packages") val approvedPackages: List<String>,
    @Json(name = "token") val token: String? = null,
    @Json(name = "holder_email") val holderEmail: String? = null,
    @Json(name = "partner_email") val partnerEmail: String? = null,
    @Json(name = "holder_display_name") val holderDisplayName: String? = null,
    @Json(name = "partner_display_name") val partnerDisplayName: String? = null,
)
