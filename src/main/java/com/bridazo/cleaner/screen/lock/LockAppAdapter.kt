/*
 * Lists App items with icon, name and a checkbox, using the row layout passed in by the caller.
 * Tapping a checkbox flips isChecked on the matching App in the list the caller handed over. The
 * caller therefore reads the selection straight from that list, and the adapter raises no
 * callbacks.
 */
package com.bridazo.cleaner.screen.lock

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

class LockAppAdapter(private val layout : Int, private val appList: ArrayList<App>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * One listener serves every row. It finds the item through the position placed in the checkbox
     * tag during binding. The CheckBox toggles its own display, and this copies the new state into
     * the model.
     */
    private val internalListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val pos = view.tag as Int
            appList[pos].isChecked = !appList[pos].isChecked
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return AppHolder(v)
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        (baseHolder as AppHolder).apply {
            val app = appList[position]
            bind(app)
            // The tag is reset on every bind because recycled holders move to other positions.
            cbDel.tag = position
            cbDel.setOnClickListener(internalListener)
        }

    }

    override fun getItemCount(): Int {
        return appList.size
    }



    inner class AppHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        var tvName: TextView = itemView.findViewById(R.id.tvName)
        var cbDel: CheckBox = itemView.findViewById(R.id.cbDel)

        fun bind(app: App) {


            tvName.text = app.name

            Images.loadImageFromAppInfo(ivIcon, app.applicationInfo)
            // Restores the checkbox from the model, so a recycled row does not keep the previous
            // item's check state.
            cbDel.isChecked = app.isChecked
        }

    }

}
