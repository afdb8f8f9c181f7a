/*
 * Two outcomes a rewarded-ad caller can be told: canceled or onRewarded.
 */
package com.fenroria.vpn.fastsecure.ads

interface RewardedCallback {
    fun canceled()

    fun onRewarded()
}
