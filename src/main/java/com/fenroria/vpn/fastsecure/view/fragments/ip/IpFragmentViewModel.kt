/*
 * Looks up IP address details over HTTP and exposes them to the fragment as LiveData. A Retrofit
 * ApiService, built once from AppSettings.ipApiBaseUrl, does the requests. getIp and getVPNIp each
 * launch a coroutine that calls a suspend helper, and the helper posts loading = true before the
 * request. The launcher posts loading = false on both success and failure. Every update uses
 * postValue because it runs off the main thread.
 */
package com.fenroria.vpn.fastsecure.view.fragments.ip

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroria.vpn.fastsecure.AppSettings
import com.fenroria.vpn.fastsecure.api.ApiService
import com.fenroria.vpn.fastsecure.model.IpAddress
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class IpFragmentViewModel : ViewModel() {
    private val apiService: ApiService
    /**
     * Only changed through enableVPNIP, which getVPNIp calls with true after a successful lookup.
     */
    var isConnect = MutableLiveData<Boolean>()
    private val _ipData = MutableLiveData<IpAddress>()
    private val _vpnIpData = MutableLiveData<IpAddress>()
    val ipData: LiveData<IpAddress> get() = _ipData
    val vpnIpData: LiveData<IpAddress> get() = _vpnIpData
    var loading = MutableLiveData<Boolean>()

    init {

        val baseUrl = AppSettings.ipApiBaseUrl
        // The Gson converter maps each JSON response into IpAddress.
        this.apiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getIp() {
        GlobalScope.launch {
            try {
                val data = getCurrentIP()
                _ipData.postValue(data)
                loading.postValue(false)
            } catch (e: Exception) {
                Log.d("GET - IP", "Exception event: ${e.message}")
                loading.postValue(false)
            }
        }
    }

    fun getVPNIp(ipAdd: String) {
        GlobalScope.launch {
            try {
                val data = getIpInfo(ipAdd)
                _vpnIpData.postValue(data)
                loading.postValue(false)
                // This runs only after the VPN data posted, so a failed lookup leaves isConnect
                // unchanged.
                enableVPNIP(true)
            } catch (e: Exception) {
                Log.d("GET VPN - IP", "Exception event: ${e.message}")
                loading.postValue(false)
            }
        }
    }

    /**
     * Posts loading before the request, so any caller shows the spinner without setting it itself.
     */
    suspend fun getIpInfo(ip: String): IpAddress {
        loading.postValue(true)
        return apiService.getIpInfo(ip)
    }

    suspend fun getCurrentIP(): IpAddress {
        loading.postValue(true)
        return apiService.getCurrentIpInfo()
    }

    // Posted, since this is also called from a background coroutine
    fun enableVPNIP(isConnect: Boolean) {
        this.isConnect.postValue(isConnect)
    }

}
