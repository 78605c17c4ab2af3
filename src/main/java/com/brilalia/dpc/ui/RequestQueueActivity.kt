/*
 * Shows the device's queue of app and website requests fetched from the remote API. Each card lets
 * the user withdraw a request, hand an app back early, or open an approved app's store page.
 * onCreate builds the scrolling layout in code and calls loadRequestQueue. That method reads the
 * device id and token from SecurePreferences, fetches on an IO coroutine, then switches to the
 * main thread to replace listContainer's children with cards. Every card button runs its request
 * in the same activityScope and reloads the whole queue on success. The scope is cancelled in
 * onDestroy.
 */
package com.brilalia.dpc.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.data.remote.model.QueuedDomainResponse
import com.brilalia.dpc.data.remote.model.QueuedPackageResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RequestQueueActivity : Activity() {

    /**
     * Holds whichever of these the screen currently shows: a loading label, an empty or error
     * message, or the cards. Every load clears it first. It is assigned in onCreate before
     * loadRequestQueue first reads it, and it is only changed on the main thread.
     */
    private lateinit var listContainer: LinearLayout

    /** The loads and actions of this screen; cancelled when it is destroyed. */
    private val activityScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * The palette is parsed once per instance. obsidianGreen is the page background, softTaupe the
     * card fill, terracotta the header and buttons, dustySage secondary text, warmCream the title
     * and button text, and darkTaupeText card titles.
     */
    private val obsidianGreen = Color.parseColor("#1A2220")
    private val softTaupe     = Color.parseColor("#ECEAE4")
    private val terracotta    = Color.parseColor("#D9795A")
    private val dustySage     = Color.parseColor("#7A8B86")
    private val warmCream     = Color.parseColor("#F7F5F0")
    private val darkTaupeText = Color.parseColor("#2C3432")

    /**
     * The whole view tree is built in code. listContainer must be assigned before loadRequestQueue
     * runs, because that method clears and fills it at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this).apply {
            setBackgroundColor(obsidianGreen)
            // Stretches the root to at least the viewport height, so a short list still has the
            // dark background behind it.
            isFillViewport = true
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so these and the other spacing values are not scaled
            // for screen density.
            setPadding(48, 64, 48, 64)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val header = TextView(this).apply {
            text = "APPS AND WEBSITES"
            textSize = 12f
            setTextColor(terracotta)
            letterSpacing = 0.10f
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, 8)
        }

        val title = TextView(this).apply {
            text = "Apps and Websites"
            textSize = 24f
            setTextColor(warmCream)
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, 32)
        }

        listContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        root.addView(header)
        root.addView(title)
        root.addView(listContainer)

        scrollView.addView(root)
        setContentView(scrollView)

        loadRequestQueue()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope makes any later withContext in a running load or action end with
        // cancellation, rather than touching this destroyed screen's views.
        activityScope.cancel()
    }

    /**
     * Called from the main thread, both at start and after each successful action. It always shows
     * "Loading…" first and then replaces it with exactly one outcome: the missing-registration
     * notice, the rendered queue, a load-error message for a non-success response, or a connection
     * message for any thrown exception.
     */
    private fun loadRequestQueue() {
        listContainer.removeAllViews()
        listContainer.addView(buildLoadingLabel())

        val prefs = SecurePreferences.getInstance(this)
        val deviceId = prefs.deviceId
        val token = prefs.deviceAuthToken

        // If either credential is absent, no request is made and the notice is shown at once.
        if (deviceId == null || token == null) {
            listContainer.removeAllViews()
            listContainer.addView(buildEmptyLabel("Device not yet registered."))
            return
        }

        activityScope.launch {
            try {
                val api = ApiClient.getService(this@RequestQueueActivity)
                // The token goes in as a Bearer authorization value alongside the device id. The
                // same pattern is used by both action helpers below.
                val response = api.getRequestQueue("Bearer $token", deviceId)
                // The network call ran on the IO dispatcher, and views may only be changed on the
                // main thread, so all UI updates are wrapped here.
                withContext(Dispatchers.Main) {
                    listContainer.removeAllViews()
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A successful response with no body is treated as two empty lists, which
                        // leads to the "No apps or websites." label.
                        val pkgs = body?.packages ?: emptyList()
                        val domains = body?.domains ?: emptyList()
                        renderQueue(pkgs, domains)
                    } else {
                        listContainer.addView(buildEmptyLabel("Could not load your requests. Pull to try again."))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    listContainer.removeAllViews()
                    listContainer.addView(buildEmptyLabel("Could not reach the server. Check your connection."))
                }
            }
        }
    }

    /**
     * Expects listContainer to be empty already. It adds one empty label when both lists are
     * empty; otherwise it adds all package cards, in the order received, followed by all domain
     * cards.
     */
    private fun renderQueue(
        packages: List<QueuedPackageResponse>,
        domains: List<QueuedDomainResponse>
    ) {
        if (packages.isEmpty() && domains.isEmpty()) {
            listContainer.addView(buildEmptyLabel("No apps or websites."))
            return
        }
        for (pkg in packages) listContainer.addView(buildPackageCard(pkg))
        for (domain in domains) listContainer.addView(buildDomainCard(domain))
    }

    // ── Card builders ────────────────────────────────────────────────────────

    private fun buildLoadingLabel(): TextView = TextView(this).apply {
        // The loading and empty labels share one style, so swapping between them keeps the layout
        // steady.
        text = "Loading…"
        textSize = 14f
        setTextColor(dustySage)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        setPadding(0, 24, 0, 0)
    }

    private fun buildEmptyLabel(message: String): TextView = TextView(this).apply {
        text = message
        textSize = 14f
        setTextColor(dustySage)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        setPadding(0, 24, 0, 0)
    }

    /**
     * Each card is a rounded, padded vertical box that fills the width. The 24-pixel bottom margin
     * spaces consecutive cards.
     */
    private fun buildCardShell(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(softTaupe)
                cornerRadius = 16f
            }
            setPadding(40, 36, 40, 36)
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 24) }
        }
    }

    /**
     * Every action button gets LinearLayout.LayoutParams with a 20-pixel top margin. The return
     * row below depends on that type when it adjusts the margins.
     */
    private fun buildActionButton(label: String): Button {
        return Button(this).apply {
            text = label
            textSize = 13f
            setTextColor(warmCream)
            background = GradientDrawable().apply {
                setColor(terracotta)
                cornerRadius = 12f
            }
            setPadding(28, 18, 28, 18)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 20, 0, 0) }
        }
    }

    /**
     * Only the two known codes get friendly text. Any other status string, for example a rejected
     * state, is shown exactly as the server sent it.
     */
    private fun statusLabel(status: String): String = when (status) {
        "APPROVED_VISIBLE" -> "Approved"
        "PENDING_REVIEW"   -> "Awaiting your partner's decision"
        else               -> status
    }

    private fun buildPackageCard(pkg: QueuedPackageResponse): LinearLayout {
        return buildCardShell().apply {
            val label = TextView(this@RequestQueueActivity).apply {
                // Falls back to the package name when the server sends no display label.
                text = pkg.appLabel ?: pkg.packageName
                textSize = 16f
                setTextColor(darkTaupeText)
                setPadding(0, 0, 0, 8)
            }
            val status = TextView(this@RequestQueueActivity).apply {
                text = statusLabel(pkg.status)
                textSize = 13f
                setTextColor(dustySage)
            }
            addView(label)
            addView(status)

            // This is tri-state. For an approved package, true or false reports whether
            // getPackageInfo finds it installed; NameNotFoundException means it was not found. For
            // any other status the value is null, and no install line is shown.
            val isInstalled = if (pkg.status == "APPROVED_VISIBLE") {
                try {
                    packageManager.getPackageInfo(pkg.packageName, 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            } else null

            if (isInstalled != null) {
                val installedLabel = TextView(this@RequestQueueActivity).apply {
                    text = if (isInstalled) "Installed" else "Not Installed"
                    textSize = 13f
                    setTextColor(dustySage)
                }
                addView(installedLabel)
            }

            if (pkg.cancellable) {
                val withdrawBtn = buildActionButton("Withdraw Request")
                withdrawBtn.setOnClickListener {
                    // Disabling the button and changing its text before launching keeps a second
                    // tap from sending a duplicate request while this one is in flight.
                    withdrawBtn.isEnabled = false
                    withdrawBtn.text = "Withdrawing…"
                    activityScope.launch {
                        val success = performPackageAction(pkg.packageName, isReturn = false)
                        withContext(Dispatchers.Main) {
                            if (success) {
                                Toast.makeText(this@RequestQueueActivity, "Request withdrawn.", Toast.LENGTH_SHORT).show()
                                // A successful action reloads the whole queue, which rebuilds
                                // every card, so this button is never re-enabled. Only the failure
                                // branch restores it for a retry.
                                loadRequestQueue()
                            } else {
                                withdrawBtn.isEnabled = true
                                withdrawBtn.text = "Withdraw Request"
                                Toast.makeText(this@RequestQueueActivity, "Couldn't withdraw. Try again.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                addView(withdrawBtn)
            }

            // The hand-back button and, for approved apps, the store button sit side by side in
            // one horizontal row that carries the 20-pixel top gap itself.
            if (pkg.returnable) {
                val returnRow = LinearLayout(this@RequestQueueActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 20, 0, 0) }
                }
                val returnBtn = buildActionButton("Hand Back Early").apply {
                    // The cast holds because buildActionButton always sets
                    // LinearLayout.LayoutParams. The top margin moves to the row, and a 16-pixel
                    // right gap separates this button from the store button.
                    layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { setMargins(0, 0, 16, 0) }
                }
                returnBtn.setOnClickListener {
                    returnBtn.isEnabled = false
                    returnBtn.text = "Returning…"
                    activityScope.launch {
                        val success = performPackageAction(pkg.packageName, isReturn = true)
                        withContext(Dispatchers.Main) {
                            if (success) {
                                Toast.makeText(this@RequestQueueActivity, "App handed back.", Toast.LENGTH_SHORT).show()
                                loadRequestQueue()
                            } else {
                                returnBtn.isEnabled = true
                                returnBtn.text = "Hand Back Early"
                                Toast.makeText(this@RequestQueueActivity, "Couldn't hand it back. Try again.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                returnRow.addView(returnBtn)
                if (pkg.status == "APPROVED_VISIBLE") {
                    val playStoreBtn = buildActionButton("Open Play Store").apply {
                        // Clears the inherited 20-pixel top margin so both buttons line up within
                        // the row.
                        layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { setMargins(0, 0, 0, 0) }
                    }
                    playStoreBtn.setOnClickListener {
                        try {
                            // Tries the store app's market scheme first. If no activity handles
                            // it, the catch opens the same details page through the web URL
                            // instead.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${pkg.packageName}")))
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${pkg.packageName}")))
                        }
                    }
                    returnRow.addView(playStoreBtn)
                }
                addView(returnRow)
            }
        }
    }

    /**
     * Domain cards have no install line and no hand-back row. Withdrawing sends the domain's id
     * rather than its pattern.
     */
    private fun buildDomainCard(domain: QueuedDomainResponse): LinearLayout {
        return buildCardShell().apply {
            val label = TextView(this@RequestQueueActivity).apply {
                text = domain.domainPattern
                textSize = 16f
                setTextColor(darkTaupeText)
                setPadding(0, 0, 0, 8)
            }
            val status = TextView(this@RequestQueueActivity).apply {
                text = statusLabel(domain.status)
                textSize = 13f
                setTextColor(dustySage)
            }
            addView(label)
            addView(status)

            if (domain.cancellable) {
                val withdrawBtn = buildActionButton("Withdraw Request")
                withdrawBtn.setOnClickListener {
                    withdrawBtn.isEnabled = false
                    withdrawBtn.text = "Withdrawing…"
                    activityScope.launch {
                        val success = performDomainCancel(domain.id)
                        withContext(Dispatchers.Main) {
                            if (success) {
                                Toast.makeText(this@RequestQueueActivity, "Request withdrawn.", Toast.LENGTH_SHORT).show()
                                loadRequestQueue()
                            } else {
                                withdrawBtn.isEnabled = true
                                withdrawBtn.text = "Withdraw Request"
                                Toast.makeText(this@RequestQueueActivity, "Couldn't withdraw. Try again.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                addView(withdrawBtn)
            }
        }
    }

    // ── API calls ────────────────────────────────────────────────────────────

    private suspend fun performPackageAction(packageName: String, isReturn: Boolean): Boolean {
        // Runs on the caller's IO coroutine. isReturn chooses between the early-return and cancel
        // endpoints for the package. It returns false when the device id or token is missing, when
        // the response is not successful, or when the call throws, so callers only have to handle
        // one failure case.
        val prefs = SecurePreferences.getInstance(this)
        val deviceId = prefs.deviceId ?: return false
        val token = prefs.deviceAuthToken ?: return false
        return try {
            val api = ApiClient.getService(this)
            val response = if (isReturn) {
                api.returnPackageEarly("Bearer $token", deviceId, packageName)
            } else {
                api.cancelPackageRequest("Bearer $token", deviceId, packageName)
            }
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Works like performPackageAction but for one domain request, identified by its id. Missing
     * credentials, an unsuccessful response and any exception all come back as false.
     */
    private suspend fun performDomainCancel(domainId: String): Boolean {
        val prefs = SecurePreferences.getInstance(this)
        val deviceId = prefs.deviceId ?: return false
        val token = prefs.deviceAuthToken ?: return false
        return try {
            val api = ApiClient.getService(this)
            val response = api.cancelWebDomainRequest("Bearer $token", deviceId, domainId)
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }
}
