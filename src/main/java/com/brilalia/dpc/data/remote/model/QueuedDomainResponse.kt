/*
 * Moshi model for one queued domain entry, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An absent expires_at parses as null, and an absent cancellable parses as false.
 */
@JsonClass(generateAdapter = true)
data class QueuedDomainResponse(
    @Json(name = "id") val id: String,
    @Json(name = "domain_pattern") val domainPattern: String,
    @Json(name = "status") val status: String,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "cancellable") val cancellable: Boolean = false,
)
