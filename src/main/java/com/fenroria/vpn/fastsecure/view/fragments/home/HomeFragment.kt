/*
 * Drives the home screen of an OpenVPN client: picking a server, connecting and disconnecting, and
 * showing connection state, traffic figures and optional ad content. Clicks go to
 * HomeFragmentViewModel. Its LiveData outputs are observed in startObserver and copied into the
 * fields globalServer, vpnStart and isServerSelected, which later clicks read. Connecting runs in
 * this order: prepareVpn, the view model's internet check, the readyInternet observer, the system
 * VPN permission prompt, then startVpn. Service state arrives as local "connectionState"
 * broadcasts while the fragment is resumed, and setStatus and status turn it into view visibility.
 * The selected server is saved to SharedPreference in onStop and restored in onResume when none is
 * held.
 */
package com.fenroria.vpn.fastsecure.view.fragments.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.blongho.country_data.World
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenroria.vpn.fastsecure.AppSettings
import com.fenroria.vpn.fastsecure.R
import com.fenroria.vpn.fastsecure.SharedPreference
import com.fenroria.vpn.fastsecure.ads.IntertitialHelper
import com.fenroria.vpn.fastsecure.ads.NativeSmallAds
import com.fenroria.vpn.fastsecure.databinding.FragmentHomeBinding
import com.fenroria.vpn.fastsecure.model.AppData
import com.fenroria.vpn.fastsecure.model.Server
import com.fenroria.vpn.fastsecure.utils.toast
import com.fenroria.vpn.fastsecure.view.BottomSheetFragmentCustom
import com.fenroria.vpn.fastsecure.view.HorizontalMarginItemDecoration
import com.fenroria.vpn.fastsecure.view.activites.ChangeServerActivity
import com.fenroria.vpn.fastsecure.view.activites.SubscriptionActivity
import com.fenroria.vpn.fastsecure.view.app_page.AppPagerAdapter
import com.fenroria.vpn.fastsecure.view.fragments.ip.IpFragment
import com.fenroria.vpn.fastsecure.view.fragments.ip.IpFragmentViewModel
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import java.io.IOException
import kotlin.math.abs

class HomeFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Every binding!! assumes the view
     * exists, which holds for the view's listeners, the lifecycle-bound observers and the receiver
     * registered only while resumed.
     */
    private var binding: FragmentHomeBinding? = null

    /**
     * Created in startObserver during onViewCreated. onResume and onStop dereference it with !!,
     * so they rely on the view having been created first.
     */
    private var sharedPreference: SharedPreference? = null

    /**
     * Set in onAttach and used for toasts, intents, broadcast registration and the view model
     * calls that take a context.
     */
    private lateinit var mContext: Context

    /**
     * Local copy of the view model's selected server. Only the globalServer observer writes it;
     * startVpn, onConnectionDone and onStop read it. A null observation leaves the previous value
     * in place.
     */
    private var globalServer: Server? = null

    /**
     * Becomes true on the first non-null server observation and is never reset here. Together with
     * vpnStart it picks the branch taken by the connect button.
     */
    private var isServerSelected = false

    /**
     * Copy of the view model's vpnStart LiveData, set by its observer. It becomes true after a
     * CONNECTED state or a start call that did not throw. It becomes false after DISCONNECTED or
     * stopVpn.
     */
    private var vpnStart = false

    /**
     * Finds an IpFragment in the same fragment manager and gets the view model scoped to it. The
     * lazy delegate evaluates once and keeps that result, null included. Both callers first check
     * that an IpFragment is present.
     */
    private val ipFragmentViewModel: IpFragmentViewModel? by lazy {
        parentFragmentManager.fragments
            .firstOrNull {
                it is IpFragment
            }?.run {
                ViewModelProvider(this).get(IpFragmentViewModel::class.java)
            }
    }

    private val viewModel: HomeFragmentViewModel by viewModels<HomeFragmentViewModel>()

    /**
     * Result of ChangeServerActivity. On RESULT_OK the Server extra stored under "serverextra"
     * goes to the view model, whose globalServer observer then updates the fields and the server
     * card. A missing extra is ignored, and a cancelled result changes nothing.
     */
    private val getServerResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (it.resultCode == Activity.RESULT_OK) {
                it.data!!.run {
                    val server = this.getParcelableExtra<Server>("serverextra")
                    server?.let {
                        viewModel.setGlobalServer(it)
                    }
                }
            }
        }

    /**
     * Result of the system VPN permission dialog launched from the readyInternet observer. Only
     * approval continues to startVpn.
     */
    private val vpnResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            this.startVpn()
        } else {
            mContext.toast("For a successful VPN connection, permission must be granted.")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.binding =
            FragmentHomeBinding.inflate(inflater, container, false)
        return this.binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paid users, or builds with ads disabled, get the app carousel hidden. Otherwise initVP2
        // sets it up so the apps observer can fill its adapter.
        if (AppSettings.isUserPaid || !AppSettings.enableAds) {
            this.binding!!.moreApp.visibility = View.GONE
        } else {
            this.initVP2()
        }

        // startObserver also creates sharedPreference, which onResume and onStop dereference.
        this.startObserver()
        viewModel.apply {
            getAllAppData()
            initLogCache(mContext)
        }

        if (AppSettings.isUserPaid || !AppSettings.enableAds) {
            this.binding!!.adBlock.visibility = View.GONE
        } else {
            this.binding!!.adBlock.visibility = View.VISIBLE
            // The small native ad is loaded into adBlock only for non-paid users with ads enabled.
            val smallAds = NativeSmallAds(requireContext())
            smallAds.createNativeAd(this.binding!!.adBlock)
        }

        // Server choice is allowed only while vpnStart is false. Otherwise the user is told to
        // disconnect first.
        this.binding!!.serverSelectionBlock.setOnClickListener {
            if (!vpnStart)
                this.getServerResult.launch(
                    Intent(
                        mContext,
                        ChangeServerActivity::class.java
                    )
                )
            else {
                mContext.toast(resources.getString(R.string.disconnect_first))
            }
        }

        // Four cases from vpnStart and isServerSelected. Idle with a server starts the connect
        // path. Idle without one opens server selection. Started without a selected server asks
        // the user to disconnect. Started with a server stops the VPN and shows the failure toast.
        // The infix and evaluates both sides, which here are plain booleans.
        this.binding!!.connectionButtonBlock.setOnClickListener {
            if (!vpnStart and isServerSelected) {
                this.prepareVpn()
            } else if (!isServerSelected and !vpnStart) {
                this.getServerResult.launch(
                    Intent(
                        mContext,
                        ChangeServerActivity::class.java
                    )
                )
            } else if (vpnStart and !isServerSelected) {
                mContext.toast(resources.getString(R.string.disconnect_first))
            } else {
                this.stopVpn()
                mContext.toast("Unable to connect the VPN. Please try connect other server!")
            }
        }

        // Tapping the connected animation while started asks for confirmation rather than stopping
        // at once.
        this.binding!!.animationConnected.setOnClickListener {
            if (vpnStart)
                confirmDisconnect()
        }

        binding!!.subscriptionButton.setOnClickListener {
            startActivity(Intent(mContext, SubscriptionActivity::class.java))
        }

        // Sync the UI with the current state of the VPN service
        Handler().postDelayed({
            // The delay gives OpenVPNService time to report a state before it is read. A view
            // destroyed in the meantime has nothing to sync.
            if (binding != null) isServiceRunning()
        }, 2000)

    }

    /**
     * Clearing binding is what the delayed sync in onViewCreated checks before it touches the
     * view.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Called once by the delayed sync in onViewCreated, so the service's current state is read
     * without waiting for a broadcast.
     */
    private fun isServiceRunning() {
        setStatus(OpenVPNService.getStatus())
    }

    /**
     * Maps an OpenVPN state string onto the UI. Only DISCONNECTED and CONNECTED change the start
     * flag. WAIT, AUTH and NONETWORK only set the status text, and RECONNECTING also shows the
     * loading animation. Null or any other string is ignored. Example: a broadcast with state
     * "AUTH" sets only the text "Authenticating server".
     */
    fun setStatus(connectionState: String?) {
        if (connectionState != null)
            when (connectionState) {
                "DISCONNECTED" -> {
                    status("Connect")
                    viewModel.setFlagVPNStart(false)
                    OpenVPNService.setDefaultStatus()
                    binding!!.connectionTextStatus.text = "Disconnected"
                }
                "CONNECTED" -> {
                    viewModel.setFlagVPNStart(true)
                    status("Connected")
                    binding!!.connectionTextStatus.text = "Connected"
                }
                "WAIT" -> {
                    binding!!.connectionTextStatus.text = "Waiting for connect"
                }
                "AUTH" -> {
                    binding!!.connectionTextStatus.text = "Authenticating server"
                }
                "RECONNECTING" -> {
                    status("Connecting")
                    binding!!.connectionTextStatus.text = "Reconnecting..."
                }
                "NONETWORK" -> {
                    binding!!.connectionTextStatus.text = "Waiting for connect"
                }
            }
    }

    /**
     * Sets view visibility for a named UI phase. "Connect" restores the idle button and runs
     * onDisconnectDone. "Connected" runs onConnectionDone and shows the detail block. "Connecting"
     * and the four names after "Connected" all show the preparing animation in place of the
     * button, and "Connecting" also resets the button image. Unknown names change nothing.
     */
    private fun status(status: String) {
        when (status) {
            "Connect" -> {
                binding!!.connectionDetailBlock.visibility = View.GONE
                binding!!.btnVtnState.setImageResource(R.drawable.vpn_start)
                binding!!.connectButtonText.visibility = View.VISIBLE
                binding!!.btnVtnState.visibility = View.VISIBLE
                binding!!.animationView.visibility = View.GONE
                onDisconnectDone()
            }
            "Connecting" -> {
                binding!!.btnVtnState.setImageResource(R.drawable.vpn_start)
                binding!!.animationView.setAnimation(R.raw.preparing_vpn)
                binding!!.animationView.visibility = View.VISIBLE
                binding!!.btnVtnState.visibility = View.GONE
                binding!!.connectButtonText.visibility = View.GONE
            }
            "Connected" -> {
                onConnectionDone()
                binding!!.connectionDetailBlock.visibility = View.VISIBLE
            }
            "tryDifferentServer" -> {
                binding!!.animationView.setAnimation(R.raw.preparing_vpn)
                binding!!.animationView.visibility = View.VISIBLE
                binding!!.btnVtnState.visibility = View.GONE
                binding!!.connectButtonText.visibility = View.GONE
            }

            "loading" -> {
                binding!!.animationView.setAnimation(R.raw.preparing_vpn)
                binding!!.animationView.visibility = View.VISIBLE
                binding!!.btnVtnState.visibility = View.GONE
                binding!!.connectButtonText.visibility = View.GONE

            }
            "invalidDevice" -> {
                binding!!.animationView.setAnimation(R.raw.preparing_vpn)
                binding!!.animationView.visibility = View.VISIBLE
                binding!!.btnVtnState.visibility = View.GONE
                binding!!.connectButtonText.visibility = View.GONE
            }
            "authenticationCheck" -> {
                binding!!.animationView.setAnimation(R.raw.preparing_vpn)
                binding!!.animationView.visibility = View.VISIBLE
                binding!!.btnVtnState.visibility = View.GONE
                binding!!.connectButtonText.visibility = View.GONE
            }
        }
    }

    /**
     * With no VPN started, it only asks the view model to check the internet, and the answer
     * continues in the readyInternet observer. With one started, it stops the VPN and shows the
     * toast only if stopVpn returned true.
     */
    private fun prepareVpn() {
        if (!vpnStart) {
            viewModel.getInternetStatus(mContext)
        } else {
            if (stopVpn())
                mContext.toast("Disconnect Successfully")
        }


    }


    /**
     * Bottom sheet confirmation. Only acceptClick stops the VPN; cancelling leaves it running.
     */
    private fun confirmDisconnect() {

        val vpnDialog: BottomSheetDialogFragment =
            BottomSheetFragmentCustom(requireActivity(), object : BottomSheetFragmentCustom.ButtonClick {
                override fun acceptClick() {
                    stopVpn()
                }

                override fun canceledClick() {
                    // no need to implement
                }
            })

        vpnDialog.show(parentFragmentManager, vpnDialog.tag)
    }

    /**
     * Stops the OpenVPN thread, restores the idle UI through status("Connect") and clears the
     * start flag. If a step throws, the trace is printed, the later steps are skipped and false is
     * returned.
     */
    private fun stopVpn(): Boolean {
        return try {
            OpenVPNThread.stop()
            status("Connect")
            viewModel.setFlagVPNStart(false)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Starts the tunnel with the selected server's config text and short country code, plus two
     * fixed "vpn" strings. globalServer is non-null here because both paths that reach this call
     * require isServerSelected, which is only set together with a non-null server.
     */
    private fun startVpn() {
        try {
            OpenVpnApi.startVpn(
                context,
                globalServer!!.ovpnConfigData,
                globalServer!!.countryShort,
                "vpn",
                "vpn"
            )
            binding!!.connectionTextStatus.text = "Connecting..."
            // The flag is set only if the start call did not throw. The two caught exceptions
            // bring back the idle screen and tell the user.
            viewModel.setFlagVPNStart(true)
        } catch (e: IOException) {
            e.printStackTrace()
            status("Connect")
            mContext.toast("Unable to connect the VPN. Please try connect other server!")
        } catch (e: RemoteException) {
            e.printStackTrace()
            status("Connect")
            mContext.toast("Unable to connect the VPN. Please try connect other server!")
        }
    }

    /**
     * Forwards the duration and byte counts to the view model, passing byteOut before byteIn.
     * lastPacketReceive is accepted but not passed on. The view model's upTime, upload and
     * download LiveData then update the text views.
     */
    fun updateConnectionStatus(duration: String, lastPacketReceive: String, byteIn: String, byteOut: String) {
        viewModel.setUpTimeInOutBought(duration, byteOut, byteIn)
    }

    /**
     * Handles local "connectionState" broadcasts. State and statistics are read in separate try
     * blocks, so a failure in one does not stop the other. Missing statistics fall back to
     * defaults such as "00:00:00" and "0.0".
     */
    private val broadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val duration = intent.getStringExtra("duration") ?: "00:00:00"
                val lastPacketReceive = intent.getStringExtra("lastPacketReceive") ?: "0"
                val byteIn = intent.getStringExtra("byteIn") ?: "0.0"
                val byteOut = intent.getStringExtra("byteOut") ?: "0.0"
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Registers the receiver, so status updates reach the UI only while the fragment is resumed.
     * If no server is held, the saved one is restored from preferences, or null is posted so the
     * observer shows the placeholder texts.
     */
    override fun onResume() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
            broadcastReceiver!!, IntentFilter("connectionState")
        )
        if (globalServer == null) {
            if (sharedPreference!!.isPrefsHasServer()) {
                viewModel.setGlobalServer(sharedPreference!!.server)
            } else {
                viewModel.setGlobalServer(null)
            }
        }
        super.onResume()
    }

    /**
     * Unregisters the same receiver instance registered in onResume. States broadcast while paused
     * are missed until a new broadcast arrives after resume.
     */
    override fun onPause() {
        LocalBroadcastManager.getInstance(mContext)
            .unregisterReceiver(broadcastReceiver!!)
        super.onPause()
    }

    /**
     * Saves the selected server each time the fragment stops, so onResume of a later instance can
     * restore it.
     */
    override fun onStop() {
        if (this.globalServer != null) {
            sharedPreference!!.saveServer(this.globalServer!!)
        }
        super.onStop()
    }

    /**
     * Wires each view model LiveData to the view with viewLifecycleOwner. Observers stop when the
     * view is destroyed, so binding!! inside them finds a view.
     */
    private fun startObserver() {
        sharedPreference = SharedPreference(mContext)
        viewModel.run {
            globalServer.observe(viewLifecycleOwner) {
                // A null server shows placeholder strings but keeps the old globalServer and
                // isServerSelected values.
                if (it != null) {
                    this@HomeFragment.globalServer = it
                    binding!!.serverFlagName.text = this@HomeFragment.globalServer!!.countryLong
                    binding!!.serverFlagDes.text =
                        "Ping ${this@HomeFragment.globalServer!!.ping} ms"
                    // World maps the short country code to a flag drawable resource id.
                    val flagOf = World.getFlagOf(this@HomeFragment.globalServer!!.countryShort)
                    binding!!.serverFlagImage.setImageResource(flagOf)
                    binding!!.connectionIp.text = this@HomeFragment.globalServer!!.ipAddress
                    isServerSelected = true
                } else {
                    binding!!.serverFlagName.text = resources.getString(R.string.country_name)
                    binding!!.serverFlagDes.text = resources.getString(R.string.country_name)
                    binding!!.connectionIp.text = resources.getString(R.string.IP_address)
                }
            }

            // Replaces the carousel data. The adapter exists even when initVP2 was skipped, so
            // this also runs for paid users.
            apps.observe(viewLifecycleOwner) {
                appList = it
                adapter.setData(appList)
            }

            vpnStart.observe(viewLifecycleOwner) {
                this@HomeFragment.vpnStart = it
            }

            upTime.observe(viewLifecycleOwner) {
                binding!!.vpnConnectionTime.text = it
            }

            upload.observe(viewLifecycleOwner) {
                binding!!.uploadSpeed.text = it
            }

            download.observe(viewLifecycleOwner) {
                binding!!.downloadSpeed.text = it
            }

            readyInternet.observe(viewLifecycleOwner) {
                if (it) {
                    // A non-null intent means the user still has to grant VPN permission
                    val intent: Intent? = VpnService.prepare(context)
                    // Set first, so a start that fails at once can bring back the idle screen.
                    status("Connecting")
                    if (intent != null) {
                        vpnResult.launch(intent)
                    } else startVpn()
                } else {
                    mContext.toast("No Internet Connection")
                }
            }
        }
    }

    /**
     * Runs each time status("Connected") is applied, so every CONNECTED broadcast shows an
     * interstitial and sets the global connected flag. If an IpFragment is present, it is asked to
     * look up the VPN IP from the server's address. Then the connect and server blocks are hidden
     * and the post-connection block with the ping is shown.
     */
    private fun onConnectionDone() {
        IntertitialHelper.getInstance(requireActivity()).showInterstitial()
        AppSettings.setConnected(true)

        val isIPFragmentActive = parentFragmentManager.fragments.filterIsInstance<IpFragment>().isNotEmpty()
        if (isIPFragmentActive) {
            ipFragmentViewModel?.getVPNIp(globalServer!!.ipAddress)
        }
        binding!!.connectionButtonBlock.visibility = View.GONE
        binding!!.serverSelectionBlock.visibility = View.GONE
        binding!!.pingMs.text = "Ping: ${globalServer!!.ping} ms"

        binding!!.afterConnectionDetailBlock.visibility = View.VISIBLE
    }

    /**
     * Reverses onConnectionDone and runs from status("Connect"). It tells a present IpFragment to
     * disable the VPN IP, clears the connected flag and restores the idle controls.
     */
    private fun onDisconnectDone() {
        val isIPFragmentActive = parentFragmentManager.fragments.filterIsInstance<IpFragment>().isNotEmpty()
        if (isIPFragmentActive) {
            ipFragmentViewModel?.enableVPNIP(false)
        }
        AppSettings.setConnected(false)
        binding!!.btnVtnState.visibility = View.VISIBLE
        binding!!.connectButtonText.visibility = View.VISIBLE
        binding!!.animationView.visibility = View.GONE
        binding!!.connectionButtonBlock.visibility = View.VISIBLE
        binding!!.serverSelectionBlock.visibility = View.VISIBLE
        binding!!.afterConnectionDetailBlock.visibility = View.GONE
    }

    /**
     * Sets up the app carousel so that neighbouring pages show at the sides of the current one.
     */
    fun initVP2() {
        binding!!.moreApp.visibility = View.VISIBLE
        // Keeps one page on each side laid out, so the neighbours exist to be moved into view by
        // the transformer.
        binding!!.vp2App.offscreenPageLimit = 1

        val nextItemVisibleWidth = resources.getDimension(R.dimen.viewpager_next_item_visible)
        val currentHorizontalMargin = resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin)

        // Each page shifts by the visible width plus the margin per unit of position. Example with
        // 40px and 16px: a page at position 1 moves 56px left and is drawn at vertical scale 0.75.
        // At position 0.5 it moves 28px and scales to 0.875. The centred page at 0 is unchanged.
        val pageTranslationX = nextItemVisibleWidth + currentHorizontalMargin

        val pageTransformer = ViewPager2.PageTransformer { page, position ->
            page.translationX = -pageTranslationX * position
            page.scaleY = 1 - (0.25f * abs(position))
        }
        binding!!.vp2App.setPageTransformer(pageTransformer)

        // Adds the same current-item margin dimension that is part of the page offset above.
        val itemDecoration =
            HorizontalMarginItemDecoration(
                requireContext(),
                R.dimen.viewpager_current_item_horizontal_margin
            )
        binding!!.vp2App.addItemDecoration(itemDecoration)

        binding!!.vp2App.adapter = adapter
    }

    /**
     * Last app list received from the view model, kept only to pass to the adapter.
     */
    private var appList = ArrayList<AppData>()

    /**
     * Created with the fragment, so it exists before startObserver runs. initVP2 attaches it to
     * the ViewPager2.
     */
    val adapter = AppPagerAdapter()

}
