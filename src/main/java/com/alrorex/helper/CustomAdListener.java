/*
 * Callbacks AdManager raises when a banner loads and when an interstitial opens, leaves the app or
 * closes.
 */
package com.alrorex.helper;

public interface CustomAdListener {
	public void onBannerAdAdLoaded();
	public void onFullScreenAdAdOpened();
	public void onFullScreenAdLeftApplication();
	public void onFullScreenAdClosed();
}
