/*
 * Holds one VPN server and makes it Parcelable, so it can travel in an Intent extra; its five
 * fields are written and read in one fixed order.
 */
package com.fenroria.vpn.fastsecure.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One VPN server of the shipped list; ovpnConfigData is its OpenVPN config text.
 */
data class Server(
    var countryLong: String? = null,
    var countryShort: String? = null,
    var ipAddress: String = "",
    var ping: Int = 0,
    var ovpnConfigData: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(countryLong)
        parcel.writeString(countryShort)
        parcel.writeString(ipAddress)
        parcel.writeInt(ping)
        parcel.writeString(ovpnConfigData)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Server> {
        /**
         * Reads back in writeToParcel's order. The third string must be non-null, since ipAddress
         * is not nullable and !! throws otherwise.
         */
        override fun createFromParcel(parcel: Parcel) = Server(
            parcel.readString(), parcel.readString(), parcel.readString()!!, parcel.readInt(), parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<Server>(size)
    }
}
