/*
 * Named group of ChildItem entries with its own size and a selection flag that starts true.
 */
package com.bridazo.cleaner.model

class GroupItem(
    var name: String,
    var fileSize: Long,
    var childItemList: MutableList<ChildItem>?,
    var isChecked: Boolean = true
)
