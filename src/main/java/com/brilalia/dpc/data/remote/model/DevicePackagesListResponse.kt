/*
 * Wraps the JSON object whose packages array holds the DevicePackageResponse records.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DevicePackagesListResponse(
    @Json(name = "packages") val packages: List<DevicePackageResponse>,
)
