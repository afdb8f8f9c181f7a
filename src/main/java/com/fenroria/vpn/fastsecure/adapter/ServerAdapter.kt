/*
 * Lists servers in a RecyclerView, one item_server row each, and reports a tapped row's Server
 * through a callback that setServerList installs together with the list.
 */
package com.fenroria.vpn.fastsecure.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroria.vpn.fastsecure.R
import com.fenroria.vpn.fastsecure.model.Server

/** The servers of one country: each row shows the address and ping. */
class ServerAdapter(private var servers: List<Server>) :
    RecyclerView.Adapter<ServerAdapter.ServerViewHolder>() {
    private var callback: ServerClickCallback? = null

    /**
     * Replaces the list and the callback together, then redraws every row. Rows bound before the
     * first call have no callback, so taps on them do nothing.
     */
    fun setServerList(servers: List<Server>, callback: ServerClickCallback) {
        this.servers = servers
        this.callback = callback
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ServerViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
    )

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        val server = servers[position]
        holder.ipAddress.text = server.ipAddress
        holder.ping.text = "Ping ${server.ping} ms"
        // The listener captures this row's Server at bind time, so a rebind after setServerList
        // makes the row report the new item.
        holder.itemView.setOnClickListener { callback?.onItemClick(server) }
    }

    override fun getItemCount() = servers.size

    class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ipAddress: TextView = itemView.findViewById(R.id.tv_server_ip)
        val ping: TextView = itemView.findViewById(R.id.tv_server_ping)
    }

    interface ServerClickCallback {
        fun onItemClick(server: Server)
    }
}
