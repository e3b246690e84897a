/*
 * Builds one ad per run() call, on whatever thread calls it: it checks that the app is in the
 * foreground, parses an AdConfig from the context and settings, and branches on its type. The
 * standard type builds a BitmapAdView directly on the calling thread, while the splash, AdMob
 * banner and interstitial types post their construction to the main looper. Results and failures
 * go to the public hooks, which a subclass can override. The fields v and ad are written by run()
 * and read later by the posted runnables.
 */
package com.dalvavel.ads.loader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.ads.banner.AdConfig;
import com.ads.banner.AdSettings;
import com.ads.banner.BitmapAdView;
import com.ads.banner.ShowMode;
import com.dalvavel.ads.splash.AdError;
import com.dalvavel.ads.splash.BrowserSplashAd;
import com.dalvavel.ads.splash.PreloadedAd;
import com.dalvavel.ads.splash.PreloadedAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Iterator;
import java.util.List;

public class AdLoader implements Runnable{

	private Context context;
	private ShowMode showMode;
	private AdSettings settings;
	

	public AdLoader(Context c,AdSettings s, ShowMode m){
		this.context = c;
		this.settings = s;
		this.showMode = m;
		
	}
	
	/**
	 * Returns true only when a running process has the same name as this package and is at
	 * foreground importance; a null process list yields false.
	 */
	private boolean isAppForeground() {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    final List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
	    if (l != null) {
	        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
	        final String packageName = context.getPackageName();
	        while (i.hasNext()) {
	            ActivityManager.RunningAppProcessInfo info = i.next();
	            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	public void onParseError(){
        Log.e( "Bannerly - Create Thread","Parse Error! Scheduling re-download after 30 seconds." );
	}
	
	public void onAdViewCreated(View v){
		if(settings.getDebug())Log.i("Bannerly - Create Thread", "AdView created");
	}
	
	public void onAdParsed(AdConfig cfg){
	}
	
	public void onInterstitialCreated(InterstitialAd v){
		if(settings.getDebug())Log.i("Bannerly - Create Thread", "AdView created");
	}
	
	public void onSplashCreated(PreloadedAd v){
		if(settings.getDebug())Log.i("Bannerly - Create Thread", "Bannerly splash screen created");
	}
	
	public void onAppInBackground(){
		if(settings.getDebug())Log.i("Bannerly - Create Thread", "App in background. Scheduling re-download after 30 seconds.");
	}

	/**
	 * The posted runnables read these fields when they execute on the main thread, not when they
	 * are posted, so they see whatever run() last stored.
	 */
	private View v;
	private AdConfig ad;
	
	@Override
	public void run(){
		if(isAppForeground()){
			ad = new AdConfig(context, settings);
			if(ad.parsed){
				onAdParsed(ad);
				
				
				
				if(ad.getType() == AdConfig.TYPE_STANDARD ){
					if(settings.getDebug())Log.i("Bannerly - Create Thread", "Ad type: BannerlyAd");
					
					// The BitmapAdView constructor downloads its bitmaps synchronously, so this
					// call blocks the current thread. getLandingHtml() is passed as the
					// splashScreen flag, and a value of 1 also downloads the preloading image. In
					// landscape the view calls runOnUiThread, so the context must be an Activity.
					v = new BitmapAdView(
						context
			 		   ,ad.getPortraitBanner()
					   ,ad.getLandscapeBanner()
					   ,ad.getPrelandingLandscape()
					   ,ad.getPrelandingPortrait()
					   ,ad.getLandingHtml()
					   ,ad.isDebug()
					);
					
					onAdViewCreated(v);
				}
				
				else if (ad.getType() ==AdConfig.TYPE_NATIVE){
					if(settings.getDebug())Log.i("Bannerly - Create Thread", "Ad type: Bannerly Splash Screen Ad");
					
					// Splash ads are built and loaded on the main thread; the listener forwards
					// only a successful preload to onSplashCreated.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable(){
						
						@Override
						public void run() {
							PreloadedAdListener listener = new PreloadedAdListener(){
								@Override
								public void onPreloaded(PreloadedAd ad) {
									onSplashCreated(ad);
								}
	
								@Override
								public void onPreloadFailed(PreloadedAd ad,AdError error) {
								}
	
							};
							
							// Picks the browser splash when the mode is explicitly
							// SHOW_INSIDE_APP_BROWSER, or when the mode is SHOW_DEFAULT and the
							// config's landing value is 3, the same number as
							// SHOW_INSIDE_APP_BROWSER. For example, SHOW_INSIDE_APP with a landing
							// value of 3 still takes the PreloadedAd branch.
							if(
							  (!showMode.equals(ShowMode.SHOW_DEFAULT) &&
							  showMode.equals(ShowMode.SHOW_INSIDE_APP_BROWSER))
							||
							  (showMode.equals(ShowMode.SHOW_DEFAULT) && ad.getLandingHtml() == 3))
							{
								BrowserSplashAd splash = new BrowserSplashAd(
										AdLoader.this.context,
										ad,
										listener,
										settings.getDebug());
								splash.load();
							}
							else {
								PreloadedAd splash = new PreloadedAd(
										AdLoader.this.context,
										ad,
										listener,
										settings.getDebug());
								splash.load();
							}
							
							
						}
					});
				}
				
				else if (ad.getType() ==AdConfig.TYPE_INTERSTITIAL){
					if(settings.getDebug())Log.i("Bannerly - Create Thread", "Ad type: AdMob");
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
							// Casts the context to Activity, so this type requires an Activity
							// context; the banner size comes from the settings and the unit id
							// from the parsed config.
							AdLoader.this.v = new AdView((Activity) AdLoader.this.context);
							((AdView)v).setAdSize(settings.getAdSize().toAdSize());
							((AdView)v).setAdUnitId(ad.getPublisherId());
							onAdViewCreated(v);
						}
					});
					
						
				}
				
				else if (ad.getType() ==AdConfig.TYPE_REWARD){
					if(settings.getDebug())Log.i("Bannerly - Create Thread", "Ad type: AdMob Interstitial");
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
							
							InterstitialAd interstitial = new InterstitialAd(AdLoader.this.context);
							interstitial.setAdUnitId(ad.getPublisherId());
							AdRequest adRequest = new AdRequest.Builder()
								.build();
							
							if(settings.getTestMode()){
								
							}
							
							// The load request is started before onInterstitialCreated runs, so
							// that hook receives an ad that may still be loading.
							interstitial.loadAd(adRequest);
							onInterstitialCreated(interstitial);
						}
					});
				}
			}else{
				onParseError();
			}
		}else{
			onAppInBackground();
		}
	} 
}
