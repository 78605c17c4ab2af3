/*
 * One package entry inside InventorySyncRequest; appLabel defaults to null, so a package name
 * alone is valid.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PackageItemRequest(
    @Json(name = "package_name")
    val packageName: String,
    @Json(name = "app_label")
    val appLabel: String? = null
)
