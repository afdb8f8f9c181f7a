/*
 * Sells one subscription through Google Play Billing. Subscribe connects the client if needed,
 * queries the product, takes its first offer and launches the purchase flow. onPurchasesUpdated
 * then marks the user paid and acknowledges the purchase. Setup, query and purchase errors only
 * change the status text.
 */
package com.fenroria.vpn.fastsecure.view.activites

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.fenroria.vpn.fastsecure.AppSettings
import com.fenroria.vpn.fastsecure.R

/**
 * The subscription offer. Subscribe connects to Google Play Billing, looks up the subscription
 * and launches its purchase flow; only a purchase that billing reports as purchased makes the
 * user paid.
 */
class SubscriptionActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Created in onCreate and ended in onDestroy; the same client serves every Subscribe tap.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        status = findViewById(R.id.subscription_status)
        // The activity is its own purchase listener, so results of launchBillingFlow come back to
        // onPurchasesUpdated. The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        findViewById<Button>(R.id.subscribe_button).setOnClickListener { subscribe() }
    }

    override fun onDestroy() {
        billingClient.endConnection()
        super.onDestroy()
    }

    private fun subscribe() {
        // A ready client skips reconnecting; otherwise the purchase starts only after setup
        // reports OK.
        if (billingClient.isReady) {
            launchPurchase()
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingResponseCode.OK) launchPurchase() else showUnavailable()
            }

            override fun onBillingServiceDisconnected() {
                showUnavailable()
            }
        })
    }

    private fun launchPurchase() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // The failure paths and the flow launch reach the UI through runOnUiThread, which runs at
        // once on the main thread and posts otherwise.
        billingClient.queryProductDetailsAsync(params) { result, details ->
            val productDetails = details.firstOrNull()
            val offer = productDetails?.subscriptionOfferDetails?.firstOrNull()
            // An error code, an empty product list or a product without subscription offers all
            // end here. Otherwise the first offer's token is the one bought.
            if (result.responseCode != BillingResponseCode.OK || offer == null) {
                showUnavailable()
                return@queryProductDetailsAsync
            }
            val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offer.offerToken)
                        .build()
                )
            ).build()
            runOnUiThread { billingClient.launchBillingFlow(this, flow) }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Backing out of the purchase sheet leaves the status text untouched.
        if (result.responseCode == BillingResponseCode.USER_CANCELED) return
        if (result.responseCode != BillingResponseCode.OK) {
            showUnavailable()
            return
        }
        // Only PURCHASED entries count, so a pending purchase neither pays the user nor is
        // acknowledged. Each purchased entry sets isUserPaid, is acknowledged if it was not yet,
        // and shows the done text. The acknowledge result is ignored.
        purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            AppSettings.isUserPaid = true
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) {}
            }
            runOnUiThread { status.setText(R.string.subscription_done) }
        }
    }

    /**
     * Callable from any thread, since the text is set on the main thread.
     */
    private fun showUnavailable() {
        runOnUiThread { status.setText(R.string.subscription_unavailable) }
    }

    companion object {
        const val PRODUCT_ID = "fastsecure_premium_monthly"
    }
}
