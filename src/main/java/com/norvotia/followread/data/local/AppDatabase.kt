/*
 * Room database with five tables: local material paths, their segments, analysis JSON, and
 * featured home and detail caches. One shared instance per process is built lazily with
 * double-checked locking and dropped again on close.
 */
package com.norvotia.followread.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        LocalMaterialEntity::class,
        LocalSegmentEntity::class,
        LocalCoreAnalysisEntity::class,
        FeaturedHomeCacheEntity::class,
        FeaturedDetailCacheEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun localMaterialDao(): LocalMaterialDao
    abstract fun segmentDao(): SegmentDao
    abstract fun coreAnalysisDao(): CoreAnalysisDao
    abstract fun featuredHomeCacheDao(): FeaturedHomeCacheDao
    abstract fun featuredDetailCacheDao(): FeaturedDetailCacheDao

    /** Closing the database (the backup importer does) drops the shared instance. */
    override fun close() {
        super.close()
        // Locks the companion object, the same monitor getInstance builds under, so a close cannot
        // interleave with a build; the identity check stops closing an old instance from clearing
        // a newer one.
        synchronized(AppDatabase) {
            if (instance === this) instance = null
        }
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process; a new one is built after [close]. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Because of fallbackToDestructiveMigration, a schema version change with no
                // migration drops and recreates every table, and all stored rows are lost.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "elearning.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
