package com.fenroria.vpn.fastsecure.model

import com.google.gson.annotations.SerializedName

/**
 * One answer of the IP lookup service (ip-api's JSON fields).
 */
data class IpAddress(
    var query: String? = null,
    var country: String? = null,
    var countryCode: String? = null,
    var city: String? = null,
    var isp: String? = null,
    var org: String? = null,
    @SerializedName("as")
    var asNumber: String? = null,
    var asname: String? = null
) {
    /** The "as" field without its AS number ("AS64500 Example Net" gives "Example Net"), else asname. */
    val asNameShort: String?
        get() = asNumber?.substringAfter(' ', "")?.ifEmpty { null } ?: asname
}
