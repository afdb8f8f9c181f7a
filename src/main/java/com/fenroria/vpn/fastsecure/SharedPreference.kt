/*
 * Stores one Server as Gson JSON under a single key in a private preferences file, so the last
 * chosen server can be read back on a later launch. Check isPrefsHasServer before reading server,
 * since with no key getString gives null.
 */
package com.fenroria.vpn.fastsecure

import android.content.Context
import com.fenroria.vpn.fastsecure.model.Server
import com.google.gson.Gson

/**
 * Keeps the chosen server across launches, as JSON in the app's shared preferences.
 */
class SharedPreference(context: Context) {
    private val prefs = context.getSharedPreferences("fastsecure", Context.MODE_PRIVATE)

    fun saveServer(server: Server) {
        prefs.edit().putString(KEY_SERVER, Gson().toJson(server)).apply()
    }

    fun isPrefsHasServer() = prefs.contains(KEY_SERVER)

    val server: Server
        get() = Gson().fromJson(prefs.getString(KEY_SERVER, null), Server::class.java)

    companion object {
        private const val KEY_SERVER = "server"
    }
}
