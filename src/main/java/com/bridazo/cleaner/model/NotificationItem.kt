package com.bridazo.cleaner.model

/**
 * Captured notification; identity is decided only by postTime.
 */
class NotificationItem(
    var name: String = "",
    var text: String = "",
    var postTime: Long = 0,
    var packageName: String = ""
) {
    var id: Int = 0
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
