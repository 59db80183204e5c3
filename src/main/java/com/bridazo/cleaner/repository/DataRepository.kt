/*
 * Declares the notification item store: a stream of the current list, plus calls to add, clear,
 * and remove single items or batches.
 */
package com.bridazo.cleaner.repository

import com.bridazo.cleaner.model.NotificationItem

import io.reactivex.Flowable

interface DataRepository {
    fun getNotificationItemList(): Flowable<List<NotificationItem>>

    fun addNotificationItems(notificationItemList: List<NotificationItem>)

    fun clearNotificationItemList()

    fun removeNotificationItem(notificationItem: NotificationItem)

    fun removeNotificationItemList(notificationItemList: List<NotificationItem>)
}
