/*
 * Holds the servers for one country, with a UI expanded flag that starts false.
 */
package com.fenroria.vpn.fastsecure.model

import java.util.ArrayList

class GroupedServer(
    var groupedServer: ArrayList<Server>?,
    var country: String?,
    var countryShort: String?,
    var expanded: Boolean = false
)
