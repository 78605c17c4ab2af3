/*
 * Builds the enrollment JSON body from a token and hardware serial; fcmToken defaults to null, so
 * callers may omit it.
 */
package com.brilalia.dpc.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollDeviceRequest(
    @Json(name = "enrollment_token") val enrollmentToken: String,
    @Json(name = "hardware_serial") val hardwareSerial: String,
    @Json(name = "fcm_token") val fcmToken: String? = null,
)
