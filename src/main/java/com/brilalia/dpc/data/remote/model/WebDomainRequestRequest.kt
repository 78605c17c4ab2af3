/*
 * Moshi request body that pairs a raw URL-or-domain string with a rationale note, both required.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WebDomainRequestRequest(
    @Json(name = "raw_url_or_domain") val rawUrlOrDomain: String,
    @Json(name = "rationale_note") val rationaleNote: String,
)
