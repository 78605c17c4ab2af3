/*
 * Robolectric tests drive the website request form, the request queue and the inventory screen,
 * plus the website request worker, against a MockWebServer. The dispatcher records every request
 * in a queue and answers by path. The request-queue path gets a fixed list of two packages and one
 * domain. Any other path gets the status held in `answer`. Each test opens a screen, presses
 * buttons by their text, then takes the recorded requests in order with next() to check paths,
 * bodies and toasts. Every test starts with the backend pointed at the server and the device
 * enrolled as dev-1.
 */
package com.brilalia.dpc

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.ui.RequestQueueActivity
import com.brilalia.dpc.ui.TransitionHelperActivity
import com.brilalia.dpc.ui.WebDomainRequestActivity
import com.brilalia.dpc.worker.WebDomainRequestSyncWorker
import androidx.work.ListenableWorker.Result
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The website request form, the request queue and the pre-wipe inventory. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = MockWebServer()
    /**
     * The dispatcher runs on the server's thread and the test on its own, so a blocking queue
     * hands requests across.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * The dispatcher reads this for each request, so a test can change it between actions and only
     * later requests see the new status.
     */
    private var answer = 200

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The queue fetch always answers 200, whatever `answer` holds, so refreshes after
                // a failing action still list the same entries.
                return if (request.path!!.endsWith("/request-queue")) MockResponse().setBody("""{
                    "packages":[{"package_name":"com.wait.app","app_label":"Waiting","status":"PENDING_REVIEW","cancellable":true},
                                {"package_name":"com.ok.app","app_label":"Allowed","status":"APPROVED_VISIBLE","returnable":true}],
                    "domains":[{"id":"d7","domain_pattern":"mybank.com","status":"PENDING_REVIEW","cancellable":true}]}""")
                else MockResponse().setResponseCode(answer).setBody("""{"device_id":"dev-1","package_name":"x","status":"x","owner_approved":false,"partner_approved":false}""")
            }
        }
        // server.url("/") is the mock's base URL with a trailing slash. TestHost.setUp installs
        // the in-memory keystore that the preferences need, so it must run before enroll writes
        // the device id and token.
        TestHost.setUp(server.url("/").toString())
        TestHost.enroll()
    }
    @After fun tearDown() { TestHost.tearDown(); server.shutdown() }

    /**
     * setup() carries the activity through create, start and resume. The decor view is returned as
     * the root for the view searches below.
     */
    private fun <A : Activity> open(type: Class<A>): Pair<A, View> {
        val activity = Robolectric.buildActivity(type, Intent(TestHost.app, type)).setup().get()
        TestHost.waitIdle()
        return activity to activity.window.decorView
    }
    private fun texts(root: View) = TestHost.views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * poll returns null after five seconds, so a missing request fails the test here with a
     * NullPointerException.
     */
    private fun next() = requests.poll(5, TimeUnit.SECONDS)!!
    /**
     * views() walks the tree depth-first in preorder, so index 0 is the first EditText in layout
     * order.
     */
    private fun type(root: View, index: Int, text: String) = TestHost.views(root).filterIsInstance<EditText>()[index].setText(text)

    @Test
    fun websiteRequestNeedsBothFieldsThenPostsThem() {
        // The partner email is set before the screen opens, and the test then clicks a button
        // starting with "Ask sam".
        SecurePreferences.getInstance(TestHost.app).partnerEmail = "sam@example.org"
        val (activity, root) = open(WebDomainRequestActivity::class.java)
        TestHost.click(root, "Ask sam")
        assertEquals("Enter a website address first.", ShadowToast.getTextOfLatestToast())
        type(root, 0, "https://mybank.com/login")
        TestHost.click(root, "Ask sam")
        assertEquals("Add a note explaining why you need it.", ShadowToast.getTextOfLatestToast())
        type(root, 1, "Pay a bill")
        TestHost.click(root, "Ask sam")
        assertTrue(activity.isFinishing)

        // The screen finishes before anything is posted; the POST only reaches the server once
        // runWork releases the enqueued work.
        TestHost.runWork()
        val request = next()
        assertEquals("/v1/devices/dev-1/web-domains/request", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("https://mybank.com/login", body.getString("raw_url_or_domain"))
        assertEquals("Pay a bill", body.getString("rationale_note"))
    }

    @Test
    fun requestQueueListsAndWithdrawsHandsBackAndOpensStore() {
        val (activity, root) = open(RequestQueueActivity::class.java)
        // Opening the screen fetches the queue once. Each successful action below is followed by
        // another fetch.
        assertEquals("/v1/devices/dev-1/request-queue", next().path)
        val shown = texts(root)
        assertTrue(shown.toString(), shown.containsAll(listOf("Waiting", "Awaiting your partner's decision", "Allowed", "Not Installed", "mybank.com")))

        TestHost.click(root, "Withdraw")
        assertEquals("/v1/devices/dev-1/packages/com.wait.app/cancel", next().path)
        assertEquals("Request withdrawn.", ShadowToast.getTextOfLatestToast())
        assertEquals("/v1/devices/dev-1/request-queue", next().path)

        TestHost.click(root, "Hand Back")
        assertEquals("/v1/devices/dev-1/packages/com.ok.app/return", next().path)
        // This discards the refresh fetch after Hand Back, so the next poll sees the domain
        // cancel.
        next()

        answer = 409
        // A click by the prefix "Withdraw" would hit the package's button first, so the domain's
        // button is matched by exact text and taken last. The 409 set above makes this cancel
        // fail. This click skips TestHost.click, so it waits for idle itself.
        TestHost.views(root).filterIsInstance<android.widget.Button>().filter { it.text == "Withdraw Request" }.last().performClick()
        TestHost.waitIdle()
        assertEquals("/v1/devices/dev-1/web-domains/d7/cancel", next().path)
        assertEquals("Couldn't withdraw. Try again.", ShadowToast.getTextOfLatestToast())

        TestHost.click(root, "Open Play Store")
        assertEquals("market://details?id=com.ok.app", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun inventoryNeedsSixDigitsAndSendsUserApps() {
        TestHost.install("com.user.app", "User App")
        TestHost.install("com.oem.tool", "Tool", system = true)
        val (_, root) = open(TransitionHelperActivity::class.java)
        // "123" has only three digits, so no request is sent and only the toast appears.
        type(root, 0, "123")
        TestHost.click(root, "Send Inventory")
        assertEquals("Please enter a valid 6-digit code", ShadowToast.getTextOfLatestToast())

        answer = 404
        // The dash is dropped, so "482-195" becomes 482195 in the path. The 404 set above yields
        // the invalid-code toast.
        type(root, 0, "482-195")
        TestHost.click(root, "Send Inventory")
        assertEquals("/v1/inventory/sync/482195", next().path)
        assertEquals("Sync code invalid or expired.", ShadowToast.getTextOfLatestToast())

        answer = 200
        TestHost.click(root, "Send Inventory")
        val body = next().body.readUtf8()
        // The app installed with FLAG_SYSTEM must not appear in the body.
        assertTrue(body, body.contains("\"package_name\":\"com.user.app\"") && !body.contains("com.oem.tool"))
        assertTrue(texts(root).contains("✓ Inventory Transferred Successfully"))
    }

    @Test
    fun websiteWorkerResultFollowsTheBackendAnswer() {
        // The worker is built directly and doWork is called blocking, so WorkManager's scheduling
        // plays no part.
        fun run(input: androidx.work.Data) = kotlinx.coroutines.runBlocking {
            androidx.work.testing.TestListenableWorkerBuilder<WebDomainRequestSyncWorker>(TestHost.app).setInputData(input).build().doWork()
        }
        val input = WebDomainRequestSyncWorker.buildWorkRequest("a.com", "why").workSpec.input
        // For example, 401 and 500 each give retry, 422 gives failure and 201 gives success.
        for ((code, result) in listOf(401 to Result.retry(), 422 to Result.failure(), 500 to Result.retry(), 201 to Result.success())) {
            answer = code
            assertEquals("HTTP $code", result, run(input))
        }
        // Empty input data gives failure.
        assertEquals(Result.failure(), run(androidx.work.workDataOf()))
    }
}
