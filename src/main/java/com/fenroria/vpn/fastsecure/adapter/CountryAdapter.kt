/*
 * Shows a list of countries, and each row holds a nested list of that country's servers that
 * expands and collapses on tap. setGroupServerList replaces the groups and the click callback
 * together and redraws every row. Each holder's bind then fills a child ServerAdapter with the
 * group's servers sorted by ping and passes the callback down to it. The expanded flag lives on
 * each GroupedServer, so bind restores a row's open or closed state when a holder is recycled. A
 * tap flips that flag and updates the row's views directly.
 */
package com.fenroria.vpn.fastsecure.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blongho.country_data.World
import com.fenroria.vpn.fastsecure.R
import com.fenroria.vpn.fastsecure.model.GroupedServer
import com.fenroria.vpn.fastsecure.model.Server

class CountryAdapter :
    RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {
    private val groupedServers: MutableList<GroupedServer> = ArrayList()
    /**
     * Stays null until setGroupServerList is called; while it is null, bind leaves the child list
     * unfilled.
     */
    private var callback: ServerAdapter.ServerClickCallback? = null

    init {
        groupedServers.clear()
        groupedServers.addAll(groupedServers)
    }

    fun setGroupServerList(
        grouped: MutableList<GroupedServer>,
        callback: ServerAdapter.ServerClickCallback
    ) {
        groupedServers.clear()
        this.callback = callback
        groupedServers.addAll(grouped)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val itemLayoutView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_group_server, parent, false)
        return CountryViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(groupedServers[position], callback)
        // The tap flips the stored flag and changes visibility and arrow rotation on this holder
        // directly, with no notify call, so the list is not rebound; 90 degrees marks an open row
        // and 0 a closed one.
        holder.itemView.setOnClickListener {
            groupedServers[position].expanded = !groupedServers[position].expanded
            holder.recyclerView.visibility =
                if (groupedServers[position].expanded) View.VISIBLE else View.GONE
            holder.server_flag_extend.rotation =
                if (groupedServers[position].expanded) 90F else 0F
        }
    }

    override fun getItemCount() = groupedServers.size

    override fun getItemId(position: Int): Long {
        // Item ids are simply the row positions.
        return position.toLong()
    }

    class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rcl_server)
        private val countryView: TextView = itemView.findViewById(R.id.tv_country_name)
        private val serverSize: TextView = itemView.findViewById(R.id.tv_ip_address)
        val server_flag_image: ImageView = itemView.findViewById(R.id.server_flag_image)
        val server_flag_extend: ImageView = itemView.findViewById(R.id.server_flag_extend)
        private var servers: MutableList<Server> = ArrayList()
        /**
         * Each holder owns one child ServerAdapter that is reused across binds; bind only swaps
         * its contents.
         */
        private var adapter: ServerAdapter = ServerAdapter(servers)

        fun bind(
            grouped: GroupedServer,
            callback: ServerAdapter.ServerClickCallback?
        ) {
            recyclerView.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.layoutManager = layoutManager
            val dividerItemDecoration = DividerItemDecoration(
                recyclerView.context,
                layoutManager.orientation
            )
            // A rebound holder keeps the divider it already has.
            if (recyclerView.itemDecorationCount == 0) {
                recyclerView.addItemDecoration(dividerItemDecoration)
            }
            // groupedServer must be non-null, because the !! throws for a group without a list.
            servers = grouped.groupedServer!!
            if (callback != null) {
                // Children are sorted by ping in ascending order, so pings 80, 20, 50 are listed
                // as 20, 50, 80.
                adapter.setServerList(grouped.groupedServer!!.sortedBy { it.ping }, callback)
            }
            recyclerView.adapter = adapter

            countryView.text = grouped.country
            serverSize.text = "Total server: ${grouped.groupedServer?.size}"
            val flag = World.getFlagOf(grouped.countryShort)
            server_flag_image.setImageResource(flag)
            // Restores the stored expanded state, since a recycled holder may still show the state
            // of another row.
            recyclerView.visibility =
                if (grouped.expanded) View.VISIBLE else View.GONE
            server_flag_extend.rotation =
                if (grouped.expanded) 90F else 0F
        }
    }
}
