/*
 * Builds a single screen in code that snapshots the installed non-system apps, asks for a sync
 * code and uploads the snapshot through ApiClient. The app list is gathered once in onCreate,
 * shown as a count on the main card, and captured by the send button's click handler. That handler
 * launches a coroutine on activityScope, runs the network call on the IO dispatcher, then on the
 * main thread either replaces the main card with the hidden success card or restores the button.
 * onDestroy cancels the scope along with any coroutine still running from a send.
 */
package com.brilalia.dpc.ui

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.brilalia.dpc.data.remote.ApiClient
import com.brilalia.dpc.data.remote.model.InventorySyncRequest
import com.brilalia.dpc.data.remote.model.PackageItemRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransitionHelperActivity : Activity() {

    /**
     * Dispatchers.Main means the code after withContext in the send handler resumes on the UI
     * thread, so it can change views directly. The scope's own Job lets onDestroy cancel exactly
     * the coroutines started here.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
 
        val bgDark = Color.parseColor("#1A2220") 
        val surfaceWhite = Color.parseColor("#ECEAE4") 
        val orange = Color.parseColor("#D9795A") 
        val textMuted = Color.parseColor("#7A8B86") 
        val textOnPrimary = Color.parseColor("#F7F5F0") 
        val textDark = Color.parseColor("#2C3432")

        val scrollRoot = ScrollView(this).apply { setBackgroundColor(bgDark); isFillViewport = true }
        val dashboardLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 64, 48, 64); gravity = Gravity.CENTER_HORIZONTAL
        }

        // 1. Branding Block
        dashboardLayout.addView(TextView(this).apply { 
            text = "PRE-WIPE MIGRATION"; textSize = 12f; setTextColor(orange); letterSpacing = 0.1f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 8) 
        })
        dashboardLayout.addView(TextView(this).apply { 
            text = "Transition Helper"; textSize = 28f; setTextColor(textOnPrimary); gravity = Gravity.CENTER; setPadding(0, 0, 0, 32) 
        })

        // 2. Gather package snapshot using PackageManager
        val pm = packageManager
        // Called once per onCreate, so apps installed or removed while the screen is open do not
        // appear until the activity is recreated.
        val allApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        
        // Keeps an app only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set, so
        // preinstalled apps are left out whether or not they were updated. Each remaining app
        // becomes a PackageItemRequest holding its package name and its label resolved at this
        // moment.
        val userApps = allApps.filter { 
            (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 
        }.map { 
            PackageItemRequest(it.packageName, pm.getApplicationLabel(it).toString()) 
        }

        // 3. Main Tool Card
        val cardBackground = GradientDrawable().apply { setColor(surfaceWhite); cornerRadius = 16f }
        val mainCard = LinearLayout(this).apply { 
            orientation = LinearLayout.VERTICAL; background = cardBackground; setPadding(40, 36, 40, 36); gravity = Gravity.START 
        }
        
        // Discovery counter tag
        val badgeBg = GradientDrawable().apply { setColor(Color.parseColor("#E2EFEA")); cornerRadius = 12f }
        val infoBadge = LinearLayout(this).apply { 
            orientation = LinearLayout.HORIZONTAL; background = badgeBg; setPadding(24, 12, 24, 12); gravity = Gravity.CENTER_VERTICAL 
        }
        infoBadge.addView(TextView(this).apply { text = "● "; textSize = 14f; setTextColor(Color.parseColor("#2E7D32")) })
        // Both counts read userApps.size, the same list later sent in InventorySyncRequest, so the
        // displayed number matches what is uploaded.
        infoBadge.addView(TextView(this).apply { text = "${userApps.size} Apps Discovered"; textSize = 14f; setTextColor(Color.parseColor("#1B5E20")) })
        mainCard.addView(infoBadge)

        mainCard.addView(TextView(this).apply {
            text = "Found ${userApps.size} installed applications on this phone ready for export."
            textSize = 14f; setTextColor(textDark); setPadding(0, 20, 0, 24)
        })

        mainCard.addView(TextView(this).apply { 
            text = "Enter the 6-digit sync code displayed in your Web Console:"
            textSize = 14f; setTextColor(textDark); setPadding(0, 0, 0, 16)
        })

        val codeInputBg = GradientDrawable().apply { setColor(textOnPrimary); cornerRadius = 12f; setStroke(2, textMuted) }
        val codeInput = EditText(this).apply {
            // TYPE_CLASS_NUMBER only selects a numeric keyboard; the click handler still strips
            // dashes and checks the length itself.
            hint = "e.g. 482195"; setHintTextColor(textMuted); inputType = InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER; textSize = 24f; setTextColor(textDark); background = codeInputBg; setPadding(24, 24, 24, 24)
        }
        mainCard.addView(codeInput)

        mainCard.addView(LinearLayout(this).apply { setPadding(0, 24, 0, 0) }) // Spacer

        val sendButtonBg = GradientDrawable().apply { setColor(orange); cornerRadius = 12f }
        val sendBtn = Button(this).apply { 
            text = "Send Inventory to Computer"; textSize = 15f; setTextColor(textOnPrimary); background = sendButtonBg; setPadding(32, 22, 32, 22) 
        }
        mainCard.addView(sendBtn)
        dashboardLayout.addView(mainCard)

        // 4. Success completion card (initially hidden)
        val successBg = GradientDrawable().apply { setColor(surfaceWhite); cornerRadius = 16f }
        val successCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = successBg; setPadding(40, 36, 40, 36); gravity = Gravity.START
            visibility = View.GONE
        }
        
        val successBadgeBg = GradientDrawable().apply { setColor(Color.parseColor("#E2EFEA")); cornerRadius = 12f }
        val successBadge = LinearLayout(this).apply { 
            orientation = LinearLayout.HORIZONTAL; background = successBadgeBg; setPadding(24, 12, 24, 12); gravity = Gravity.CENTER_VERTICAL 
        }
        successBadge.addView(TextView(this).apply { text = "✓ "; textSize = 14f; setTextColor(Color.parseColor("#2E7D32")) })
        successBadge.addView(TextView(this).apply { text = "Transferred"; textSize = 14f; setTextColor(Color.parseColor("#1B5E20")) })
        successCard.addView(successBadge)

        successCard.addView(TextView(this).apply {
            text = "✓ Inventory Transferred Successfully"
            textSize = 18f; setTextColor(textDark); setPadding(0, 20, 0, 12)
        })
        successCard.addView(TextView(this).apply {
            text = "Your installed applications have been transmitted to your Web Console setup session. You may now return to your computer to select which tools to keep, then proceed with the factory reset."
            textSize = 14f; setTextColor(textDark); setLineSpacing(4f, 1.1f); setPadding(0, 0, 0, 24)
        })

        val closeButtonBg = GradientDrawable().apply { setColor(orange); cornerRadius = 12f }
        val closeBtn = Button(this).apply { 
            text = "Close Helper"; textSize = 15f; setTextColor(textOnPrimary); background = closeButtonBg; setPadding(32, 22, 32, 22) 
        }
        closeBtn.setOnClickListener { finish() }
        successCard.addView(closeBtn)
        dashboardLayout.addView(successCard)

        // Submit Workflow
        sendBtn.setOnClickListener {
            // Trims surrounding whitespace and removes every '-', then requires at least 6
            // characters. For example, "482-195" becomes "482195" and passes, while "48219" is
            // rejected. Longer input is not rejected here and is sent as is.
            val rawCode = codeInput.text.toString().trim().replace("-", "")
            if (rawCode.length < 6) {
                Toast.makeText(this, "Please enter a valid 6-digit code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button before launching stops a second tap from starting a parallel
            // upload. Both failure branches below re-enable it and restore the original label.
            sendBtn.isEnabled = false
            sendBtn.text = "Transferring..."

            activityScope.launch {
                try {
                    // The service lookup and syncInventory call run on the IO dispatcher. The
                    // response is handed back to the Main-dispatched coroutine before any view is
                    // touched.
                    val response = withContext(Dispatchers.IO) {
                        val apiService = ApiClient.getService()
                        apiService.syncInventory(rawCode, InventorySyncRequest(userApps))
                    }
                    
                    // The button is left disabled on success because the whole main card is hidden
                    // with GONE. Every response whose isSuccessful is false gets the same "invalid
                    // or expired" message, regardless of the status code.
                    if (response.isSuccessful) {
                        mainCard.visibility = View.GONE
                        successCard.visibility = View.VISIBLE
                    } else {
                        sendBtn.isEnabled = true
                        sendBtn.text = "Send Inventory to Computer"
                        Toast.makeText(this@TransitionHelperActivity, "Sync code invalid or expired.", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Reached when getService or syncInventory throws, for example when no
                    // connection is available. The form is reset so the user can retry with the
                    // same code.
                    sendBtn.isEnabled = true
                    sendBtn.text = "Send Inventory to Computer"
                    Toast.makeText(this@TransitionHelperActivity, "Transfer failed: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        scrollRoot.addView(dashboardLayout)
        setContentView(scrollRoot)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope after the superclass teardown, ending any upload coroutine launched
        // from the send button.
        activityScope.cancel()
    }
}
