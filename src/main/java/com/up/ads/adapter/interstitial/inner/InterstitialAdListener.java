/*
 * Lists the events the ad screen reports for one placement; BaseProxy's implementation forwards
 * each to the engine as onInterstitialShown, Clicked or Closed.
 */
package com.up.ads.adapter.interstitial.inner;

public interface InterstitialAdListener {

    void onAdShown();

    void onAdClicked();

    void onAdClosed();
}
