package com.bridazo.cleaner.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.bridazo.cleaner.model.NotificationItem

/**
 * The app's Room database; DataModule builds the single instance.
 */
@Database(entities = [NotificationItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Changing NotificationItem's table needs a higher version and a migration, or Room will not
     * open the database.
     */
    abstract fun dataDao(): DataDao
}
