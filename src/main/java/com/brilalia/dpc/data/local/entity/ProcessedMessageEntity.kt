package com.brilalia.dpc.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for message deduplication.
 *
 * Records the message_id of every processed command.
 */
@Entity(tableName = "processed_messages")
data class ProcessedMessageEntity(
    @PrimaryKey
    val messageId: String,
    val action: String,
    val receivedAt: Long = System.currentTimeMillis()
)
