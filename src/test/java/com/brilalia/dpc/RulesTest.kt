/*
 * Checks the rules other code depends on, mostly as direct calls without device state.
 * FcmPayload.fromMap decides which push payloads are accepted, and SystemAppExemptionHelper
 * decides which packages are auto-exempt. PolicyEnforcementHelper turns package names and partner
 * details into display text. ChromePolicyManager writes Chrome's URL allowlist; only that test
 * sets device owner state, through the shadow DevicePolicyManager.
 */
package com.brilalia.dpc

import android.content.pm.ApplicationInfo
import com.brilalia.dpc.admin.ChromePolicyManager
import com.brilalia.dpc.admin.PolicyEnforcementHelper
import com.brilalia.dpc.admin.SystemAppExemptionHelper
import com.brilalia.dpc.data.remote.model.FcmPayload
import com.brilalia.dpc.receiver.DeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun fcmPayloadNeedsIdActionAndNumericTimestamp() {
        // A non-numeric version_code turns into null without rejecting the payload, while "17"
        // parses to 17L.
        val full = mapOf("message_id" to "m", "action" to "LOCK_DEVICE", "timestamp_utc" to "17", "version_code" to "x")
        val parsed = FcmPayload.fromMap(full)!!
        assertEquals(17L, parsed.timestampUtc)
        assertNull(parsed.versionCode)
        // Removing any one of the three required keys gives null, and a timestamp of "1.5" is
        // refused because it is not a whole number.
        for (key in listOf("message_id", "action", "timestamp_utc")) assertNull(key, FcmPayload.fromMap(full - key))
        assertNull(FcmPayload.fromMap(full + ("timestamp_utc" to "1.5")))
        // Only the presence of message_id is checked; an empty id still parses.
        assertNotNull(FcmPayload.fromMap(full + ("message_id" to "")))
    }

    @Test
    fun autoExemptionChecksBlocklistsFirstThenNamespacesThenSystemCategory() {
        val system = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        val systemGame = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP; category = ApplicationInfo.CATEGORY_GAME }
        assertFalse(SystemAppExemptionHelper.isAutoExempt("com.google.android.youtube", system))
        assertFalse(SystemAppExemptionHelper.isAutoExempt("com.instagram.android", system))
        assertTrue(SystemAppExemptionHelper.isAutoExempt("com.google.android.calendar"))
        assertFalse(SystemAppExemptionHelper.isAutoExempt("com.google.android.sideloaded", ApplicationInfo()))
        assertTrue(SystemAppExemptionHelper.isAutoExempt("uk.nhs.online.nhsonline"))
        assertTrue(SystemAppExemptionHelper.isAutoExempt("com.oem.tool", system))
        assertFalse(SystemAppExemptionHelper.isAutoExempt("com.oem.game", systemGame))
        assertFalse(SystemAppExemptionHelper.isAutoExempt("com.oem.tool"))
        assertFalse(SystemAppExemptionHelper.isAutoExempt(""))
    }

    @Test
    fun packageNamesAreHumanized() {
        assertEquals("Android", PolicyEnforcementHelper.humanizePackageName("com.google.android.music"))
        assertEquals("My App", PolicyEnforcementHelper.humanizePackageName("com.example.my_app"))
        assertEquals("Bbc News App", PolicyEnforcementHelper.humanizePackageName("uk.co.bbc.news-app.client"))
        assertEquals("", PolicyEnforcementHelper.humanizePackageName(""))
    }

    @Test
    fun partnerNameFallsBackFromDisplayNameToEmailToDefault() {
        assertEquals("Pat", PolicyEnforcementHelper.resolvePartnerName("  Pat ", "x@y.z"))
        assertEquals("sam", PolicyEnforcementHelper.resolvePartnerName(" ", "sam@example.org"))
        assertEquals("your partner", PolicyEnforcementHelper.resolvePartnerName(null, "@example.org"))
    }

    @Test
    fun chromeAllowlistExpandsWildcardsAndNeedsDeviceOwner() {
        val app = TestHost.app
        val admin = DeviceAdminReceiver.getComponentName(app)
        assertFalse(ChromePolicyManager.applyWebAllowlist(app, listOf("a.com")))
        shadowOf(TestHost.dpm).setActiveAdmin(admin)
        shadowOf(TestHost.dpm).setDeviceOwner(admin)
        assertTrue(ChromePolicyManager.applyWebAllowlist(app, listOf("*.mybank.com", "a.com", "*.arcot.com")))
        val allow = TestHost.dpm.getApplicationRestrictions(admin, "com.android.chrome").getStringArray("URLAllowlist")!!.toList()
        assertEquals(allow.distinct(), allow)
        assertTrue(allow.containsAll(listOf("*.mybank.com", "mybank.com", "www.mybank.com", "a.com", "arcot.com")))
        assertFalse(allow.contains("www.a.com"))
    }
}
