package com.bridazo.cleaner.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.bridazo.cleaner.model.NotificationItem

import io.reactivex.Flowable

/**
 * Access to the captured notifications. Apart from the Flowable, every call blocks, so
 * DefaultRepository runs them off the main thread.
 */
@Dao
interface DataDao {

    /**
     * Newest first; emits again after every change to the table.
     */
    @Query("SELECT * FROM notification_items ORDER BY postTime DESC")
    fun getNotificationItemList(): Flowable<List<NotificationItem>>

    /**
     * REPLACE overwrites the row with the same primary key, so inserting an item again updates it
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNotificationItems(notificationItemList: List<NotificationItem>)

    /**
     * Removes every row. The list Flowable then emits an empty list.
     */
    @Query("DELETE FROM notification_items")
    fun clearNotificationItemList()

    /**
     * Matches rows by id, so the item must come from getNotificationItemList.
     */
    @Delete
    fun removeNotificationItem(notificationItem: NotificationItem)

    /**
     * Items with no matching row are passed over without error.
     */
    @Delete
    fun removeNotificationItemList(notificationItemList: List<NotificationItem>)
}
