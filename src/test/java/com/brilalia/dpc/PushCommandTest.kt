/*
 * Drives PandoraFirebaseMessagingService under Robolectric with hand-built push bundles and token
 * callbacks, then checks what each command leaves behind. The checks cover hidden and suspended
 * flags in the device policy manager, the policy row in the database, PolicyMemoryCache, posted
 * notification titles, uninstall requests on the package installer, and requests received by a
 * MockWebServer. Each test starts from TestHost.setUp, pointed at that server, followed by
 * TestHost.enroll. The assertions expect that setup to leave device id dev-1 and auth token tok-1.
 * Every push and token call is followed by TestHost.waitIdle, so assertions run only after the
 * work it started has finished.
 */
package com.brilalia.dpc

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.fcm.PandoraFirebaseMessagingService
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** Push commands, new push tokens, silent uninstall and self-update. */
@RunWith(RobolectricTestRunner::class)
class PushCommandTest {
    /**
     * One mock backend per test instance; its root URL goes to TestHost.setUp, and it is shut down
     * after TestHost.tearDown.
     */
    private val server = MockWebServer()
    /**
     * Getters rather than stored values, so each access reads TestHost's current app, which exists
     * only after setUp.
     */
    private val app get() = TestHost.app
    private val admin get() = DeviceAdminReceiver.getComponentName(app)
    /**
     * Fetched from the database singleton on every access, so it always reflects the app the
     * current test set up.
     */
    private val dao get() = PandoraDatabase.getInstance(app).appPolicyDao()
    private val installer get() = app.packageManager.packageInstaller
    /**
     * Created in setUp only after the host is set up and enrolled, so the service starts against
     * an enrolled device.
     */
    private lateinit var service: PandoraFirebaseMessagingService
    /**
     * Counter behind the generated message ids; the service drops a repeated message_id (see
     * repeatedMessageIdIsDropped), so every push needs a fresh one.
     */
    private var messages = 0

    /**
     * Order matters: setUp must give the host the server URL before enroll runs, and both must
     * finish before the service is built.
     */
    @Before fun setUp() {
        TestHost.setUp(server.url("/").toString())
        TestHost.enroll()
        // Built through create() so the service's onCreate runs as it would when Android starts
        // it.
        service = Robolectric.buildService(PandoraFirebaseMessagingService::class.java).create().get()
    }
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    /**
     * Builds the bundle as message_id m-1, m-2 and so on, then a fixed numeric timestamp_utc, then
     * the caller's pairs. FcmPayload.fromMap rejects a payload without an id, an action or a
     * numeric timestamp. Because the caller's pairs are put last, a pair with the same key
     * overrides a default.
     */
    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply {
            putString("message_id", "m-${++messages}")
            putString("timestamp_utc", "1700000000")
            data.forEach { (k, v) -> putString(k, v) }
        }
        service.onMessageReceived(RemoteMessage(bundle))
        // Lets the work started by the message finish before the caller asserts.
        TestHost.waitIdle()
    }
    /**
     * Blocks on Dispatchers.IO for the dao lookup; callers treat the result as nullable when no
     * row exists.
     */
    private fun policy(pkg: String) = runBlocking(Dispatchers.IO) { dao.getPolicy(pkg) }
    /**
     * Puts a package into the held state the approval tests start from: installed, a
     * PENDING_REVIEW row, and hidden by the admin.
     */
    private fun hold(pkg: String) {
        TestHost.install(pkg, "Game")
        runBlocking(Dispatchers.IO) { dao.upsertPolicy(AppPolicyEntity(pkg, "Game", AppPolicyEntity.STATUS_PENDING_REVIEW)) }
        TestHost.dpm.setApplicationHidden(admin, pkg, true)
    }
    /**
     * Reads the "android.title" extra of every notification the shadow NotificationManager has
     * recorded.
     */
    private fun notificationTitles() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { it.extras.getString("android.title") }
    /**
     * Always targets com.game.app, the package each policy test prepares.
     */
    private fun policyPush(state: String) =
        push("action" to "UPDATE_PACKAGE_POLICY", "package_name" to "com.game.app", "target_state" to state)

    /**
     * Approval must undo the hide, mark the cache, store a row that AppPolicyEntity.isApproved
     * accepts, and post exactly one notification.
     */
    @Test
    fun approvalUnhidesAndNotifies() {
        hold("com.game.app")
        policyPush("APPROVED_VISIBLE")
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        assertTrue(PolicyMemoryCache.isApproved("com.game.app"))
        val row = policy("com.game.app")!!
        assertTrue(AppPolicyEntity.isApproved(row.status, row.ownerApproved, row.partnerApproved))
        assertEquals(listOf("App approved"), notificationTitles())
    }

    /**
     * The package is marked approved first, so the cache assertion shows that denial clears an
     * existing approval. The uninstall request shows up as a status receiver recorded by the
     * shadow installer.
     */
    @Test
    fun denialHidesNotifiesAndUninstalls() {
        hold("com.game.app")
        PolicyMemoryCache.markApproved("com.game.app")
        policyPush("DENIED_HIDDEN")
        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        assertFalse(PolicyMemoryCache.isApproved("com.game.app"))
        assertEquals(AppPolicyEntity.STATUS_DENIED_HIDDEN, policy("com.game.app")?.status)
        assertEquals(listOf("App no longer allowed"), notificationTitles())
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.game.app"))
    }

    /**
     * UNINSTALLED only asks the installer to uninstall. The row stays PENDING_REVIEW because the
     * status changes only when the installer reports success, as
     * uninstallOutcomeIsRecordedOnSuccessOnly shows.
     */
    @Test
    fun uninstalledTargetOnlyDispatchesUninstall() {
        hold("com.game.app")
        policyPush("UNINSTALLED")
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.game.app"))
        assertEquals(AppPolicyEntity.STATUS_PENDING_REVIEW, policy("com.game.app")?.status)
    }

    /**
     * Starts from an installed, approved package that is not hidden, so suspension can be told
     * apart from hiding; it still clears the approval cache.
     */
    @Test
    fun suspensionSuspendsWithoutHiding() {
        TestHost.install("com.game.app", "Game")
        PolicyMemoryCache.markApproved("com.game.app")
        policyPush("SUSPENDED")
        assertTrue(TestHost.dpm.isPackageSuspended(admin, "com.game.app"))
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        assertFalse(PolicyMemoryCache.isApproved("com.game.app"))
        assertEquals(AppPolicyEntity.STATUS_SUSPENDED, policy("com.game.app")?.status)
    }

    /**
     * The same bundle, with message_id "same", is delivered twice. The app is hidden again by hand
     * in between, so it staying hidden proves the second delivery changed nothing.
     */
    @Test
    fun repeatedMessageIdIsDropped() {
        hold("com.game.app")
        val bundle = Bundle().apply {
            putString("message_id", "same"); putString("timestamp_utc", "1")
            putString("action", "UPDATE_PACKAGE_POLICY"); putString("package_name", "com.game.app")
            putString("target_state", "APPROVED_VISIBLE")
        }
        service.onMessageReceived(RemoteMessage(bundle))
        TestHost.waitIdle()
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        TestHost.dpm.setApplicationHidden(admin, "com.game.app", true)
        service.onMessageReceived(RemoteMessage(bundle))
        TestHost.waitIdle()
        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
    }

    /**
     * The backend lists only com.bank.app as approved. com.game.app is installed but absent from
     * the list, so it must end up hidden with a DENIED_HIDDEN row.
     */
    @Test
    fun forceSyncHidesWhatTheBackendDoesNotApprove() {
        TestHost.install("com.bank.app", "Bank")
        TestHost.install("com.game.app", "Game")
        server.enqueue(MockResponse().setBody("""{"packages":[
            {"device_id":"dev-1","package_name":"com.bank.app","status":"APPROVED_VISIBLE","owner_approved":true,"partner_approved":true}]}"""))
        push("action" to "FORCE_SYNC_ALLOWLIST")
        // takeRequest waits at most 5 seconds and returns null on timeout, so !! fails the test
        // when no sync request arrives; the path carries the enrolled id dev-1.
        assertEquals("/v1/devices/dev-1/packages", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertFalse(TestHost.dpm.isApplicationHidden(admin, "com.bank.app"))
        assertTrue(TestHost.dpm.isApplicationHidden(admin, "com.game.app"))
        assertEquals(AppPolicyEntity.STATUS_DENIED_HIDDEN, policy("com.game.app")?.status)
    }

    /**
     * Three commands run in sequence on one device. The web allowlist arrives as a JSON array
     * string and must land in Chrome's URLAllowlist application restriction.
     */
    @Test
    fun uninstallLockAndWebAllowlistCommands() {
        TestHost.install("com.game.app", "Game")
        push("action" to "UNINSTALL_PACKAGE", "package_name" to "com.game.app")
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.game.app"))

        push("action" to "LOCK_DEVICE")
        assertTrue((app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked)

        push("action" to "UPDATE_WEB_ALLOWLIST", "allowed_domains" to """["*.mybank.com"]""")
        val allow = TestHost.dpm.getApplicationRestrictions(admin, "com.android.chrome").getStringArray("URLAllowlist")!!.toList()
        assertTrue(allow.contains("*.mybank.com"))
    }

    /**
     * A token addressed to device id "other" must leave tok-1 in place. One addressed to dev-1
     * replaces it and leaves exactly one entry under the named reconciliation work.
     */
    @Test
    fun rotatedTokenIsStoredOnlyForThisDevice() {
        push("action" to "ROTATE_DEVICE_TOKEN", "device_id" to "other", "device_token" to "x")
        assertEquals("tok-1", SecurePreferences.getInstance(app).deviceAuthToken)
        push("action" to "ROTATE_DEVICE_TOKEN", "device_id" to "dev-1", "device_token" to "tok-2")
        assertEquals("tok-2", SecurePreferences.getInstance(app).deviceAuthToken)
        assertEquals(1, TestHost.uniqueWorkStates("pandora_device_reconciliation_once").size)
    }

    /**
     * Relinquishing must clear enrollment and post a single "Device released" notification.
     */
    @Test
    fun relinquishCommandLetsGoAndNotifies() {
        push("action" to "RELINQUISH_DEVICE_OWNER")
        assertFalse(SecurePreferences.getInstance(app).isEnrolled())
        assertEquals(listOf("Device released"), notificationTitles())
    }

    /**
     * Only one response is queued and requestCount must end at 1, so the second onNewToken with
     * the same token must send nothing.
     */
    @Test
    fun newTokenIsSentOncePerToken() {
        server.enqueue(MockResponse())
        service.onNewToken("push-1")
        TestHost.waitIdle()
        service.onNewToken("push-1")
        TestHost.waitIdle()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT /v1/devices/dev-1/fcm-token", "${request.method} ${request.path}")
        assertTrue(request.body.readUtf8().contains("push-1"))
        assertEquals(1, server.requestCount)
    }

    /**
     * Clearing the device id while an enrollment token exists makes enrollment pending. A new push
     * token then goes out as fcm_token in the enrollment request, and the returned device_id dev-2
     * is stored.
     */
    @Test
    fun newTokenWithPendingEnrollmentRunsTheHandshake() {
        val prefs = SecurePreferences.getInstance(app)
        prefs.deviceId = null
        prefs.enrollmentToken = "enroll-1"
        server.enqueue(MockResponse().setBody("""{"device_id":"dev-2","approved_packages":[],"token":"t"}"""))
        service.onNewToken("push-1")
        TestHost.waitIdle()
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"fcm_token\":\"push-1\""))
        assertEquals("dev-2", prefs.deviceId)
    }

    /**
     * Calls uninstallPackage directly and answers its status receiver by hand, first with failure
     * and then with success.
     */
    @Test
    fun uninstallOutcomeIsRecordedOnSuccessOnly() {
        hold("com.game.app")
        PolicyMemoryCache.markApproved("com.game.app")
        assertTrue(PolicyEnforcementHelper.uninstallPackage(app, "com.game.app"))
        val statusReceiver = shadowOf(installer).getLastUninstalledStatusReceiver("com.game.app")!!

        // A failure status must leave both the PENDING_REVIEW row and the approval cache
        // untouched.
        statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null)
        TestHost.waitIdle()
        assertEquals(AppPolicyEntity.STATUS_PENDING_REVIEW, policy("com.game.app")?.status)
        assertTrue(PolicyMemoryCache.isApproved("com.game.app"))

        statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        TestHost.waitIdle()
        assertEquals(AppPolicyEntity.STATUS_UNINSTALLED, policy("com.game.app")?.status)
        assertFalse(PolicyMemoryCache.isApproved("com.game.app"))
    }

    /**
     * The refused names are the app itself, an installed package the helper exempts, a system
     * package, an uninstalled name and the empty string. Each refusal returns false and leaves no
     * status receiver behind.
     */
    @Test
    fun uninstallRefusesSelfWelfareSystemAndMissingApps() {
        TestHost.install("com.dexcom.g7")
        TestHost.install("com.oem.tool", system = true)
        for (pkg in listOf(app.packageName, "com.dexcom.g7", "com.oem.tool", "com.not.installed", "")) {
            assertFalse(pkg, PolicyEnforcementHelper.uninstallPackage(app, pkg))
            assertNull(pkg, shadowOf(installer).getLastUninstalledStatusReceiver(pkg))
        }
    }

    @Test
    fun selfUpdateInstallsOnlyANewerApkWithTheRightChecksum() {
        val apk = "not really an apk".toByteArray()
        // Uppercase hex SHA-256 of the payload bytes, two characters per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        val finished = mutableListOf<Boolean>()
        // Records the success flag of every finished install session, so an install that never
        // finishes leaves the list empty.
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished += success }
        })
        // Local helper; apk_url points at the mock server, so every download counts toward
        // requestCount.
        fun update(checksum: String, version: String) = push(
            "action" to "UPDATE_DPC_PACKAGE", "apk_url" to server.url("/dpc.apk").toString(),
            "sha256_checksum" to checksum, "version_code" to version,
        )

        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // Makes a checksum that differs only in its first character. "00$sha".drop(2) is sha
        // itself, and replaceFirst swaps the first character for "0", or for "1" when it already
        // is "0"; for example "A3..." becomes "03...". Version 99 is accepted, so the APK is
        // downloaded and then rejected.
        update("00$sha".drop(2).replaceFirst(sha.take(1), if (sha[0] == '0') "1" else "0"), "99")
        // The one request is the rejected download; the install never starts.
        assertEquals(1, server.requestCount)
        // Version code 0 is refused before any download, since requestCount stays at 1.
        update(sha, "0")
        assertEquals(1, server.requestCount)
        // Neither refused update may leave a session behind or report a finish.
        assertTrue(installer.allSessions.isEmpty() && finished.isEmpty())

        // A fresh body is queued because the first one was used by the rejected download.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        update(sha, "99")
        TestHost.waitIdle()
        assertEquals(2, server.requestCount)
        // A matching checksum and a newer version lead to a second download and exactly one
        // successful install session.
        assertEquals(listOf(true), finished)
    }
}
