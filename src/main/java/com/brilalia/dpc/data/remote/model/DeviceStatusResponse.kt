/*
 * Reads a device's id and status string from JSON; both keys are required.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceStatusResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "status") val status: String,
)
