// Stand-in for Google Mobile Ads' AdListener (see AdView): told when the placeholder ad is loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
