/*
 * Moshi model for one queued app package, identified by package_name.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An absent app_label or expires_at parses as null, and an absent cancellable or returnable parses
 * as false.
 */
@JsonClass(generateAdapter = true)
data class QueuedPackageResponse(
    @Json(name = "package_name") val packageName: String,
    @Json(name = "app_label") val appLabel: String? = null,
    @Json(name = "status") val status: String,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "cancellable") val cancellable: Boolean = false,
    @Json(name = "returnable") val returnable: Boolean = false,
)
