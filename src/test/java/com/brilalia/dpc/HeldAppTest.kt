/*
 * Tests the held-app flow end to end with Robolectric and a MockWebServer. A new install, reported
 * by broadcast or by a finished installer session, is hidden, stored as pending review and
 * reported, while a welfare-exempt app stays visible. The held screen refuses an empty note and
 * otherwise queues a partner-review request. The event worker's result follows the backend's HTTP
 * code or a network failure, and the worker enrolls inline when only a token is stored.
 */
package com.brilalia.dpc

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.ViewGroup
import android.widget.EditText
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.service.BouncerService
import com.brilalia.dpc.ui.AppHeldRequestActivity
import com.brilalia.dpc.worker.PackageEventSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Holding a new app, reporting it, and the held-app screen. */
@RunWith(RobolectricTestRunner::class)
class HeldAppTest {
    private val server = MockWebServer()
    private val app get() = TestHost.app
    private val admin get() = DeviceAdminReceiver.getComponentName(app)

    @Before fun setUp() = TestHost.setUp(server.url("/").toString())
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    /**
     * Reads one policy row off the main thread; the result is null when the package has no row.
     */
    private fun policy(pkg: String) = runBlocking(Dispatchers.IO) { PandoraDatabase.getInstance(app).appPolicyDao().getPolicy(pkg) }
    /**
     * Parses the JSON body of the next recorded request, waiting up to 5 seconds, and throws if
     * none arrives.
     */
    private fun lastBody() = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())

    @Test
    fun installReceiverHoldsNewAppAndReportsIt() {
        TestHost.enroll()
        TestHost.install("com.game.app", "Game")
        TestHost.packageAdded("com.game.app")

        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        assertEquals(AppPolicyEntity.STATUS_PENDING_REVIEW, policy("com.game.app")?.status)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single also asserts that exactly one notification was posted.
        val shown = shadowOf(nm).allNotifications.single()
        // Tapping the notification opens the held screen.
        assertEquals(AppHeldRequestActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)

        // The 201 answers the event report, and runWork then drives the queued upload.
        server.enqueue(MockResponse().setResponseCode(201))
        TestHost.runWork()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/v1/devices/dev-1/events/package-installed", request.path)
        // The report authenticates with the enrolled device's token as a Bearer header.
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("Game", body.getString("app_label"))
    }

    @Test
    fun welfareAppStaysVisibleAndIsReportedAsExempt() {
        TestHost.enroll()
        TestHost.install("com.dexcom.g7", "Dexcom G7")
        TestHost.packageAdded("com.dexcom.g7")

        // A package on the welfare-exemption list is neither hidden nor held: its row is approved
        // at once, yet it is still reported, flagged as exempt.
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.dexcom.g7"))
        assertEquals(AppPolicyEntity.STATUS_APPROVED_VISIBLE, policy("com.dexcom.g7")?.status)
        server.enqueue(MockResponse())
        TestHost.runWork()
        assertTrue(lastBody().getBoolean("is_welfare_exempt"))
    }

    @Test
    fun bouncerHoldsAppFromFinishedInstallerSession() {
        val service = Robolectric.buildService(BouncerService::class.java).create().get()
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName("com.chat.app")
        params.setAppLabel("Chatter")
        val sessionId = installer.createSession(params)
        TestHost.install("com.chat.app")

        // Fires onFinished on every session callback the service registered, as if the install had
        // just completed.
        shadowOf(installer).allSessionCallbacks.forEach { it.onFinished(sessionId, true) }
        TestHost.waitIdle()

        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.chat.app"))
        // The label comes from the session parameters, because the package was installed without
        // one.
        assertEquals("Chatter", policy("com.chat.app")?.appLabel)
        assertEquals(AppPolicyEntity.STATUS_PENDING_REVIEW, policy("com.chat.app")?.status)
        // The service itself opens the held screen for the package.
        val opened = shadowOf(service).nextStartedActivity
        assertEquals("com.chat.app", opened.getStringExtra("package_name"))
        assertEquals(1, TestHost.uniqueWorkStates("package_event_com.chat.app").size)
    }

    @Test
    fun heldScreenAsksPartnerWithNoteAndFlags() {
        TestHost.enroll()
        TestHost.install("com.game.app", "Game")
        val intent = Intent(app, AppHeldRequestActivity::class.java).putExtra("package_name", "com.game.app")
        val activity = Robolectric.buildActivity(AppHeldRequestActivity::class.java, intent).setup().get()
        val root = activity.window.decorView as ViewGroup

        // Taps the send button, whose text starts with "Ask", while the note is still empty.
        TestHost.click(root, "Ask")
        assertEquals("Add a note explaining why you need it.", ShadowToast.getTextOfLatestToast())
        // A refused request queues nothing.
        assertTrue(TestHost.uniqueWorkStates("package_event_com.game.app").isEmpty())

        TestHost.views(root).filterIsInstance<EditText>().single().setText("Team chat for my new job")
        TestHost.click(root, "Ask")
        // A non-empty note closes the screen.
        assertTrue(activity.isFinishing)

        server.enqueue(MockResponse())
        TestHost.runWork()
        val body = lastBody()
        assertEquals("com.game.app", body.getString("package_name"))
        assertEquals("Team chat for my new job", body.getString("rationale_note"))
        assertTrue(body.getBoolean("request_partner_review"))
        assertTrue(body.getBoolean("user_confirmed"))
    }

    @Test
    fun eventWorkerResultFollowsTheBackendAnswer() {
        TestHost.enroll()
        // Runs the event worker once with the given input, directly, and returns its Result.
        fun run(input: androidx.work.Data): ListenableWorker.Result = runBlocking {
            TestListenableWorkerBuilder<PackageEventSyncWorker>(app).setInputData(input).build().doWork()
        }
        val event = workDataOf(PackageEventSyncWorker.KEY_PACKAGE_NAME to "com.game.app")
        // Auth and server errors lead to a retry, while 404 fails outright.
        val expected = listOf(
            200 to ListenableWorker.Result.success(),
            401 to ListenableWorker.Result.retry(),
            503 to ListenableWorker.Result.retry(),
            404 to ListenableWorker.Result.failure(),
        )
        for ((code, result) in expected) {
            server.enqueue(MockResponse().setResponseCode(code))
            // The code in the message names the failing case.
            assertEquals("HTTP $code", result, run(event))
        }
        // Nothing listens on port 1, so the connection is refused.
        com.brilalia.dpc.data.local.SecurePreferences.getInstance(app).backendUrl = "http://127.0.0.1:1/"
        assertEquals("network error", ListenableWorker.Result.retry(), run(event))
        // Input without a package name fails.
        assertEquals(ListenableWorker.Result.failure(), run(workDataOf()))
    }

    @Test
    fun eventWorkerEnrollsInlineOrRetriesWhenNotEnrolled() {
        fun run() = runBlocking {
            TestListenableWorkerBuilder<PackageEventSyncWorker>(app)
                .setInputData(workDataOf(PackageEventSyncWorker.KEY_PACKAGE_NAME to "com.game.app")).build().doWork()
        }
        // Neither enrolled nor holding a token, the worker asks for a retry, queues enrollment
        // sync and sends nothing.
        assertEquals(ListenableWorker.Result.retry(), run())
        assertEquals(1, TestHost.uniqueWorkStates("pandora_enrollment_sync").size)
        assertEquals(0, server.requestCount)

        com.brilalia.dpc.data.local.SecurePreferences.getInstance(app).enrollmentToken = "enroll-1"
        // Two answers are queued in order: the inline enrollment, then the event report, which
        // must carry the new token t3.
        server.enqueue(MockResponse().setBody("""{"device_id":"dev-3","approved_packages":[],"token":"t3"}"""))
        server.enqueue(MockResponse().setResponseCode(201))
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals("/v1/devices/enroll", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertEquals("Bearer t3", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    }
}
