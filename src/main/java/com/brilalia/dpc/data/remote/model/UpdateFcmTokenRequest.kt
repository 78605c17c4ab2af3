/*
 * Moshi request body that carries one FCM token under the fcm_token key.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateFcmTokenRequest(
    @Json(name = "fcm_token") val fcmToken: String,
)
