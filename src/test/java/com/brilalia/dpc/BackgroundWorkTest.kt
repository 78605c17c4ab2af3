/*
 * Robolectric tests of the background workers and of letting go of the device, run against a
 * MockWebServer whose dispatcher answers by path. The /status answer takes its HTTP code and
 * device status from the mutable statusCode and deviceStatus fields, so a test can change the
 * backend between calls. /packages always returns an approved com.bank.app and a denied
 * com.old.app, and any other path gets 404. Workers run directly through
 * TestListenableWorkerBuilder unless a test needs WorkManager's enqueue and cancel behaviour. Each
 * test starts enrolled, with the API client's last-success time zeroed.
 */
package com.brilalia.dpc

import android.app.NotificationManager
import android.content.Context
import android.os.UserManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.worker.DeadManSwitchWorker
import com.brilalia.dpc.worker.DeviceReconciliationWorker
import com.brilalia.dpc.worker.EnrollmentTimeoutWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reconciliation, the dead-man switch, the enrollment timeout and letting go of the device. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val server = MockWebServer()
    private val app get() = TestHost.app
    private val admin get() = DeviceAdminReceiver.getComponentName(app)
    private val prefs get() = SecurePreferences.getInstance(app)
    /**
     * The dispatcher reads these on every /status request, so changing them mid-test changes the
     * next answer.
     */
    private var deviceStatus = "ACTIVE"
    private var statusCode = 200
    private val userManager get() = app.getSystemService(Context.USER_SERVICE) as UserManager
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path!!.endsWith("/status") ->
                    MockResponse().setResponseCode(statusCode).setBody("""{"device_id":"dev-1","status":"$deviceStatus"}""")
                request.path!!.endsWith("/packages") -> MockResponse().setBody("""{"packages":[
                    {"device_id":"dev-1","package_name":"com.bank.app","status":"APPROVED_VISIBLE","owner_approved":true,"partner_approved":true},
                    {"device_id":"dev-1","package_name":"com.old.app","status":"DENIED_HIDDEN","owner_approved":false,"partner_approved":false}]}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        TestHost.setUp(server.url("/").toString())
        TestHost.enroll()
        // Reset because it lives on the shared ApiClient object, so a success recorded in another
        // test does not carry over.
        ApiClient.lastSuccessAtMs = 0L
    }
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    /**
     * Builds the worker on the test context and calls doWork directly, skipping WorkManager
     * scheduling and constraints; the cast requires every worker run this way to be a
     * CoroutineWorker.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result = runBlocking {
        (TestListenableWorkerBuilder<W>(app).build() as androidx.work.CoroutineWorker).doWork()
    }
    /**
     * Returns the timestamp the given number of days before now; fractions give hours, so 11.0 /
     * 24 is 11 hours and 0.01 is about 14 minutes.
     */
    private fun daysAgo(days: Double) = System.currentTimeMillis() - (days * 24 * 3600 * 1000).toLong()

    @Test
    fun reconciliationSyncsPackagesAndHidesUnapproved() {
        val dao = PandoraDatabase.getInstance(app).appPolicyDao()
        // Bank and Held are held apps (hidden, pending); the backend has since approved Bank.
        for ((pkg, label) in listOf("com.bank.app" to "Bank", "com.held.app" to "Held")) {
            TestHost.install(pkg, label)
            TestHost.dpm.setApplicationHidden(admin, pkg, true)
            runBlocking(Dispatchers.IO) { dao.upsertPolicy(AppPolicyEntity(pkg, label, AppPolicyEntity.STATUS_PENDING_REVIEW)) }
        }
        // Game has no policy row and is not on the backend's list, so reconciliation must hide it.
        TestHost.install("com.game.app", "Game")

        assertEquals(ListenableWorker.Result.success(), run<DeviceReconciliationWorker>())

        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.bank.app"))
        assertEquals(AppPolicyEntity.STATUS_APPROVED_VISIBLE, runBlocking(Dispatchers.IO) { dao.getPolicy("com.bank.app") }?.status)
        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.held.app"))
        assertEquals(AppPolicyEntity.STATUS_PENDING_REVIEW, runBlocking(Dispatchers.IO) { dao.getPolicy("com.held.app") }?.status)
        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        // com.old.app is never installed; its row comes only from the backend list.
        assertEquals(AppPolicyEntity.STATUS_DENIED_HIDDEN, runBlocking(Dispatchers.IO) { dao.getPolicy("com.old.app") }?.status)
        assertTrue(prefs.lastOnlineTimestamp > 0)
    }

    @Test
    fun reconciliationLetsGoOfRevokedDeviceAndWaitsOutErrors() {
        // A 500 from /status is not taken as revocation: the worker still succeeds and the device
        // stays enrolled.
        statusCode = 500
        assertEquals(ListenableWorker.Result.success(), run<DeviceReconciliationWorker>())
        assertTrue(prefs.isEnrolled())
        statusCode = 200
        // A lower-case "revoked" still leads to letting go, as the assertion below shows.
        deviceStatus = "revoked"
        assertEquals(ListenableWorker.Result.success(), run<DeviceReconciliationWorker>())
        assertFalse(prefs.isEnrolled())
    }

    @Test
    fun deadManSwitchTrustsRecentContactAndPingsAfterTwelveHours() {
        // At 11 hours since the last contact, the worker makes no request.
        prefs.lastOnlineTimestamp = daysAgo(11.0 / 24)
        run<DeadManSwitchWorker>()
        assertEquals(0, server.requestCount)

        // At 13 hours it sends one status request, and that success moves lastOnlineTimestamp up
        // to now.
        prefs.lastOnlineTimestamp = daysAgo(13.0 / 24)
        run<DeadManSwitchWorker>()
        assertEquals(1, server.requestCount)
        assertTrue(prefs.lastOnlineTimestamp > daysAgo(0.01))
    }

    @Test
    fun deadManSwitchWarnsFromThirteenDaysAndLetsGoAtFifteen() {
        // Every status ping fails from here on, so only the stored timestamp decides each outcome.
        statusCode = 500
        prefs.lastOnlineTimestamp = daysAgo(12.9)
        run<DeadManSwitchWorker>()
        assertTrue(notifications.isEmpty())

        // Past 13 days, the worker posts a single warning while the device stays enrolled.
        prefs.lastOnlineTimestamp = daysAgo(13.1)
        run<DeadManSwitchWorker>()
        assertEquals(1, notifications.size)
        assertTrue(prefs.isEnrolled())

        // At 15.1 days it lets go, and the warning is removed along with the enrollment.
        prefs.lastOnlineTimestamp = daysAgo(15.1)
        run<DeadManSwitchWorker>()
        assertFalse(prefs.isEnrolled())
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun enrollmentTimeoutLetsGoOnlyOfUnenrolledDevice() {
        // The lock-down comes first, so the factory-reset restriction shows whether the timeout
        // worker let go.
        PolicyEnforcementHelper.enforceTamperResistance(app)
        EnrollmentTimeoutWorker.enqueue(app)
        // The device is enrolled at this point, so the timeout worker leaves the restriction in
        // place.
        TestHost.runWork()
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))

        // Clearing the device id makes the device count as unenrolled; the row added next shows
        // whether the database is wiped on letting go.
        prefs.deviceId = null
        val dao = PandoraDatabase.getInstance(app).appPolicyDao()
        runBlocking(Dispatchers.IO) { dao.upsertPolicy(AppPolicyEntity("com.game.app", "Game")) }
        EnrollmentTimeoutWorker.enqueue(app)
        TestHost.runWork()
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        // Letting go cancels the very worker it runs in, and still clears the database.
        assertTrue(runBlocking(Dispatchers.IO) { dao.getAllPolicies() }.isEmpty())
    }

    @Test
    fun lettingGoUnhidesClearsRestrictionsDataAndWork() {
        TestHost.install("com.game.app", "Game")
        TestHost.dpm.setApplicationHidden(admin, "com.game.app", true)
        PolicyEnforcementHelper.enforceTamperResistance(app)
        val dao = PandoraDatabase.getInstance(app).appPolicyDao()
        runBlocking(Dispatchers.IO) { dao.upsertPolicy(AppPolicyEntity("com.game.app", "Game")) }
        // Armed here so the final assertion can check that letting go cancels it.
        DeadManSwitchWorker.enqueuePeriodic(app)

        runBlocking { PolicyEnforcementHelper.relinquishDeviceOwner(app) }

        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(TestHost.dpm.isUninstallBlocked(admin, app.packageName))
        assertFalse(prefs.isEnrolled())
        assertTrue(runBlocking(Dispatchers.IO) { dao.getAllPolicies() }.isEmpty())
        assertEquals(listOf(WorkInfo.State.CANCELLED), TestHost.uniqueWorkStates("pandora_dead_man_switch"))
    }
}
