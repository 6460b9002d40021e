/*
 * Opens one process-wide Room database file that holds the five offline tables and hands out its
 * two DAOs. get builds it once under a lock, and later calls return the same instance.
 */
package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        OfflineOutboxEntity::class,
        OfflineAcctCounterEntity::class,
        OfflineSyncMetaEntity::class,
        OfflineStoreQtyEntity::class,
        OfflineStoreLotEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class OfflineRoomDatabase : RoomDatabase() {

    abstract fun offlineDao(): OfflineDao

    abstract fun offlineStoreDao(): OfflineStoreDao

    companion object {
        @Volatile
        private var INSTANCE: OfflineRoomDatabase? = null

        fun get(context: Context): OfflineRoomDatabase =
            INSTANCE ?: synchronized(this) {
                // Uses the application context so the singleton holds no activity. A version
                // change without a migration drops and recreates every table, pending outbox rows
                // included.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    OfflineRoomDatabase::class.java,
                    "offline_fastsales.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
