/*
 * Robolectric tests of app start-up against a MockWebServer backend. The first test seeds one
 * approved and one pending policy row and reruns the application's onCreate. It then checks that
 * only the approved package lands in the memory cache, and that BouncerService is started, runs in
 * the foreground and sets a Chrome restriction. The second test checks that starting
 * BouncerService queues enrollment sync while only a token is stored, and that after enrollment it
 * arms the periodic workers and fetches the package list.
 */
package com.brilalia.dpc

import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.service.BouncerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = MockWebServer()

    /**
     * TestHost points the app at this server's base URL before each test; tearDown resets TestHost
     * first and then stops the server.
     */
    @Before fun setUp() = TestHost.setUp(server.url("/").toString())
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    @Test
    fun startSeedsApprovedPackagesAndRunsBouncerInForeground() {
        val app = TestHost.app as PandoraDpcApp
        runBlocking(Dispatchers.IO) {
            val dao = PandoraDatabase.getInstance(app).appPolicyDao()
            dao.upsertPolicy(AppPolicyEntity("com.approved.app", "Approved", AppPolicyEntity.STATUS_APPROVED_VISIBLE, true, true))
            dao.upsertPolicy(AppPolicyEntity("com.pending.app", "Pending", AppPolicyEntity.STATUS_PENDING_REVIEW))
        }
        // The cache is cleared after seeding, so the assertions below prove that onCreate reloads
        // it from the database.
        PolicyMemoryCache.clear()
        // Earlier service starts are forgotten, so nextStartedService is the one made by this
        // onCreate.
        shadowOf(app).clearStartedServices()

        app.onCreate()
        TestHost.waitIdle()

        assertTrue(PolicyMemoryCache.isApproved("com.approved.app"))
        assertFalse(PolicyMemoryCache.isApproved("com.pending.app"))
        val started = shadowOf(app).nextStartedService
        assertEquals(BouncerService::class.java.name, started.component?.className)
        // The recorded start intent is replayed into a real service instance, running both
        // onCreate and onStartCommand.
        val service = Robolectric.buildService(BouncerService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The service applies the default Chrome allow-list.
        val chrome = shadowOf(TestHost.dpm).getApplicationRestrictions("com.android.chrome")
        // A single "*" entry blocks every URL, so only addresses on the allow-list get through.
        assertEquals(listOf("*"), chrome.getStringArray("URLBlocklist")!!.toList())
    }

    @Test
    fun bouncerStartQueuesEnrollmentOrRearmsWorkersAndSyncs() {
        val prefs = com.brilalia.dpc.data.local.SecurePreferences.getInstance(TestHost.app)
        prefs.enrollmentToken = "enroll-1"
        Robolectric.buildService(BouncerService::class.java).create()
        // With only an enrollment token stored, the service queues enrollment sync, and the
        // dead-man switch stays unarmed.
        assertEquals(1, TestHost.uniqueWorkStates("pandora_enrollment_sync").size)
        assertTrue(TestHost.uniqueWorkStates("pandora_dead_man_switch").isEmpty())

        TestHost.enroll()
        // This answers the package fetch made by the enrolled start; the path asserted below
        // carries the enrolled device id, dev-1.
        server.enqueue(okhttp3.mockwebserver.MockResponse().setBody("""{"packages":[]}"""))
        Robolectric.buildService(BouncerService::class.java).create()
        TestHost.waitIdle()
        assertEquals(1, TestHost.uniqueWorkStates("pandora_dead_man_switch").size)
        assertEquals(1, TestHost.uniqueWorkStates("pandora_device_reconciliation_periodic").size)
        assertEquals("/v1/devices/dev-1/packages", server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!.path)
    }
}
