/*
 * Inflates fragment_home and resolves its views by id once, at construction, into properties the
 * home fragment reads directly. These cover the connection status and timer texts, speed readouts,
 * the connect button, two Lottie animations, the server flag details, the ad and subscription
 * slots and the more-apps pager.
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
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.fenroria.vpn.fastsecure.R

/** View binding of fragment_home, written by hand in the form that Android's generator gives. */
class FragmentHomeBinding private constructor(val root: ScrollView) {
    /**
     * Every lookup searches from the ScrollView root down through its descendants, so each id has
     * to sit inside fragment_home.
     */
    val adBlock: FrameLayout = root.findViewById(R.id.ad_block)
    val afterConnectionDetailBlock: LinearLayout = root.findViewById(R.id.after_connection_detail_block)
    val animationConnected: LottieAnimationView = root.findViewById(R.id.animation_connected)
    val animationView: LottieAnimationView = root.findViewById(R.id.animation_view)
    val btnVtnState: ImageView = root.findViewById(R.id.btn_vtn_state)
    val connectButtonText: TextView = root.findViewById(R.id.connect_button_text)
    val connectionButtonBlock: FrameLayout = root.findViewById(R.id.connection_button_block)
    val connectionDetailBlock: LinearLayout = root.findViewById(R.id.connection_detail_block)
    val connectionIp: TextView = root.findViewById(R.id.connection_ip)
    val connectionTextStatus: TextView = root.findViewById(R.id.connection_text_status)
    val downloadSpeed: TextView = root.findViewById(R.id.download_speed)
    val moreApp: LinearLayout = root.findViewById(R.id.more_app)
    val pingMs: TextView = root.findViewById(R.id.ping_ms)
    val serverFlagDes: TextView = root.findViewById(R.id.server_flag_des)
    val serverFlagImage: ImageView = root.findViewById(R.id.server_flag_image)
    val serverFlagName: TextView = root.findViewById(R.id.server_flag_name)
    val serverSelectionBlock: LinearLayout = root.findViewById(R.id.server_selection_block)
    val subscriptionButton: Button = root.findViewById(R.id.subscription_button)
    val uploadSpeed: TextView = root.findViewById(R.id.upload_speed)
    val vp2App: ViewPager2 = root.findViewById(R.id.vp2_app)
    val vpnConnectionTime: TextView = root.findViewById(R.id.vpn_connection_time)

    companion object {
        // With attachToParent true, LayoutInflater returns parent instead of the layout's root, so
        // the ScrollView cast would then apply to parent. Pass false, and give a parent only for
        // its layout params, as fragments do in onCreateView.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent) as ScrollView)
    }
}
