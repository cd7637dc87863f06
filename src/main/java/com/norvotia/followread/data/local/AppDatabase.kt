package com.norvotia.followread.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Bump version whenever an entity changes. Room checks the stored schema on open, and without a
 * migration a mismatch fails.
 */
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
}
