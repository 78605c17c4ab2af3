/*
 * Reads and writes the app_policies table by package name, with suspend forms for coroutines and
 * Sync forms for plain background threads. Status is kept as text, so the status queries match
 * exact strings. The update and delete queries return the number of rows changed, which is 0 when
 * no row has that package name.
 */
package com.brilalia.dpc.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brilalia.dpc.data.local.entity.AppPolicyEntity

@Dao
interface AppPolicyDao {

    /**
     * REPLACE deletes a conflicting row and inserts the new one whole, so no column of the old row
     * survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPolicy(policy: AppPolicyEntity)

    /** Synchronous upsert for non-coroutine background threads. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertPolicySync(policy: AppPolicyEntity)

    @Query("SELECT * FROM app_policies WHERE packageName = :packageName LIMIT 1")
    suspend fun getPolicy(packageName: String): AppPolicyEntity?

    /** Synchronous variant for non-coroutine background threads. */
    @Query("SELECT * FROM app_policies WHERE packageName = :packageName LIMIT 1")
    fun getPolicySync(packageName: String): AppPolicyEntity?

    @Query("SELECT * FROM app_policies ORDER BY packageName ASC")
    suspend fun getAllPolicies(): List<AppPolicyEntity>

    /**
     * The status is matched as the exact string 'APPROVED_VISIBLE', the value every writer
     * stores. Any other spelling or case is not returned.
     */
    @Query("SELECT packageName FROM app_policies WHERE status = 'APPROVED_VISIBLE'")
    suspend fun getApprovedPackageNames(): List<String>

    /** Synchronous variant for non-coroutine background threads. */
    @Query("SELECT packageName FROM app_policies WHERE status = 'APPROVED_VISIBLE'")
    fun getApprovedPackageNamesSync(): List<String>

    /**
     * Matches only the exact string 'PENDING_REVIEW', as the approved-name queries do for their
     * status.
     */
    @Query("SELECT * FROM app_policies WHERE status = 'PENDING_REVIEW'")
    suspend fun getPendingReviewPolicies(): List<AppPolicyEntity>

    @Query("DELETE FROM app_policies WHERE packageName = :packageName")
    suspend fun deletePolicy(packageName: String): Int

    /**
     * Sets both approval flags together with the status, so a caller must pass the current value
     * of any flag it means to keep. updatedAt defaults to the time of the call.
     */
    @Query(
        "UPDATE app_policies SET status = :status, " +
        "ownerApproved = :ownerApproved, " +
        "partnerApproved = :partnerApproved, " +
        "updatedAt = :updatedAt " +
        "WHERE packageName = :packageName"
    )
    suspend fun updatePolicyStatus(
        packageName: String,
        status: String,
        ownerApproved: Boolean,
        partnerApproved: Boolean,
        updatedAt: Long = System.currentTimeMillis()
    ): Int

    @Query("UPDATE app_policies SET status = :status, updatedAt = :updatedAt WHERE packageName = :packageName")
    suspend fun updatePolicy(packageName: String, status: String, updatedAt: Long = System.currentTimeMillis()): Int

    @Query("DELETE FROM app_policies")
    suspend fun clearAll()
}
