/*
 * Implements the notification store over the app database's DAO. Reads come back as an Rx stream,
 * and each write runs on a freshly started thread so callers never block.
 */
package com.bridazo.cleaner.repository

import com.bridazo.cleaner.db.AppDatabase
import com.bridazo.cleaner.model.NotificationItem

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DefaultRepository(private val appDatabase: AppDatabase) : DataRepository {

    override fun getNotificationItemList(): Flowable<List<NotificationItem>> {
        // Database work runs on the IO scheduler and emissions arrive on the Android main thread,
        // so subscribers can touch views directly.
        return appDatabase.dataDao().getNotificationItemList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun addNotificationItems(notificationItemList: List<NotificationItem>) {
        // Returns at once with no completion signal. Two writes issued back to back run on
        // separate threads, so their order is not fixed.
        Thread(Runnable {
            appDatabase.dataDao().insertNotificationItems(notificationItemList)
        }).start()
    }

    override fun clearNotificationItemList() {
        Thread(Runnable {
            appDatabase.dataDao().clearNotificationItemList()
        }).start()
    }

    override fun removeNotificationItem(notificationItem: NotificationItem) {
        Thread(Runnable{
            appDatabase.dataDao().removeNotificationItem(notificationItem)
        }).start()
    }

    override fun removeNotificationItemList(notificationItemList: List<NotificationItem>) {
        Thread(Runnable{
            appDatabase.dataDao().removeNotificationItemList(notificationItemList)
        }).start()
    }

}
