package com.brilalia.dpc

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.PersistableBundle
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brilalia.dpc.data.cache.PolicyMemoryCache
import com.brilalia.dpc.data.local.PandoraDatabase
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import com.brilalia.dpc.receiver.PackageInstallReceiver
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The Android host's part, shared by the tests and the start runner: what a device and its
 * installer would do around the app. It holds none of the app's logic.
 */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val dpm: DevicePolicyManager get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** The app as provisioned: device owner, WorkManager, and the backend setting. */
    fun setUp(backendUrl: String) {
        // A fresh device keystore for each start, as the data of a fresh device is.
        Security.removeProvider(HostKeyStore.NAME)
        Security.addProvider(HostKeyStore())
        val config = Configuration.Builder()
            .setExecutor(SynchronousExecutor())
            .setTaskExecutor(SynchronousExecutor())
            .build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
        val admin = DeviceAdminReceiver.getComponentName(app)
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)
        SecurePreferences.getInstance(app).backendUrl = backendUrl
        ApiClient.setBaseUrl(backendUrl)
        waitIdle()
    }

    /** Drops the app's singletons so the next test starts as a fresh process would. */
    fun tearDown() {
        waitIdle()
        val field = PandoraDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as PandoraDatabase?)?.close()
        field.set(null, null)
        SecurePreferences.setInstanceForTesting(null)
        PolicyMemoryCache.clear()
        PackageInstallReceiver.isDebugOverride = null
    }

    fun enroll(deviceId: String = "dev-1", token: String = "tok-1") {
        val prefs = SecurePreferences.getInstance(app)
        prefs.deviceId = deviceId
        prefs.deviceAuthToken = token
    }

    /** The provisioning-complete broadcast to the admin receiver, with the admin extras. */
    fun provision(enrollmentToken: String, apiBaseUrl: String?) {
        val adminExtras = PersistableBundle().apply {
            putString("enrollment_token", enrollmentToken)
            apiBaseUrl?.let { putString("api_base_url", it) }
        }
        app.sendBroadcast(
            Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(DeviceAdminReceiver.getComponentName(app))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras)
        )
        waitIdle()
    }

    /** The package appears in the package manager, as an installer would leave it. */
    fun install(packageName: String, label: String? = null, system: Boolean = false) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    /** ACTION_PACKAGE_ADDED as the system broadcasts it after [install]. */
    fun packageAdded(packageName: String) {
        val added = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName"))
        // Robolectric keeps only the actions of a manifest filter, not its data scheme, so the
        // manifest receiver is named; registered receivers whose filter matches get this same one.
        app.sendBroadcast(added.setClass(app, PackageInstallReceiver::class.java))
        waitIdle()
    }

    /** Runs every enqueued work (or that of one unique name), with constraints met and delays elapsed. */
    fun runWork(uniqueName: String? = null) {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val query = if (uniqueName == null) WorkQuery.fromStates(WorkInfo.State.ENQUEUED) else WorkQuery.fromUniqueWorkNames(uniqueName)
        val enqueued = workManager.getWorkInfos(query).get().filter { it.state == WorkInfo.State.ENQUEUED }
        for (info in enqueued) {
            driver.setAllConstraintsMet(info.id)
            driver.setInitialDelayMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
            waitIdle()
        }
    }

    fun uniqueWorkStates(name: String): List<WorkInfo.State> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    /**
     * Waits until the main looper is idle and the app's background threads (coroutines, Room,
     * OkHttp calls) are parked, three checks in a row.
     */
    fun waitIdle(timeoutMs: Long = 15_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val busy = Thread.getAllStackTraces().keys.any { thread ->
                thread.state == Thread.State.RUNNABLE && thread != Thread.currentThread() &&
                    BACKGROUND_THREADS.any { thread.name.startsWith(it) }
            }
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Presses the first button whose text starts with [prefix]. */
    fun click(root: View, prefix: String) {
        views(root).filterIsInstance<Button>().first { it.text.startsWith(prefix) }.performClick()
        waitIdle()
    }

    private val BACKGROUND_THREADS = listOf("DefaultDispatcher-worker", "arch_disk_io", "OkHttp")
}

/**
 * The device's keystore ("AndroidKeyStore"), which Robolectric lacks: AES keys made from a
 * KeyGenParameterSpec and kept in memory under their alias, as the app's encrypted preferences
 * ask for them. It keeps no certificates.
 */
class HostKeyStore : Provider(NAME, "1.0", "host keystore") {
    private val storedKeys = Collections.synchronizedMap(HashMap<String, Key>())

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(storedKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(storedKeys)
        })
    }

    class Store(private val keys: MutableMap<String, Key>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("keeps no encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("keeps no certificates")
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw KeyStoreException("kept in memory only")
    }

    class Generator(private val keys: MutableMap<String, Key>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            return SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object { const val NAME = "AndroidKeyStore" }
}
