/*
 * Tests enrollment at provisioning and its retry. The first test provisions with admin extras that
 * name the mock server, then checks the whole result. It covers the stored backend URL, device id,
 * header token and partner name, and the approved package in both cache and database. It also
 * covers the lock-down restrictions, the cancelled timeout, the armed periodic workers, a report
 * queued for an app held earlier, and that the HTTP client's log holds no token. The second test
 * makes the handshake fail with 401, then checks that the token is kept and that the sync worker
 * finishes enrollment.
 */
package com.brilalia.dpc

import android.content.Context
import android.os.UserManager
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val server = MockWebServer()
    private val app get() = TestHost.app
    private val prefs get() = SecurePreferences.getInstance(app)

    @Before fun setUp() = TestHost.setUp(server.url("/").toString())
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    /**
     * The token arrives both in the x-device-token header and in the body with different values,
     * and the stored value shows that the header one wins.
     */
    private fun enrollAnswer() = MockResponse().setHeader("x-device-token", "header-token").setBody(
        """{"device_id":"dev-9","approved_packages":["com.bank.app"],"token":"body-token",
           "partner_email":"pat@example.org","partner_display_name":"Pat"}"""
    )

    @Test
    fun provisioningBroadcastEnrollsWithAdminExtrasAndLocksDown() {
        runBlocking(Dispatchers.IO) {
            PandoraDatabase.getInstance(app).appPolicyDao()
                .upsertPolicy(AppPolicyEntity("com.held.app", "Held", AppPolicyEntity.STATUS_PENDING_REVIEW))
        }
        // The admin extras name the backend; the URL stored before is not it.
        prefs.backendUrl = "http://127.0.0.1:1/"
        // Captures whatever the HTTP client logs through java.util.logging under this logger name
        // while provisioning runs.
        val httpLog = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient")
        val logged = StringBuilder()
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        httpLog.addHandler(handler)
        server.enqueue(enrollAnswer())
        TestHost.provision("enroll-1", server.url("/").toString())
        // The handler is removed right after provisioning, so later logging does not add to the
        // captured text.
        httpLog.removeHandler(handler)
        // The HTTP log shows the handshake but none of its secrets.
        assertTrue(logged.contains("/v1/devices/enroll"))
        // Passing the secret as the assertion message names whichever one leaked.
        for (secret in listOf("enroll-1", "header-token", "body-token")) assertFalse(secret, logged.contains(secret))

        val request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("/v1/devices/enroll", request.path)
        assertTrue(request.body.readUtf8().contains("\"enrollment_token\":\"enroll-1\""))
        // The URL from the admin extras has replaced the unreachable one stored before.
        assertEquals(server.url("/").toString(), prefs.backendUrl)
        assertEquals("dev-9", prefs.deviceId)
        assertEquals("header-token", prefs.deviceAuthToken)
        assertEquals("Pat", prefs.partnerDisplayName)
        assertTrue(PolicyMemoryCache.isApproved("com.bank.app"))
        val row = runBlocking(Dispatchers.IO) { PandoraDatabase.getInstance(app).appPolicyDao().getPolicy("com.bank.app") }
        assertEquals(AppPolicyEntity.STATUS_APPROVED_VISIBLE, row?.status)
        val userManager = app.getSystemService(Context.USER_SERVICE) as UserManager
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(TestHost.dpm.isUninstallBlocked(DeviceAdminReceiver.getComponentName(app), app.packageName))
        // The timeout guard that provisioning armed is cancelled by the successful enrollment.
        assertEquals(listOf(androidx.work.WorkInfo.State.CANCELLED), TestHost.uniqueWorkStates("pandora_enrollment_timeout"))
        assertEquals(1, TestHost.uniqueWorkStates("pandora_dead_man_switch").size)
        assertEquals(1, TestHost.uniqueWorkStates("pandora_device_reconciliation_periodic").size)
        // The app held before enrollment gets its report queued once the device is enrolled.
        assertEquals(1, TestHost.uniqueWorkStates("package_event_com.held.app").size)

        // Without the device keystore there is no store: the tokens are never kept in plain text.
        java.security.Security.removeProvider(HostKeyStore.NAME)
        // Dropping the cached instance forces getInstance to build a new store, which must now
        // throw.
        SecurePreferences.setInstanceForTesting(null)
        assertThrows(IllegalStateException::class.java) { SecurePreferences.getInstance(app) }
    }

    @Test
    fun failedProvisioningHandshakeKeepsTokenAndRetriesThroughWorker() {
        // A 401 makes the provisioning handshake fail.
        server.enqueue(MockResponse().setResponseCode(401))
        TestHost.provision("enroll-1", null)
        assertNull(prefs.deviceId)
        assertEquals("enroll-1", prefs.enrollmentToken)

        server.enqueue(enrollAnswer())
        // With the good answer queued, running the retry worker by its unique name completes
        // enrollment and leaves that work SUCCEEDED.
        TestHost.runWork("pandora_enrollment_sync")
        assertEquals("dev-9", prefs.deviceId)
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, TestHost.uniqueWorkStates("pandora_enrollment_sync").single())
    }
}
