// Stand-in for the Mobile Ads SDK's FullScreenContentCallback (not served): events of a shown
// full-screen ad. No ad fills here, so none of them is ever called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
