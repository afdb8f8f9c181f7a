/*
 * Holds one app entry read by Gson, which maps each JSON key named in @SerializedName onto its
 * property. Every field is nullable and defaults to null, so a missing key leaves null and Kotlin
 * provides a no-argument constructor.
 */
package com.fenroria.vpn.fastsecure.model

import com.google.gson.annotations.SerializedName

data class AppData(
    @SerializedName("app_store_url")
    var appStoreUrl: String? = null,

    @SerializedName("bundle_id")
    var bundleId: String? = null,

    @SerializedName("feature_banner")
    var featureBanner: String? = null,

    @SerializedName("icon")
    var icon: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("play_url")
    var playUrl: String? = null,

    @SerializedName("rate")
    var rate: Double? = null,

    @SerializedName("short_description")
    var shortDescription: String? = null,

    @SerializedName("total_download")
    var totalDownload: String? = null
)
