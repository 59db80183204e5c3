package com.bridazo.cleaner.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Captured notification; identity is decided only by postTime.
 * Stored by Room; the row id is generated on insert.
 */
@Entity(tableName = "notification_items")
class NotificationItem(
    var name: String = "",
    var text: String = "",
    var postTime: Long = 0,
    var packageName: String = ""
) {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    // Selection state of the list screen only, not stored.
    @Ignore
    var isChecked: Boolean = true

    /**
     * Two items with the same postTime count as equal whatever their other fields; casts without a
     * type check, so comparing to another type throws.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && (other as NotificationItem).postTime == this.postTime
    }

    override fun hashCode(): Int {
        // Truncates the Long timestamp to its low 32 bits, consistent with equals.
        return postTime.toInt()
    }
}
