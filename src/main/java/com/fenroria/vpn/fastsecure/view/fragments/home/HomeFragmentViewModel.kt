/*
 * Keeps the home screen's state in LiveData that survives configuration changes: the selected
 * server, the more-apps list, a VPN start flag, the uptime and traffic texts, and network
 * availability. Every setter writes through value, so each call has to come on the main thread.
 */
package com.fenroria.vpn.fastsecure.view.fragments.home

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroria.vpn.fastsecure.model.AppData
import com.fenroria.vpn.fastsecure.model.Server
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.blinkt.openvpn.core.VpnStatus

class HomeFragmentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each private mutable holder is exposed only as read-only LiveData below, so observers cannot
     * write to it.
     */
    private val _globalServer = MutableLiveData<Server?>()
    private val _apps = MutableLiveData<ArrayList<AppData>>()
    private val _vpnStart = MutableLiveData<Boolean>()
    private val _upTime = MutableLiveData<String>()
    private val _upload = MutableLiveData<String>()
    private val _download = MutableLiveData<String>()
    private val _readyInternet = MutableLiveData<Boolean>()
    val globalServer: LiveData<Server?> get() = _globalServer
    val apps: LiveData<ArrayList<AppData>> get() = _apps
    val vpnStart: LiveData<Boolean> get() = _vpnStart
    val upTime: LiveData<String> get() = _upTime
    val upload: LiveData<String> get() = _upload
    val download: LiveData<String> get() = _download
    val readyInternet: LiveData<Boolean> get() = _readyInternet

    fun setGlobalServer(server: Server?) {
        _globalServer.value = server
    }

    /** The "more apps" list, shipped with the app as assets/apps.json. */
    fun getAllAppData() {
        // Reads and parses the whole asset synchronously on the calling thread before setting the
        // list.
        val json = getApplication<Application>().assets.open("apps.json").bufferedReader().use { it.readText() }
        _apps.value = Gson().fromJson(json, object : TypeToken<ArrayList<AppData>>() {}.type)
    }

    fun initLogCache(context: Context) {
        VpnStatus.initLogCache(context.cacheDir)
    }

    fun setFlagVPNStart(flag: Boolean) {
        _vpnStart.value = flag
    }

    /**
     * Outgoing bytes go to upload and incoming bytes to download; all three strings are stored as
     * given.
     */
    fun setUpTimeInOutBought(duration: String, byteOut: String, byteIn: String) {
        _upTime.value = duration
        _upload.value = byteOut
        _download.value = byteIn
    }

    /** Posts true when the device has a connected network, else false. */
    fun getInternetStatus(context: Context) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the comparison gives false.
        _readyInternet.value = connectivity.activeNetworkInfo?.isConnected == true
    }
}
