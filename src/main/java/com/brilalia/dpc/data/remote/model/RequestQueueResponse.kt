/*
 * Moshi wrapper that returns the queued package entries and domain entries together, with both
 * lists required.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestQueueResponse(
    @Json(name = "packages") val packages: List<QueuedPackageResponse>,
    @Json(name = "domains") val domains: List<QueuedDomainResponse>,
)
