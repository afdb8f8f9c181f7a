package com.fenroria.vpn.fastsecure.view.activites.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.fenroria.vpn.fastsecure.view.fragments.home.HomeFragment
import com.fenroria.vpn.fastsecure.view.fragments.ip.IpFragment

/** The pages behind the bottom bar, in the bar's order: Home, then IP. */
class PagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getCount() = 2

    override fun getItem(position: Int) = if (position == 0) HomeFragment() else IpFragment()
}
