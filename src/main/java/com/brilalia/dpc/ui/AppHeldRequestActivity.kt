/*
 * Builds the held-app screen in code. Once the user writes a non-empty reason, it queues a
 * partner-review request for the package as unique work and closes. Without the package_name
 * extra, the activity finishes before any view is created. The partner name and app label are
 * resolved once here and reused in the title, body text, button and confirmation toast.
 */
package com.brilalia.dpc.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.data.local.SecurePreferences
import com.brilalia.dpc.worker.PackageEventSyncWorker

/**
 * The held-app screen, opened with the extra `package_name` for an app that was just hidden
 * pending review. The user writes why they need the app and asks the partner to approve it;
 * [PackageEventSyncWorker] sends the request.
 *
 * Built programmatically rather than via XML layouts.
 */
class AppHeldRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val packageName = intent.getStringExtra("package_name") ?: run {
            finish()
            return
        }
        val prefs = SecurePreferences.getInstance(this)
        val partnerName = PolicyEnforcementHelper.resolvePartnerName(
            prefs.partnerDisplayName,
            prefs.partnerEmail,
        )
        val appLabel = PolicyEnforcementHelper.resolveAppLabel(this, packageName)

        // These padding values are raw pixels, not dp, because setPadding takes pixels.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 48)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        root.addView(TextView(this).apply {
            text = "$appLabel is on hold"
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        root.addView(TextView(this).apply {
            text = "It stays hidden until $partnerName approves it."
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        root.addView(TextView(this).apply {
            text = "Why do you need it?"
            textSize = 13f
            setPadding(0, 0, 0, 12)
        })

        val noteInput = EditText(this).apply {
            hint = "e.g. My bank's app, needed to pay rent"
            textSize = 15f
            setPadding(24, 24, 24, 24)
            setLines(3)
            gravity = Gravity.TOP or Gravity.START
        }
        root.addView(noteInput)

        val sendButton = Button(this).apply {
            text = "Ask $partnerName to Approve"
            setPadding(32, 20, 32, 20)
        }
        root.addView(sendButton)

        // The three-argument constructor applies the platform borderless style to Cancel.
        val cancelButton = Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            text = "Cancel"
            setPadding(32, 16, 32, 16)
        }
        root.addView(cancelButton)

        cancelButton.setOnClickListener { finish() }

        sendButton.setOnClickListener {
            // The note is trimmed, so a note of only spaces counts as empty. It is refused with a
            // toast, the screen stays open and nothing is queued.
            val note = noteInput.text.toString().trim()
            if (note.isEmpty()) {
                Toast.makeText(this, "Add a note explaining why you need it.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // installedAt records the moment of this request, not of the install; userConfirmed is
            // true because the request comes from the user's own tap.
            val workRequest = PackageEventSyncWorker.buildWorkRequest(
                packageName = packageName,
                appLabel = appLabel,
                installedAt = System.currentTimeMillis(),
                rationaleNote = note,
                requestPartnerReview = true,
                userConfirmed = true,
            )
            // Same unique name as the install event, so this request replaces it.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "package_event_$packageName",
                ExistingWorkPolicy.REPLACE,
                workRequest,
            )

            // The toast confirms only that the request was queued; the upload happens later, when
            // the worker runs.
            Toast.makeText(this, "Request sent to $partnerName.", Toast.LENGTH_SHORT).show()
            finish()
        }

        setContentView(root)
    }
}
