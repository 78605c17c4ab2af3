/*
 * Runs a scripted session against a real backend and prints what a device would show. It reads the
 * scenario file line by line and splits each line into a command and arguments, with double quotes
 * keeping spaces together. Each line is performed through handle. Afterwards run waits for
 * background work, answers pending uninstalls through reportInstallerOutcomes, and prints new
 * activities, backend log lines, notifications, toasts and lock changes. Fields remember what has
 * already been printed, so each item appears once.
 */
package com.brilalia.dpc

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.UserManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.fcm.PandoraFirebaseMessagingService
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.receiver.PackageInstallReceiver
import com.brilalia.dpc.service.BouncerService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The start: runs the app under Robolectric as Android would and delivers the host events of the
 * scenario file in SCENARIO_FILE, against the backend at BACKEND_URL. Run by ./start, not by the
 * test suite. Lines it prints for a person start with "@@".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["com.brilalia.dpc"])
class ScenarioRunner {
    private val app get() = TestHost.app
    private val admin get() = DeviceAdminReceiver.getComponentName(app)
    /**
     * Read once from the environment and used both for TestHost.setUp and for every provision
     * command.
     */
    private val backendUrl = System.getenv("BACKEND_URL")
    /**
     * The activity opened last by "open". type, click, screenshot and screenText use it with !!,
     * so before any open they throw, and run prints that as a failed line.
     */
    private var screen: Activity? = null
    private var messages = 0
    /**
     * Number of toasts already reported, compared with ShadowToast's running count.
     */
    private var toasts = 0
    private val toastTexts = mutableListOf<String>()
    /**
     * Status receivers already answered. They are keyed by the receiver object, not the package
     * name, so a receiver is answered only once.
     */
    private val uninstallsSeen = mutableSetOf<Any>()
    /**
     * Notification lines already printed; seeded at startup so notifications posted during startup
     * are not printed as scenario output.
     */
    private val notified = mutableSetOf<String>()
    /**
     * Ids of install sessions that finished successfully since the last report; cleared after each
     * report.
     */
    private val installedSessions = mutableListOf<Int>()
    /**
     * Lock state after the previous command, so "device locked" is printed only on a change from
     * unlocked to locked.
     */
    private var locked = false
    private val backendLog = File(System.getenv("BACKEND_LOG"))
    /**
     * Number of backend log lines already consumed; starting at 1 skips the log's first line.
     */
    private var backendLines = 1
    /**
     * Lazy, so the service is created on the first push or newtoken, after setUp has run.
     */
    private val fcm by lazy { Robolectric.buildService(PandoraFirebaseMessagingService::class.java).create().get() }

    private fun say(text: String) = text.lines().forEach { println("@@ $it") }

    @Test
    fun run() {
        // Quiets the HTTP client's logger so only warnings reach the output.
        Logger.getLogger("okhttp3.OkHttpClient").level = Level.WARNING
        TestHost.setUp(backendUrl)
        // The app's onCreate asked for BouncerService; Android creates and starts it.
        val started = shadowOf(app).nextStartedService
        // Starts BouncerService from the intent the app itself sent, with flags 0 and start id 1.
        Robolectric.buildService(BouncerService::class.java, started).create().startCommand(0, 1)
        TestHost.waitIdle()
        notified += notifications()
        // PackageInstaller's part for installs: Robolectric finishes a committed session as succeeded.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { if (success) installedSessions += sessionId }
        })
        say("app started: ${app.javaClass.simpleName}, ${started.component?.shortClassName} in the foreground")

        // Blank lines and lines starting with "#" are skipped; everything else is echoed before it
        // runs.
        for (line in File(System.getenv("SCENARIO_FILE")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            say("> $line")
            // Each match is either a quoted run or a run of non-space characters. For example,
            // type 1 "hello world" becomes [type, 1, hello world]. An empty quoted string yields
            // "".
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            // Any exception becomes the result text, so one failing line does not stop the
            // scenario.
            val result = try { handle(words.first(), words.drop(1)) } catch (e: Exception) { "failed: $e" }
            TestHost.waitIdle()
            reportInstallerOutcomes()
            if (isLocked() && !locked) say("  device locked")
            locked = isLocked()
            while (true) {
                // Drains every activity the app asked to start, printing its action, data, class
                // and extras.
                val intent = shadowOf(app).nextStartedActivity ?: break
                val extras = intent.extras?.let { bundle -> bundle.keySet().map { "$it=${bundle.get(it)}" } } ?: emptyList()
                say("  started: " + (listOfNotNull(intent.action, intent.dataString, intent.component?.shortClassName) + extras).joinToString(" "))
            }
            // Prints only the backend log lines added since the last command.
            backendLog.readLines().drop(backendLines).forEach { backendLines++; say("  $it") }
            for (shown in notifications().filter { notified.add(it) }) say("  notification: $shown")
            // Only the latest toast's text is read, whatever the number of new toasts.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                toastTexts += ShadowToast.getTextOfLatestToast()
                say("  toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            if (result.isNotEmpty()) say(result.prependIndent("  "))
        }
    }

    /**
     * Splits each argument at its first "=", so "a=b=c" gives ("a", "b=c"). An argument with no
     * "=" gives the whole argument as both key and value.
     */
    private fun extras(args: List<String>) = args.map { it.substringBefore('=') to it.substringAfter('=') }

    private fun handle(command: String, args: List<String>): String = when (command) {
        "provision" -> { TestHost.provision(args[0], backendUrl); "" }
        "install" -> {
            // The optional second argument is the label unless it is "system", and the word
            // "system" anywhere marks a system app. packageAdded then reports the install to the
            // app.
            TestHost.install(args[0], args.getOrNull(1)?.takeIf { it != "system" }, args.contains("system"))
            TestHost.packageAdded(args[0])
            ""
        }
        "push" -> {
            val data = Bundle().apply {
                putString("message_id", "host-${++messages}")
                // Uses the current time in seconds and the stored device id. Both are put before
                // the script's pairs, so a script pair can override them.
                putString("timestamp_utc", (System.currentTimeMillis() / 1000).toString())
                SecurePreferences.getInstance(app).deviceId?.let { putString("device_id", it) }
                extras(args).forEach { (k, v) -> putString(k, v) }
            }
            fcm.onMessageReceived(RemoteMessage(data))
            ""
        }
        "newtoken" -> { fcm.onNewToken(args[0]); "" }
        "broadcast" -> {
            val intent = Intent(args[0])
            for ((k, v) in extras(args.drop(1))) {
                // A value in brackets becomes a string list: "[a,b]" gives ["a", "b"]. Spaces
                // inside are kept.
                if (v.startsWith("[")) intent.putStringArrayListExtra(k, ArrayList(v.trim('[', ']').split(',')))
                else intent.putExtra(k, v)
            }
            app.sendBroadcast(intent)
            ""
        }
        "debug" -> { PackageInstallReceiver.isDebugOverride = args.firstOrNull() == "on"; "" }
        "open" -> {
            // The name is taken relative to the app's ui package, and the class must be an
            // Activity.
            val type = Class.forName("com.brilalia.dpc.ui.${args[0]}").asSubclass(Activity::class.java)
            val intent = Intent(app, type).apply { extras(args.drop(1)).forEach { (k, v) -> putExtra(k, v) } }
            screen = Robolectric.buildActivity(type, intent).setup().get()
            TestHost.waitIdle()
            screenText()
        }
        "type" -> {
            // The index is 1-based over the EditText fields in the order TestHost.views returns
            // them.
            val field = TestHost.views(screenRoot()).filterIsInstance<EditText>()[args[0].toInt() - 1]
            field.setText(args.drop(1).joinToString(" "))
            ""
        }
        "click" -> {
            val text = args.joinToString(" ")
            // The first visible button whose text starts with the given words. If none matches,
            // first throws, which run reports as a failed line.
            val button = TestHost.views(screenRoot()).filterIsInstance<Button>().first { it.isShown && it.text.startsWith(text) }
            button.performClick()
            TestHost.waitIdle()
            if (screen!!.isFinishing) "screen closed" else screenText()
        }
        "screenshot" -> {
            val root = screenRoot()
            // Measures and lays out the window at a fixed 1080 by 1920 so the bitmap and the view
            // share one size before drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(args[0]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "saved ${File(args[0]).absolutePath}"
        }
        "work" -> { TestHost.runWork(); "" }
        "days" -> { ShadowSystemClock.advanceBy(Duration.ofDays(args[0].toLong())); "clock moved ${args[0]} days" }
        "state" -> state()
        else -> "unknown command: $command"
    }

    /**
     * Each notification is rendered as "title: text" from its extras.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { "${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}" }

    private fun screenRoot(): View = screen!!.window.decorView

    private fun screenText() = "screen ${screen!!.javaClass.simpleName}: " + TestHost.views(screenRoot())
        .filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text.toString() }

    /** PackageInstaller's part: the uninstalls the app asked for finish and report success. */
    private fun reportInstallerOutcomes() {
        val installer = app.packageManager.packageInstaller
        // Includes packages marked uninstalled, so a package the app asked to remove is still
        // listed when its receiver is answered.
        for (info in app.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            val statusReceiver = shadowOf(installer).getLastUninstalledStatusReceiver(info.packageName) ?: continue
            if (!uninstallsSeen.add(statusReceiver)) continue
            // The package is removed before success is reported, so the app sees it gone when it
            // handles the status.
            shadowOf(app.packageManager).removePackage(info.packageName)
            statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            TestHost.waitIdle()
            say("  installer: ${info.packageName} uninstalled")
        }
        // Reports the sessions the callback collected, with each package name read back from the
        // session info.
        for (sessionId in installedSessions) say("  installer: ${installer.getSessionInfo(sessionId)?.appPackageName} installed (session $sessionId)")
        installedSessions.clear()
    }

    private fun isLocked() = (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * Builds a multi-line snapshot of device state for the "state" command. It covers enrollment,
     * policy rows, hidden, suspended and uninstall-blocked packages, user restrictions, Chrome
     * restrictions, notifications, toasts and the open screen.
     */
    private fun state(): String {
        val prefs = SecurePreferences.getInstance(app)
        val dpm = TestHost.dpm
        val rows = runBlocking(Dispatchers.IO) { PandoraDatabase.getInstance(app).appPolicyDao().getAllPolicies() }
        val packages = app.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES).map { it.packageName }
        @Suppress("UNCHECKED_CAST")
        val suspended = ShadowDevicePolicyManager::class.java.getDeclaredField("suspendedPackages")
            .apply { isAccessible = true }.get(null) as Set<String>
        val restrictions = (app.getSystemService(Context.USER_SERVICE) as UserManager).userRestrictions
        val chrome = dpm.getApplicationRestrictions(admin, "com.android.chrome")
        return listOf(
            "enrolled: ${prefs.isEnrolled()}, device id: ${prefs.deviceId}",
            "policy rows:" + rows.joinToString("") { "\n  ${it.packageName} \"${it.appLabel}\" ${it.status} owner=${it.ownerApproved} partner=${it.partnerApproved}" },
            "hidden: ${packages.filter { dpm.isApplicationHidden(admin, it) }}",
            "suspended: ${suspended.sorted()}",
            "user restrictions: ${restrictions.keySet().filter { restrictions.getBoolean(it) }.sorted()}",
            "uninstall blocked: ${(packages + app.packageName).distinct().filter { dpm.isUninstallBlocked(admin, it) }}",
            "device owner: ${dpm.isDeviceOwnerApp(app.packageName)}",
            "locked: ${isLocked()}",
            "chrome: " + chrome.keySet().sorted().joinToString("; ") { "$it=${chrome.getStringArray(it)?.toList()}" },
            "notifications:" + notifications().joinToString("") { "\n  $it" },
            "toasts: $toastTexts",
            if (screen == null || screen!!.isFinishing) "screen: none" else screenText(),
        ).joinToString("\n")
    }
}
