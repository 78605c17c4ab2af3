/*
 * Declares the backend endpoints that ApiClient turns into a Retrofit service, so each relative
 * path such as v1/devices/enroll is resolved against ApiClient's base URL, which it always stores
 * with a trailing slash. Every call is a suspend function returning a Response wrapper, so callers
 * check the status code and body themselves rather than relying on exceptions for non-2xx replies.
 * Device calls take the full Authorization header value as an argument on each call. enrollDevice
 * and syncInventory take no such header, and syncInventory identifies the device only by its code
 * path segment. Endpoints typed Response<Unit> give callers just the status, with no parsed body.
 */
package com.brilalia.dpc.data.remote

import com.brilalia.dpc.data.remote.model.DevicePackageResponse
import com.brilalia.dpc.data.remote.model.DevicePackagesListResponse
import com.brilalia.dpc.data.remote.model.DeviceStatusResponse
import com.brilalia.dpc.data.remote.model.EnrollDeviceRequest
import com.brilalia.dpc.data.remote.model.EnrollDeviceResponse
import com.brilalia.dpc.data.remote.model.InventorySyncRequest
import com.brilalia.dpc.data.remote.model.PackageInstalledEventRequest
import com.brilalia.dpc.data.remote.model.RequestQueueResponse
import com.brilalia.dpc.data.remote.model.UpdateFcmTokenRequest
import com.brilalia.dpc.data.remote.model.WebDomainRequestRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for the backend API, version pinned to `/v1/`.
 *
 * Bearer token authentication is passed via @Header parameters.
 */
interface PandoraApiService {

    // ---- Enrollment ----

    @POST("v1/devices/enroll")
    suspend fun enrollDevice(
        @Body request: EnrollDeviceRequest
    ): Response<EnrollDeviceResponse>

    // ---- FCM Token ----

    @PUT("v1/devices/{device_id}/fcm-token")
    suspend fun updateFcmToken(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Body request: UpdateFcmTokenRequest
    ): Response<Unit>

    // ---- Inventory Sync ----

    @POST("v1/inventory/sync/{code}")
    suspend fun syncInventory(
        @Path("code") code: String,
        @Body request: InventorySyncRequest
    ): Response<Unit>

    // ---- Package Installed Event ----

    @POST("v1/devices/{device_id}/events/package-installed")
    suspend fun reportPackageInstalled(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Body request: PackageInstalledEventRequest
    ): Response<Unit>

    // ---- Package State ----

    @GET("v1/devices/{device_id}/packages")
    suspend fun getDevicePackages(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Query("status") status: String? = null
    ): Response<DevicePackagesListResponse>

    // ---- Web Domain Requests ----

    @POST("v1/devices/{device_id}/web-domains/request")
    suspend fun requestWebDomain(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Body request: WebDomainRequestRequest
    ): Response<Unit>

    /**
     * domainId fills a path segment, and since encoded is left false Retrofit URL-encodes the
     * value before placing it in the path; the POST sends no body, so the device and domain ids in
     * the path are all the server receives besides the header.
     */
    @POST("v1/devices/{device_id}/web-domains/{domain_id}/cancel")
    suspend fun cancelWebDomainRequest(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Path("domain_id") domainId: String
    ): Response<Unit>

    // ---- Early Return ----

    @POST("v1/devices/{device_id}/packages/{package_name}/return")
    suspend fun returnPackageEarly(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Path("package_name") packageName: String
    ): Response<DevicePackageResponse>

    /**
     * Same shape as returnPackageEarly and differs only in the last path segment; both send no
     * body and read a DevicePackageResponse on success, while on failure the body() is null and
     * the details sit in errorBody().
     */
    @POST("v1/devices/{device_id}/packages/{package_name}/cancel")
    suspend fun cancelPackageRequest(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Path("package_name") packageName: String
    ): Response<DevicePackageResponse>

    // ---- Device Status ----

    @GET("v1/devices/{device_id}/status")
    suspend fun getDeviceStatus(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String
    ): Response<DeviceStatusResponse>

    // ---- Request Queue ----

    /**
     * Returns the active request queue for this device.
     */
    @GET("v1/devices/{device_id}/request-queue")
    suspend fun getRequestQueue(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String
    ): Response<RequestQueueResponse>
}
