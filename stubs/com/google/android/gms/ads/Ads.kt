/*
 * Stand-in for Google Mobile Ads (no ad network here): the request, errors and full screen
 * callback that the interstitial ad stand-in uses.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** No ad fails here, so nothing makes these errors. */
open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdImpression() {}

    open fun onAdShowedFullScreenContent() {}
}
