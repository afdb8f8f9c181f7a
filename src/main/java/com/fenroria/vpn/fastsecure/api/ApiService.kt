package com.fenroria.vpn.fastsecure.api

import com.fenroria.vpn.fastsecure.model.IpAddress
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The IP lookup service (ip-api's JSON API).
 */
interface ApiService {
    /** The caller's own public address. */
    @GET("json")
    suspend fun getCurrentIpInfo(): IpAddress

    @GET("json/{ip}")
    suspend fun getIpInfo(@Path("ip") ip: String): IpAddress
}
