/*
 * Renders App rows from a caller-owned list, with a checkbox in each row. A single shared click
 * listener finds the tapped item through the position stored in the checkbox tag, flips its
 * isChecked flag and then calls the optional callback.
 */
package com.bridazo.cleaner.screen.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridazo.cleaner.R
import com.bridazo.cleaner.model.App
import com.bridazo.cleaner.screen.utils.Images
import java.util.ArrayList

/**
 * The list is read by reference, so the owner changes it and calls notifyDataSetChanged itself.
 */
class AppAdapter(private val layout: Int,
                 private val appList: ArrayList<App>,
                 private val onItemClick: OnItemClick? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)

        return AppHolder(view)
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {

        val holder = baseHolder as AppHolder

        holder.bind(appList[position])

        // Set again on every bind, so a recycled checkbox always points at the position it
        // currently shows.
        holder.cbDel.tag = position

        holder.cbDel.setOnClickListener(internalListener)
    }

    override fun getItemCount(): Int {

        return appList.size
    }

    /**
     * For example, a checkbox tagged 3 whose app is checked sets that app to unchecked; the box
     * has already toggled itself on the click, so no refresh is needed.
     */
    private val internalListener = View.OnClickListener {

        val pos = it.tag as Int

        appList[pos].isChecked = !appList[pos].isChecked

        onItemClick?.onItemClick(appList[pos])
        
    }

    inner class AppHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        var tvName: TextView = itemView.findViewById(R.id.tvName)

        var cbDel: CheckBox = itemView.findViewById(R.id.cbDel)

        fun bind(app: App) {

            tvName.text = app.name

            Images.loadImageFromAppInfo(ivIcon, app.applicationInfo)

            // Recycled holders keep their old checkbox state, so setting it from the model on
            // every bind stops a row from showing the previous item's state.
            cbDel.isChecked = app.isChecked

        }

    }

    interface OnItemClick {

        fun onItemClick(app: App)

    }

}
