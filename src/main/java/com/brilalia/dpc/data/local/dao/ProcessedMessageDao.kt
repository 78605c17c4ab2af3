/*
 * Records the ids of handled messages so that a repeat delivery can be spotted. On a conflicting
 * insert, IGNORE keeps the first record and returns -1 instead of throwing. hasBeenProcessed
 * checks for an id, and purgeOlderThan deletes the records received before a cutoff, returning how
 * many were removed.
 */
package com.brilalia.dpc.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brilalia.dpc.data.local.entity.ProcessedMessageEntity

@Dao
interface ProcessedMessageDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(message: ProcessedMessageEntity): Long

    /** Synchronous insert for non-coroutine background threads. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessageSync(message: ProcessedMessageEntity): Long

    @Query("SELECT EXISTS(SELECT 1 FROM processed_messages WHERE messageId = :messageId)")
    suspend fun hasBeenProcessed(messageId: String): Boolean

    /** Synchronous variant for non-coroutine background threads. */
    @Query("SELECT EXISTS(SELECT 1 FROM processed_messages WHERE messageId = :messageId)")
    fun hasBeenProcessedSync(messageId: String): Boolean

    /**
     * The cutoff is exclusive: a record received exactly at it stays.
     */
    @Query("DELETE FROM processed_messages WHERE receivedAt < :cutoffTimestamp")
    suspend fun purgeOlderThan(cutoffTimestamp: Long): Int

    @Query("DELETE FROM processed_messages")
    suspend fun clearAll()
}
