/*
 * Reads the server list from assets, groups it by country into the country adapter, and returns a
 * tapped server to its caller as the activity result.
 */
package com.fenroria.vpn.fastsecure.view.activites

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroria.vpn.fastsecure.R
import com.fenroria.vpn.fastsecure.adapter.CountryAdapter
import com.fenroria.vpn.fastsecure.adapter.ServerAdapter
import com.fenroria.vpn.fastsecure.model.GroupedServer
import com.fenroria.vpn.fastsecure.model.Server
import com.google.gson.Gson

/**
 * The server list (assets/servers.json) grouped by country. A tapped server is the result, as
 * the "serverextra" extra.
 */
class ChangeServerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_server)
        val countryAdapter = CountryAdapter()
        findViewById<RecyclerView>(R.id.rcl_country).apply {
            layoutManager = LinearLayoutManager(this@ChangeServerActivity)
            adapter = countryAdapter
        }
        // The click callback goes to CountryAdapter together with the groups. A tap sets RESULT_OK
        // with the Server as a Parcelable extra, then closes the screen.
        countryAdapter.setGroupServerList(groupByCountry(loadServers()), object : ServerAdapter.ServerClickCallback {
            override fun onItemClick(server: Server) {
                setResult(RESULT_OK, Intent().putExtra("serverextra", server))
                finish()
            }
        })
    }

    /**
     * The whole file is parsed on the main thread during onCreate; use closes the reader even if
     * parsing throws.
     */
    private fun loadServers(): List<Server> =
        assets.open("servers.json").bufferedReader().use { Gson().fromJson(it, Array<Server>::class.java).toList() }

    /**
     * groupByCountry keys on countryShort and keeps first-appearance order, so DE a, FR b, DE c
     * gives DE [a, c] then FR [b]. Each group's countryLong comes from its first server.
     */
    companion object {
        /** One group per country, in the list's order. */
        fun groupByCountry(servers: List<Server>): MutableList<GroupedServer> =
            servers.groupBy { it.countryShort }
                .map { (countryShort, group) -> GroupedServer(ArrayList(group), group[0].countryLong, countryShort) }
                .toMutableList()
    }
}
