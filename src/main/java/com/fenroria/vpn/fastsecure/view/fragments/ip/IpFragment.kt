/*
 * Shows the device's current public IP details and, once a second lookup succeeds, a second panel
 * with the VPN-side IP. Ad space is shown only for users who have not paid. The view model's
 * LiveData drives every view. onViewCreated registers the observers before it calls getIp, so the
 * loading state and the result land in views that are already bound. The subscription button opens
 * SubscriptionActivity.
 */
package com.fenroria.vpn.fastsecure.view.fragments.ip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.blongho.country_data.World
import com.fenroria.vpn.fastsecure.AppSettings
import com.fenroria.vpn.fastsecure.ads.MrecAds
import com.fenroria.vpn.fastsecure.databinding.FragmentIpBinding
import com.fenroria.vpn.fastsecure.view.activites.SubscriptionActivity

class IpFragment : Fragment() {

    private lateinit var mContext: Context
    /**
     * The provider is scoped to this fragment, so the same view model instance is returned for as
     * long as the fragment's store lives.
     */
    private val viewModel: IpFragmentViewModel by lazy {
        ViewModelProvider(this)[IpFragmentViewModel::class.java]
    }
    /**
     * Set in onCreateView and read with !! everywhere, so it must only be touched between view
     * creation and view destruction.
     */
    private var binding: FragmentIpBinding? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentIpBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paid users get adBlock hidden and no MREC request. Unpaid users get it made visible
        // before the ad is loaded into it.
        if (!AppSettings.isUserPaid()) {
            binding!!.apply {
                adBlock.visibility = View.VISIBLE
                MrecAds().createMrecAd(requireContext(), adBlock)
            }
        } else
            binding!!.adBlock.visibility = View.GONE

        startObserver()

        binding!!.subscriptionButton.setOnClickListener {
            startActivity(Intent(mContext, SubscriptionActivity::class.java))
        }

        // Starts the current-IP lookup; the view model flips loading to true itself, so no spinner
        // call is needed here.
        viewModel.getIp()
    }

    private fun startObserver() {
        viewModel.loading.observe(viewLifecycleOwner) {
            showLoading(it)
        }

        // Both isConnect and vpnIpData write lnVpn's visibility, so whichever value arrives last
        // decides whether the VPN panel is shown.
        viewModel.isConnect.observe(viewLifecycleOwner){
            binding!!.lnVpn.visibility = if(it) View.VISIBLE else View.GONE
        }

        viewModel.ipData.observe(viewLifecycleOwner) { ipAdd ->

            binding!!.oldIp.text = "IP Address: ${ipAdd.query}"
            binding!!.oldIsp.text = "ISP: ${ipAdd.asNameShort}"
            binding!!.oldCountryName.text = "${ipAdd.country}"
            // If org is null or blank, asNameShort fills in, so the line never shows an empty
            // name.
            if (!ipAdd.org.isNullOrEmpty()) {
                binding!!.oldOrg.text = "Org name: ${ipAdd.org}"
            } else {
                binding!!.oldOrg.text = "Org name: ${ipAdd.asNameShort}"
            }
            // Maps the lookup's country code to a bundled flag drawable id from the country_data
            // library.
            val resourceId: Int = World.getFlagOf(ipAdd.countryCode)
            binding!!.serverFlagImage.setImageResource(resourceId)
        }

        viewModel.vpnIpData.observe(viewLifecycleOwner) { ipAdd ->
            if (ipAdd == null) {
                binding!!.lnVpn.visibility = View.GONE
                return@observe
            }
            binding!!.newIp.text = "IP Address: ${ipAdd.query}"
            binding!!.newIsp.text = "ISP: ${ipAdd.asname}"
            binding!!.newCountryName.text = "${ipAdd.city} - ${ipAdd.country}"
            binding!!.newOrg.text = "Org name: ${ipAdd.org}"
            binding!!.lnVpn.visibility = View.VISIBLE
            val resourceId: Int = World.getFlagOf(ipAdd.countryCode)
            binding!!.newFlagImage.setImageResource(resourceId)
        }
    }

    fun showLoading(isShow: Boolean) {
        binding!!.lnLoading.visibility = if (isShow) View.VISIBLE else View.GONE

    }
}
