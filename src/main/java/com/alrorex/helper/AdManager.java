/*
 * Singleton that drives Google Mobile Ads banner and interstitial ads. googleBannerAd starts one
 * banner load at a time and, once the ad has loaded, moves the same AdView into whichever
 * container later calls pass. It tracks progress in shared loading, loaded and clicked flags that
 * reset clears. setFullScreenAd creates and requests the interstitial, and isFullScreenAdLoaded,
 * loadFullScreenAd and showFullScreenAd then act on it; loadFullScreenAd needs setFullScreenAd to
 * have run first.
 */
package com.alrorex.helper;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.dam.indonesia.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {
	private static AdManager instance = new AdManager();
	private AdView mAdView;
	private String TAG = "@AdManager";
	/**
	 * The container that holds the banner now. onAdLoaded and onAdLeftApplication show or hide
	 * this one, not the avc argument.
	 */
	private LinearLayout currentAdViewContainer = null;
	private AdRequest adRequest = null; 
	/**
	 * isAdClicked stays true until reset, and while it is set every banner call just hides the
	 * container.
	 */
	private boolean isBannerAdLoading = false, isBannerAdLoaded=false, isAdClicked = false;
	private InterstitialAd mInterstitialAd= null;
	
	public static AdManager getInstance(){
		return instance;
	}
	
	public void reset(){
		currentAdViewContainer = null; 
		mAdView = null; 
		adRequest = null; 
		isBannerAdLoading = false; 
		isBannerAdLoaded = false;
		isAdClicked= false;
	}
	
	public void googleBannerAd(final Context context, final LinearLayout avc, final AdView mav, boolean show, final CustomAdListener cal){
		try{
			if(isAdClicked){
				avc.setVisibility(View.GONE);
				isBannerAdLoaded = false;
			}else{
			// A banner is requested only when show is true and a connection is available;
			// otherwise the container is hidden.
			if(show && Util.getInstance().isConnectingToInternet(context)){
				// A new load starts only when none is in flight. isBannerAdLoading is cleared only
				// on a failed load or an exception in onAdLoaded, so after a success, later calls
				// take the else branch that reuses the loaded view.
				if(!isBannerAdLoading){
					avc.setVisibility(View.GONE);
					isBannerAdLoaded = false;
					isBannerAdLoading = true;
					// The SDK and the shared request are set up once. After reset all three fields
					// are null again, so this block runs on the next load.
					if(currentAdViewContainer==null || mAdView==null || adRequest==null){
						currentAdViewContainer=avc;
						MobileAds.initialize(context, context.getString(R.string.banner_ad_unit_id));
						adRequest = new AdRequest.Builder().build();
					}
					// The passed AdView replaces any earlier one, even when the existing request
					// is reused.
					mAdView=mav;
					mAdView.loadAd(adRequest);
					mAdView.setAdListener(new AdListener() {
			            @Override
			            public void onAdClosed() {
			            }

			            @Override
			            public void onAdFailedToLoad(int errorCode) {
			            	isBannerAdLoaded = false;
			            	isBannerAdLoading = false;
			            }

			            @Override
			            public void onAdLeftApplication() {
			            	isAdClicked=true;
			            	try{
			            		currentAdViewContainer.setVisibility(View.GONE);
			            		isBannerAdLoaded=false;
			            	}catch(Exception e){}
				        }

			            @Override
			            public void onAdOpened() {
			            }

			            @Override
			            public void onAdLoaded() {
			            	try{
			            		currentAdViewContainer.setVisibility(View.VISIBLE);
			            		isBannerAdLoaded = true;
						        if(cal!=null){
						        	cal.onBannerAdAdLoaded();
						        }
			            	}catch(Exception e){
			            		isBannerAdLoading=false;
			            	}
				        }
			          });
				}else{
					// Reuse path: the loaded AdView is detached from its old container, attached
					// to avc, and avc becomes the current container.
					if(isBannerAdLoaded){
						try{
					        avc.removeAllViews();
					        currentAdViewContainer.removeAllViews();
					        avc.addView(mAdView);
					        avc.setVisibility(View.VISIBLE);
					        currentAdViewContainer=avc;
						}catch(Exception ce){}
				        
				    }else{
				    	// The banner is still loading or has failed, so avc stays hidden until
				    	// onAdLoaded shows the current container.
				    	avc.setVisibility(View.GONE);
			            isBannerAdLoaded = false;
				    }
				}
			}else{
				avc.setVisibility(View.GONE);
	            isBannerAdLoaded = false;
			}}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isBannerAdLoaded(){
		return isBannerAdLoaded;
	}
	public void setFullScreenAd(Context context, final CustomAdListener cal){
		if(Util.getInstance().isConnectingToInternet(context)){
		mInterstitialAd = new InterstitialAd(context);
	    mInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));

	    mInterstitialAd.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	        }
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	        }
	        @Override
	        public void onAdOpened() {
	            //Ad Opened
	        	if( cal!=null){
	        		cal.onFullScreenAdAdOpened();
	        	}
	        }
	        @Override
	        public void onAdLeftApplication() {
	            //Ad left application.
	        	if( cal!=null){
	        		cal.onFullScreenAdLeftApplication();
	        	}
	        }
	        @Override
	        public void onAdClosed() {
	            //Ad closed
	        	if( cal!=null){
	        		cal.onFullScreenAdClosed();
	        	}
	        }
	    });
	    requestNewInterstitial(mInterstitialAd);
	}}

	private void requestNewInterstitial(InterstitialAd mInterstitialAd) {
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	    .build();
	    mInterstitialAd.loadAd(adRequest);
	}
	public boolean isFullScreenAdLoaded(){
		// Returns false when no interstitial exists or when isLoaded throws.
		try{
			if(mInterstitialAd!=null){
				return mInterstitialAd.isLoaded();
			}	
		}catch(Exception e){
			
		}
		
		return false;
	}
	public void loadFullScreenAd(){
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}
	
	public boolean showFullScreenAd(){
		try{
			// Shows only an ad that has already loaded. A missing ad, an unloaded ad or any
			// exception returns false so the caller can carry on.
			if (mInterstitialAd.isLoaded() ) {
		        mInterstitialAd.show();
		        return true;
		    }
		}catch(Exception e){
			
		}
		
	    return false;
	} 	
}
