/*
 * Tests the test-only broadcast actions. They are refused until
 * PackageInstallReceiver.isDebugOverride is set. With the override set, they hide and unhide apps,
 * enroll against the mock server, set the Chrome allow-list and let go of the device.
 */
package com.brilalia.dpc

import android.content.Intent
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.receiver.PackageInstallReceiver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugActionsTest {
    private val server = MockWebServer()
    private val app get() = TestHost.app
    private val admin get() = DeviceAdminReceiver.getComponentName(app)

    @Before fun setUp() = TestHost.setUp(server.url("/").toString())
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    /**
     * Sends an action in the com.brilalia.dpc namespace with optional extras, then waits for the
     * app's background work to settle so the assertions see its effect.
     */
    private fun send(action: String, build: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent("com.brilalia.dpc.$action").apply(build))
        TestHost.waitIdle()
    }

    @Test
    fun testActionsAreRefusedUnlessATestAllowsThem() {
        TestHost.install("com.game.app", "Game")
        // Without the override, the normal package-added action is still allowed, while TEST_HIDE
        // below is ignored.
        assertTrue(PackageInstallReceiver.isTestActionAllowed(Intent.ACTION_PACKAGE_ADDED))
        send("TEST_HIDE") { putExtra("package_name", "com.game.app") }
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))

        PackageInstallReceiver.isDebugOverride = true
        send("TEST_HIDE") { putExtra("package_name", "com.game.app") }
        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        send("TEST_UNHIDE") { putExtra("package_name", "com.game.app") }
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        // Unhiding also marks the package approved in the memory cache.
        assertTrue(PolicyMemoryCache.isApproved("com.game.app"))
    }

    @Test
    fun debugEnrollAllowlistAndRelinquish() {
        PackageInstallReceiver.isDebugOverride = true
        // This is the enrollment answer for TEST_ENROLL; the device id it carries is checked
        // below.
        server.enqueue(MockResponse().setBody("""{"device_id":"dev-5","approved_packages":[],"token":"t5"}"""))
        send("TEST_ENROLL") { putExtra("enrollment_token", "enroll-5"); putExtra("api_base_url", server.url("/").toString()) }
        assertEquals("dev-5", SecurePreferences.getInstance(app).deviceId)

        send("TEST_SET_WEB_ALLOWLIST") { putStringArrayListExtra("allowed_domains", arrayListOf("school.example")) }
        val allow = TestHost.dpm.getApplicationRestrictions(admin, "com.android.chrome").getStringArray("URLAllowlist")!!
        assertTrue(allow.contains("school.example"))

        send("TEST_RELINQUISH")
        assertFalse(SecurePreferences.getInstance(app).isEnrolled())
    }
}
