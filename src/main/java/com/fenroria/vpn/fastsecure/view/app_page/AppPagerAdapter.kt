/*
 * Feeds the more-apps pager. setData swaps in the list, each page shows an app's name,
 * description, rating and download count, and a tap opens the app's Play URL.
 */
package com.fenroria.vpn.fastsecure.view.app_page

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroria.vpn.fastsecure.R
import com.fenroria.vpn.fastsecure.model.AppData

/** The "more apps" pages: a tap opens the app's store page. */
class AppPagerAdapter : RecyclerView.Adapter<AppPagerAdapter.AppViewHolder>() {
    private var apps: List<AppData> = ArrayList()

    /**
     * Redraws every page; an empty list leaves the pager with no pages.
     */
    fun setData(apps: List<AppData>) {
        this.apps = apps
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AppViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_app_page, parent, false)
    )

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.name.text = app.name
        holder.description.text = app.shortDescription
        // Values go in through string templates, so they appear exactly as their toString gives
        // them.
        holder.rating.text = "Rating: ${app.rate}"
        holder.downloads.text = "Downloads: ${app.totalDownload}"
        holder.itemView.setOnClickListener {
            // ACTION_VIEW with the parsed URL lets the system pick the app that handles it. The
            // activity is started from the tapped view's context.
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.playUrl)))
        }
    }

    override fun getItemCount() = apps.size

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_app_name)
        val description: TextView = itemView.findViewById(R.id.tv_app_description)
        val rating: TextView = itemView.findViewById(R.id.tv_app_rating)
        val downloads: TextView = itemView.findViewById(R.id.tv_app_downloads)
    }
}
