/*
 * Request body that wraps the device's package list under the JSON key packages.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InventorySyncRequest(
    @Json(name = "packages")
    val packages: List<PackageItemRequest>
)
