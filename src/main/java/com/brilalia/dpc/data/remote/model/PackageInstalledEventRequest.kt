/*
 * Request body that reports a single package installation, with fields serialized by Moshi under
 * snake_case keys.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only packageName, appLabel and installedAt are required. The note, category and flag fields
 * default to null, which Moshi leaves out of the output by default.
 */
@JsonClass(generateAdapter = true)
data class PackageInstalledEventRequest(
    @Json(name = "package_name")
    val packageName: String,
    @Json(name = "app_label")
    val appLabel: String,
    @Json(name = "installed_at")
    val installedAt: Long,
    @Json(name = "rationale_note")
    val rationaleNote: String? = null,
    @Json(name = "intent_category")
    val intentCategory: String? = null,
    @Json(name = "is_welfare_exempt")
    val isWelfareExempt: Boolean? = null,
    @Json(name = "request_partner_review")
    val requestPartnerReview: Boolean? = null,
    @Json(name = "user_confirmed")
    val userConfirmed: Boolean? = null
)
