/*
 * Inflates fragment_ip and resolves its views once. These are a loading block, two sets of address
 * details (old and new IP, country, ISP and org), flag images, and the ad and subscription slots.
 */
package com.fenroria.vpn.fastsecure.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.fenroria.vpn.fastsecure.R

/** View binding of fragment_ip, written by hand in the form that Android's generator gives. */
class FragmentIpBinding private constructor(val root: ScrollView) {
    /**
     * Each property name is its layout id in camel case, looked up from the root down.
     */
    val adBlock: FrameLayout = root.findViewById(R.id.ad_block)
    val lnLoading: LinearLayout = root.findViewById(R.id.ln_loading)
    val lnVpn: LinearLayout = root.findViewById(R.id.ln_vpn)
    val newCountryName: TextView = root.findViewById(R.id.new_country_name)
    val newFlagImage: ImageView = root.findViewById(R.id.new_flag_image)
    val newIp: TextView = root.findViewById(R.id.new_ip)
    val newIsp: TextView = root.findViewById(R.id.new_isp)
    val newOrg: TextView = root.findViewById(R.id.new_org)
    val oldCountryName: TextView = root.findViewById(R.id.old_country_name)
    val oldIp: TextView = root.findViewById(R.id.old_ip)
    val oldIsp: TextView = root.findViewById(R.id.old_isp)
    val oldOrg: TextView = root.findViewById(R.id.old_org)
    val serverFlagImage: ImageView = root.findViewById(R.id.server_flag_image)
    val subscriptionButton: Button = root.findViewById(R.id.subscription_button)

    companion object {
        // With attachToParent true, inflate returns parent, which must then itself be a ScrollView
        // for the cast to hold.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentIpBinding(inflater.inflate(R.layout.fragment_ip, parent, attachToParent) as ScrollView)
    }
}
