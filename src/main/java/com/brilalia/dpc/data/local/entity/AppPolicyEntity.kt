package com.brilalia.dpc.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for code-level app policy.
 *
 * An app is allowed if and only if:
 *   status == APPROVED_VISIBLE && ownerApproved == true && partnerApproved == true
 */
@Entity(tableName = "app_policies")
data class AppPolicyEntity(
    @PrimaryKey
    val packageName: String,

    /** Human-readable app label. */
    val appLabel: String? = null,

    /**
     * Status of this app in the allow-list lifecycle.
     *
     * @see STATUS_APPROVED_VISIBLE
     * @see STATUS_PENDING_REVIEW
     * @see STATUS_DENIED_HIDDEN
     * @see STATUS_UNINSTALLED
     * @see STATUS_SUSPENDED
     */
    val status: String = STATUS_PENDING_REVIEW,

    /** Owner explicitly approved this app. */
    val ownerApproved: Boolean = false,

    /** Partner explicitly approved this app. */
    val partnerApproved: Boolean = false,

    /** Epoch time (ms) when this app was first discovered on the device. */
    val discoveredAt: Long = System.currentTimeMillis(),

    /** Epoch time (ms) when this status was last updated. */
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Status values are stored as these exact strings, so changing a constant's value leaves
     * existing rows holding the old string, and those rows then match no constant.
     */
    companion object {
        // ---- Status constants ----
        /** App is approved for visibility on the device. */
        const val STATUS_APPROVED_VISIBLE = "APPROVED_VISIBLE"

        /** App is newly discovered, awaiting review. */
        const val STATUS_PENDING_REVIEW = "PENDING_REVIEW"

        /** App is explicitly denied. */
        const val STATUS_DENIED_HIDDEN = "DENIED_HIDDEN"

        /** App was previously known but is no longer installed on the device. */
        const val STATUS_UNINSTALLED = "UNINSTALLED"

        /** App is suspended. */
        const val STATUS_SUSPENDED = "SUSPENDED"

        /**
         * Check if an app should be visible for the given policy record.
         * An app is allowed if and only if:
         *   status == APPROVED_VISIBLE && ownerApproved == true && partnerApproved == true
         */
        fun isApproved(status: String, ownerApproved: Boolean, partnerApproved: Boolean): Boolean {
            // All three conditions must hold. The comparison is exact and case-sensitive, so
            // PENDING_REVIEW, SUSPENDED or any unrecognized status denies the app even when both
            // approvals are true.
            return status == STATUS_APPROVED_VISIBLE && ownerApproved && partnerApproved
        }
    }
}
