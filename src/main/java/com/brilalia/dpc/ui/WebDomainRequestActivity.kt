/*
 * Builds in code a form that asks for a website address and a reason, worded around a partner name
 * taken from SecurePreferences. On send, both trimmed strings go into a request built by
 * WebDomainRequestSyncWorker. That request is enqueued as uniquely named work with WorkManager,
 * and the activity then finishes.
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
import com.brilalia.dpc.worker.WebDomainRequestSyncWorker

/**
 * Lightweight activity presenting the web-domain access request form.
 *
 * The activity finishes the moment the sync work is enqueued;
 * [WebDomainRequestSyncWorker] handles the rest in the background.
 *
 * Built programmatically rather than via XML layouts.
 */
class WebDomainRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = SecurePreferences.getInstance(this)
        // Resolved once, from the stored display name and email, and reused in the subtitle, the
        // send button label and the confirmation toast. Changes to the preferences while the
        // screen is open are not reflected.
        val partnerName = PolicyEnforcementHelper.resolvePartnerName(
            prefs.partnerDisplayName,
            prefs.partnerEmail,
        )

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 48)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        root.addView(TextView(this).apply {
            text = "Request a Website"
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        root.addView(TextView(this).apply {
            text = "Ask $partnerName to allow a site that's currently blocked."
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        })

        root.addView(TextView(this).apply {
            text = "Website address:"
            textSize = 13f
            setPadding(0, 0, 0, 12)
        })

        val urlInput = EditText(this).apply {
            hint = "e.g. mybank.com"
            textSize = 15f
            setPadding(24, 24, 24, 24)
            setLines(1)
        }
        root.addView(urlInput)

        root.addView(TextView(this).apply {
            text = "Why do you need it?"
            textSize = 13f
            setPadding(0, 24, 0, 12)
        })

        val noteInput = EditText(this).apply {
            hint = "e.g. Needed to pay a bill this afternoon"
            textSize = 15f
            setPadding(24, 24, 24, 24)
            setLines(3)
            gravity = Gravity.TOP or Gravity.START
        }
        root.addView(noteInput)

        val sendButton = Button(this).apply {
            text = "Ask $partnerName to Allow"
            setPadding(32, 20, 32, 20)
        }
        root.addView(sendButton)

        val cancelButton = Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            text = "Cancel"
            setPadding(32, 16, 32, 16)
        }
        root.addView(cancelButton)

        cancelButton.setOnClickListener { finish() }

        sendButton.setOnClickListener {
            // Both values are trimmed first, so input made only of spaces counts as empty. The
            // address is not checked beyond being non-empty and is passed exactly as typed, for
            // example "mybank.com" without a scheme.
            val url = urlInput.text.toString().trim()
            val note = noteInput.text.toString().trim()

            if (url.isEmpty()) {
                Toast.makeText(this, "Enter a website address first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (note.isEmpty()) {
                Toast.makeText(this, "Add a note explaining why you need it.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val workRequest = WebDomainRequestSyncWorker.buildWorkRequest(
                url,
                note,
            )
            // The name includes the current time in milliseconds, so each send normally gets a
            // distinct unique-work name. REPLACE therefore only takes effect if two sends land in
            // the same millisecond. The application context is used because the activity finishes
            // right after this call.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "web_domain_request_${System.currentTimeMillis()}",
                ExistingWorkPolicy.REPLACE,
                workRequest,
            )

            // The toast is shown as soon as the work is queued. The actual delivery happens later
            // in WebDomainRequestSyncWorker, so this message does not confirm the server received
            // the request.
            Toast.makeText(this, "Request sent to $partnerName.", Toast.LENGTH_SHORT).show()
            finish()
        }

        setContentView(root)
    }
}
