/*
 * Binds NotificationItem rows showing the app icon, title, text, date and a delete checkbox, and
 * tracks which rows are checked. The adapter keeps its own copy of the items, which changeDataSet
 * replaces. A tap on a row goes to the listener's onClickItem. Taps on a checkbox and calls to
 * changeAllCheck change isChecked on the items and report the new checked count through
 * setCheckedCount. getCheckList reads back the checked items.
 */
package com.bridazo.cleaner.screen.clear_notification

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.NotificationItem
import com.bridazo.cleaner.screen.utils.Images
import com.bridazo.cleaner.screen.utils.Utils

import java.util.ArrayList

class NotificationItemAdapter(
    private val packManager: PackageManager,
    private val adapterListener: NotificationItemAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val notificationItemList = ArrayList<NotificationItem>()

    /**
     * The given items are copied, so later changes to the caller's list do not reach the adapter;
     * every row is then rebound.
     */
    fun changeDataSet(notificationItemList: List<NotificationItem>) {
        this.notificationItemList.clear()
        this.notificationItemList.addAll(notificationItemList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationItemHolder(v)
    }

    /**
     * One listener is shared by all rows; each row's item is found through the tag set in
     * onBindViewHolder.
     */
    private val internalListener =
        View.OnClickListener { view ->
            val item = view.tag as NotificationItem
            adapterListener.onClickItem(item)
        }

    fun changeAllCheck(checked: Boolean) {
        for (notification in notificationItemList) {
            notification.isChecked = checked
        }
        notifyDataSetChanged()
        // The reported count is either the whole list size or zero; for example, checking all of
        // seven rows at once reports 7.
        if (checked) adapterListener.setCheckedCount(notificationItemList.size)
        else adapterListener.setCheckedCount(0)
    }

    fun getCheckList(): List<NotificationItem> {
        return notificationItemList.filter { it.isChecked }
    }

    /**
     * Flips the item at the position stored in the checkbox tag, then recounts all checked items;
     * with 2 of 5 checked, tapping an unchecked box reports 3. The CheckBox toggles its own
     * display on click, so no rebind is requested.
     */
    private val internalCheckBoxListener =
        View.OnClickListener { view ->
            val position = view.tag as Int
            notificationItemList[position]!!.isChecked = !notificationItemList[position]!!.isChecked
            adapterListener.setCheckedCount(notificationItemList.filter { it.isChecked }.size)
        }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        val holder: NotificationItemHolder = baseHolder as NotificationItemHolder
        val notification: NotificationItem = notificationItemList[position]
        holder.bind(notification)
        holder.itemView.tag = notificationItemList[position]
        holder.itemView.setOnClickListener(internalListener)
        // The position is captured at bind time; it stays current because every data change in
        // this adapter calls notifyDataSetChanged, which rebinds the rows.
        holder.itemView.findViewById<CheckBox>(R.id.cbDel).tag = position
        holder.itemView.findViewById<CheckBox>(R.id.cbDel)
            .setOnClickListener(internalCheckBoxListener)
        holder.bind(notificationItemList[position])
    }

    override fun getItemCount(): Int {
        return notificationItemList.size
    }

    inner class NotificationItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        var tvDate: TextView = itemView.findViewById(R.id.tvDate)
        var cbDel: CheckBox = itemView.findViewById(R.id.cbDel)

        fun bind(notificationItem: NotificationItem) {
            var appInfo: ApplicationInfo? = null
            // An uninstalled package throws NameNotFoundException; the row then shows no icon,
            // while the text fields are still filled.
            try {
                appInfo = packManager.getApplicationInfo(
                    notificationItem.packageName,
                    PackageManager.GET_META_DATA
                )
            } catch (e: PackageManager.NameNotFoundException) {
            }
            if (appInfo != null) {
                Images.loadImageFromAppInfo(ivIcon, appInfo)
            } else {
                // Rows are recycled, so the previous row's icon is cleared rather than left
                // showing.
                Glide.with(ivIcon.context).clear(ivIcon)
            }
            tvTitle.text = notificationItem.name
            tvMessage.text = notificationItem.text
            tvDate.text = Utils.formatDate(notificationItem.postTime)
            // The check state is restored from the item because a recycled CheckBox would
            // otherwise still show the state of its earlier row.
            cbDel.isChecked = notificationItem.isChecked
        }
    }

    interface NotificationItemAdapterListener {
        fun onClickItem(notificationItem: NotificationItem);
        fun setCheckedCount(count: Int);
    }


}
