/*
 * Builds and hands out one shared Room database holding the processed-message and app-policy
 * tables, each reached through its own DAO. Callers get it from getInstance, which builds it
 * lazily from the application context.
 */
package com.brilalia.dpc.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brilalia.dpc.data.local.dao.AppPolicyDao
import com.brilalia.dpc.data.local.dao.ProcessedMessageDao
import com.brilalia.dpc.data.local.entity.AppPolicyEntity
import com.brilalia.dpc.data.local.entity.ProcessedMessageEntity

@Database(
    entities = [
        ProcessedMessageEntity::class,
        AppPolicyEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class PandoraDatabase : RoomDatabase() {

    abstract fun processedMessageDao(): ProcessedMessageDao
    abstract fun appPolicyDao(): AppPolicyDao

    companion object {
        private const val DATABASE_NAME = "pandora_dpc.db"

        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees the fully built
         * database.
         */
        @Volatile
        private var INSTANCE: PandoraDatabase? = null

        /**
         * Returns the singleton instance, building it on first use.
         * Uses double-checked locking for thread safety.
         */
        fun getInstance(context: Context): PandoraDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so that two threads that both saw null build only
                // one database. A change of schema version drops and recreates the tables instead
                // of migrating them.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PandoraDatabase::class.java,
                    DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also {
                        INSTANCE = it
                    }
            }
        }
    }
}
