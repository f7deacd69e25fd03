// Stand-in for Google Mobile Ads' AdListener: callbacks with empty bodies.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
