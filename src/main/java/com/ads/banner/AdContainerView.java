/*
 * Shows ads in a RelativeLayout that fetches ad settings and creatives with an AdLoader on its own
 * thread and keeps each result in a pending field until showAd promotes it through swapPendingAds.
 * Each ad then runs a timed cycle: hideAndStartDelay starts the delay timer, which sends a hit and
 * shows the ad. The show timer then hides it, the interval timer either repeats the cycle with the
 * same ad or calls showAd for the next one, and a standby timer covers the case where no new ad
 * has arrived. Timings come from the setters when they are not -1, otherwise from the current
 * AdConfig. Every posted callback checks the destroyed flag that release sets, and the callbacks
 * cast the context to Activity, so the view must be built with an Activity.
 */
package com.ads.banner;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.dalvavel.ads.loader.AdLoader;
import com.dalvavel.ads.splash.AdError;
import com.dalvavel.ads.splash.BrowserSplashAd;
import com.dalvavel.ads.splash.PreloadedAd;
import com.dalvavel.ads.splash.PreloadedAdListener;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdContainerView extends RelativeLayout
{

	// Timer
	private Timer errorTimer, retryTimer;

	// Config
	private AdSettings adOptions;

	/**
	 * currentConfig belongs to the ad being shown. pendingConfig is set by onAdParsed and moved
	 * into currentConfig only by swapPendingAds.
	 */
	private AdConfig currentConfig, pendingConfig;
	private String clickQuery;
	/**
	 * Only "defaultAnimation", "alpha" and "translate" are checked; any other value falls back to
	 * the alpha fade.
	 */
	private String animationType = "defaultAnimation";
	/**
	 * Only the value "DRAWER" changes behaviour: in showAd it routes a banner to showContent
	 * instead of the timed cycle.
	 */
	private String adType = "BANNER";
	/**
	 * Counts navigations still loading in the dialog web view; the preload image is removed when
	 * it drops to zero.
	 */
	private int pageLoadCount = 0;
	/**
	 * Unless SHOW_DEFAULT, its value replaces the config's landingHtml mode on click, and it is
	 * also passed to every AdLoader.
	 */
	private ShowMode forceLandingHtml = ShowMode.SHOW_DEFAULT;
	/**
	 * For these three fields, -1 means no override, so the getters fall back to the current
	 * config, or to 0 when there is none. Values are seconds.
	 */
	private int delayTime = -1;
	private int showTime = -1;
	private int intervalTime = -1;
	/**
	 * adReady marks that a loaded ad is waiting in a pending field; showRequested makes the loader
	 * callbacks call showAd as soon as an ad arrives.
	 */
	private boolean adReady = false, showRequested = false;
	/**
	 * Number of interval periods finished since the last swap; showAd resets it to 0, and it is
	 * compared with the config's repeat count.
	 */
	private int adShowCounter;
	/**
	 * Set once by release and never cleared in this class; posted runnables and most loader
	 * callbacks check it and do nothing afterwards.
	 */
	private boolean destroyed = false;

	// Layouts, ad views, dialog
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * bannerView is the view attached to this layout; pendingBannerView is loaded but waits for
	 * swapPendingAds.
	 */
	private View bannerView, pendingBannerView;
	private Dialog dialog;

	// Interstitial and splash ads
	private InterstitialAd interstitialAd, pendingInterstitialAd;
	/**
	 * splashAd is the splash being shown; pendingSplashAd waits for the next swap, like the
	 * interstitial pair above.
	 */
	private PreloadedAd splashAd, pendingSplashAd;

	// Webview
	private WebView dialogWebView;
	/**
	 * Holds the landing page that showContent displays inside this layout for landingHtml mode 2.
	 */
	private WebView webAdView;

	public AdContainerView(Context context, String channel, BannerSize size)
	{
		// Debug, auto reload, logging and test mode all default to false.
		this(context, channel, size, false, false, false, false);
	}

	public AdContainerView(Context context, String channel, BannerSize size, boolean debug, boolean autoReload, boolean logging, boolean testMode)
	{
		super(context);
		adOptions = new AdSettings(channel, size, debug, autoReload, logging, testMode);
		// Loading starts during construction, so loader callbacks can arrive before the caller has
		// run any setter.
		startLoading();
	}

	/*
	 * Releases the WebView resources and detaches it from its parent
	 */
	private void destroyWebView(WebView webView)
	{
		try
		{
			if (webView != null)
			{
				// Loading is stopped and the page blanked before the view is detached and
				// destroyed, so destroy runs on a view that is out of the hierarchy.
				webView.stopLoading();
				webView.clearView();
				webView.clearCache(true);
				webView.clearHistory();
				webView.loadUrl("about:blank");
				webView.freeMemory();
				if (webView.getParent() != null && webView.getParent() instanceof ViewGroup)
				{
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.destroy();
			}
		}
		catch (NullPointerException e)
		{
			/* ignore, WebView is destroyed */
		}
	}

	/**
	 * Waits one full cycle (interval plus show plus delay seconds) per step, counting repeat down
	 * to 0 before calling startLoading; repeat -1 stops at the first step. Example: repeat 2 and
	 * times 10+20+5 give three 35 s waits, so startLoading runs after 105 s. The delay is
	 * recomputed from the getters at each step.
	 */
	private void scheduleRetry(final AdConfig config, final int repeat)
	{
		// A Handler built with no arguments binds to the calling thread's looper, so this must be
		// called from the UI thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed && repeat != -1)
				{
					if (repeat > 0)
					{
						scheduleRetry(config, repeat - 1);
					}
					else
					{
						startLoading();
					}
				}
			}
		}, (getIntervalTime() + getShowTime() + getDelayTime()) * 1000);
	}

	/**
	 * Returns true only when some running process has this package's name and foreground
	 * importance; a null process list gives false.
	 */
	private boolean isAppInForeground(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> tasks = manager.getRunningAppProcesses();
		if (tasks != null)
		{
			final String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo task : tasks)
			{
				if (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && task.processName.equals(packageName))
				{
					return true;
				}
			}
		}

		return false;
	}

	private void startLoading()
	{
		// Resets the banner's layout to wrap content, centred in this layout, before every new
		// load.
		layoutParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// Set first so that whichever ad the loader delivers is shown at once through showAd.
		showRequested = true;
		fetchAd();
	}

	/**
	 * Runs an anonymous AdLoader on a new thread. Its callbacks arrive off the UI thread, so they
	 * only store results in pending fields and post any UI work through runOnUiThread.
	 */
	private void fetchAd()
	{
		if (adOptions.getDebug())
			Log.i("Brightad", "Start create brightad ad and adView");
		AdLoader loader = new AdLoader(getContext(), adOptions, forceLandingHtml)
		{
			@Override
			public void onParseError()
			{
				super.onParseError();
				// Retry request ad after 30s
				retryTimer = new Timer();
				retryTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						((Activity) AdContainerView.this.getContext()).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (!destroyed)
									fetchAd();
							}
						});
					}
				}, 30000);
			}

			@Override
			public void onAdViewCreated(View view)
			{
				super.onAdViewCreated(view);
				if (!destroyed)
				{
					// A newly delivered banner replaces any banner already pending; the one it
					// replaces is not destroyed here.
					pendingBannerView = view;
					adReady = true;
					if (adOptions.getDebug())
						Log.i("Brightad", "isRequestShowAd: " + showRequested);

					if (showRequested)
					{
						((Activity) AdContainerView.this.getContext()).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showAd();
							}
						});
					}
				}
			}

			@Override
			public void onSplashCreated(PreloadedAd ad)
			{
				super.onSplashCreated(ad);
				if (!destroyed)
				{
					// The pending banner is cleared because showAd checks pendingBannerView before
					// pendingSplashAd.
					pendingBannerView = null;
					pendingSplashAd = ad;
					adReady = true;

					if (adOptions.getDebug())
						Log.i("Brightad", "isRequestShowAd: " + showRequested);

					if (showRequested)
					{
						((Activity) AdContainerView.this.getContext()).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showAd();
							}
						});
					}
				}
			}

			@Override
			public void onAdParsed(AdConfig config)
			{
				super.onAdParsed(config);
				// No destroyed check here; release clears pendingConfig only if it runs after this
				// callback.
				pendingConfig = config;
			}

			@Override
			public void onInterstitialCreated(InterstitialAd ad)
			{
				super.onInterstitialCreated(ad);
				if (!destroyed)
				{
					pendingInterstitialAd = ad;
					adReady = true;

					if (adOptions.getDebug())
						Log.i("Brightad", "isRequestShowAd: " + showRequested);

					if (showRequested)
					{
						((Activity) AdContainerView.this.getContext()).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showAd();
							}
						});
					}
				}
			}

			@Override
			public void onAppInBackground()
			{
				super.onAppInBackground();
				// The loader reported the app in the background, so the fetch is retried 30 s
				// later on the UI thread.
				retryTimer = new Timer();
				retryTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						((Activity) AdContainerView.this.getContext()).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (!destroyed)
									fetchAd();
							}
						});
					}
				}, 30000);
			}
		};

		// The loader does its work on this thread, and its callbacks above run there as well.
		new Thread(loader).start();
	}

	/**
	 * After the delay, sends a hit, shows the current ad in the way its kind needs, then starts
	 * the show timer and, when the ad was really shown, the preload timer. With no config the
	 * delay is 0.
	 */
	private void startDelayTimer()
	{
		if (adOptions.getDebug())
			Log.i("Brightad", "Start delay timer");
		// This local shadows the delayTime field; it is the seconds value passed to postDelayed
		// below.
		int delayTime = 0;
		if (currentConfig != null && getDelayTime() > 0)
			delayTime = getDelayTime();

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed)
				{
					if (adOptions.getDebug())
						Log.i("Brightad", "Run after delay");
					sendHitTrack();

					// A show time of 0 shows nothing; the show timer below still runs but returns
					// at once.
					if (currentConfig != null && getShowTime() != 0)
					{
						// A close value of 0 also skips showing, and it stops both the preload
						// timer and the rest of the show cycle.
						if (bannerView != null && currentConfig.getClose() != 0)
						{
							// An AdView banner under an interstitial config with a portrait
							// prelanding is made visible with a 1 ms fade-in and then asked to
							// load a Google Mobile Ads request.
							if (currentConfig.getType() == AdConfig.TYPE_INTERSTITIAL && bannerView instanceof AdView && currentConfig.getPrelandingPortrait() != null)
							{
								if (currentConfig != null && currentConfig.isDebug())
								{
									Log.i("Brightad", "Request admob");
								}

								bannerView.setVisibility(View.VISIBLE);
								// Animation
								AlphaAnimation animation = new AlphaAnimation(0, 1);
								animation.setDuration(1);
								bannerView.startAnimation(animation);

								AdRequest.Builder adRequest = new AdRequest.Builder();
								// In test mode the emulator and two fixed devices are registered
								// as test devices on the request.
								if (adOptions.getTestMode())
								{
									adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
									adRequest.addTestDevice("6EBF40FE67575DF319A749EACE9EB081");
									adRequest.addTestDevice("4478E2F44F4ADF56516DA9273D968091");
								}

								AdRequest request = adRequest.build();
								// The configured BannerSize is applied only when the AdView has no
								// size yet.
								AdSize size = ((AdView) bannerView).getAdSize();
								if (size == null)
									((AdView) bannerView).setAdSize(adOptions.getAdSize().toAdSize());
								else if (currentConfig != null && currentConfig.isDebug())
									Log.i("View", "Admob size " + ((AdView) bannerView).getAdSize());
								((AdView) bannerView).loadAd(request);
							}
							else if (currentConfig.getType() == AdConfig.TYPE_STANDARD)
							{
								if (currentConfig != null && currentConfig.isDebug())
								{
									Log.i("Brightad", "Show brightad ad");
								}
								bannerView.setVisibility(View.VISIBLE);
								playEnterAnimation();
							}
							else
							{
								/*
								 * Ad of another type cannot be shown here,
								 * request another ad
								 */
								((Activity) getContext()).runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										fetchAd();
									}
								});

							}
						}
						else if (splashAd != null && currentConfig.getClose() != 0)
						{
							// A splash is shown only while the app is in the foreground; otherwise
							// it is skipped, but the timers below still run.
							if (isAppInForeground(getContext()))
							{
								if (currentConfig != null && currentConfig.isDebug())
								{
									Log.i("Brightad", "Show Brightad Splash Screen");
								}
								splashAd.show();
							}
							else
							{
								if (currentConfig != null && currentConfig.isDebug())
								{
									Log.i("BrightadSDK", "App in Background. Splash Screen not show.");
								}
							}
						}
						else if (interstitialAd != null && currentConfig.getClose() != 0 && isAppInForeground(getContext()))
						{
							// If the interstitial has not loaded yet, a listener shows it on load.
							// That listener replaces any listener already set.
							if (interstitialAd.isLoaded())
							{
								interstitialAd.show();
							}
							else
							{
								interstitialAd.setAdListener(new AdListener()
								{
									@Override
									public void onAdLoaded()
									{
										interstitialAd.show();
									}
								});
							}
						}
					}

					// The show timer starts whether or not anything was displayed, which keeps the
					// cycle moving.
					startShowTimer();
					if (currentConfig != null && getShowTime() != 0 && currentConfig.getClose() != 0)
					{
						startPreloadTimer();
					}

				}
			}
		}, delayTime * 1000);
	}

	/**
	 * Runs only when repeat is not -1 and adShowCounter has reached repeat, that is, during the
	 * last showing of this ad. It fetches the next ad before the show period ends. Example: show
	 * 40 s gives a fetch after 25 s; show 10 s gives 10-15 = -5, so round(10*0.8) = 8 s.
	 */
	private void startPreloadTimer()
	{
		if (currentConfig != null && currentConfig.getRepeat() != -1 && currentConfig.getRepeat() <= adShowCounter)
		{
			if (adOptions.getDebug())
				Log.i("Brightad", "Start preload next ad timer");
			int preloadTime = 0;
			if (currentConfig != null)
			{
				preloadTime = getShowTime() - 15;
				if (preloadTime <= 0)
				{
					preloadTime = (int) Math.round(getShowTime() * 0.8);
				}
			}

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!destroyed)
					{
						fetchAd();
					}
				}
			}, preloadTime * 1000);
		}
	}

	/**
	 * When show time ends: if a banner or splash is pending and ready, the current ad exits and
	 * the interval timer follows. If only an interstitial is pending, a show is requested and a
	 * new fetch started. If nothing is ready, the standby timer starts. With no config, show 0 or
	 * close 0, the cycle stops here.
	 */
	private void startShowTimer()
	{
		if (adOptions.getDebug())
			Log.i("Brightad", "Start show timer");
		int showTime = 0;
		if (currentConfig != null && getShowTime() > 0)
			showTime = getShowTime();

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed)
				{
					if (adOptions.getDebug())
						Log.i("Brightad", "Run after show");

					if (currentConfig == null || getShowTime() == 0 || currentConfig.getClose() == 0)
						return;

					// try next if another ad is loaded
					if ((pendingBannerView != null || pendingSplashAd != null) && adReady)
					{
						// An interstitial's AdView is hidden at once with a 1 ms fade and goes
						// straight to the interval timer; anything else goes through
						// playExitAnimation, which also ends in the interval timer.
						if (currentConfig.getType() != AdConfig.TYPE_INTERSTITIAL || bannerView == null)
						{
							playExitAnimation();
						}
						else
						{
							bannerView.setVisibility(View.GONE);

							// Animation
							AlphaAnimation animation = new AlphaAnimation(1, 0);
							animation.setDuration(1);
							bannerView.startAnimation(animation);

							startIntervalTimer();
						}
					}
					else if (adReady)
					{
						showRequested = true;
						fetchAd();
					}
					else if (!adReady)
					{
						startErrorTimer();
					}
				}
			}
		}, showTime * 1000);
	}

	private String getCookie()
	{
		// Returns the stored cookie from private preferences, or an empty string when none is
		// saved; it is sent as the Cookie header of hit and click requests.
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
		String cookie = sharedPreferences.getString("cookie", "");
		return cookie;
	}

	/**
	 * After the interval, counts one finished showing. Repeat -1 loops with the same ad forever;
	 * otherwise the ad runs again while repeat >= counter, and then showAd swaps in the next ad.
	 * Example: repeat 2 runs again at counters 1 and 2, and calls showAd at 3, so the ad is shown
	 * three times.
	 */
	private void startIntervalTimer()
	{
		int interval = 0;
		if (currentConfig != null && getIntervalTime() > 0)
			interval = getIntervalTime();

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed)
				{
					adShowCounter++;
					if (adOptions.getDebug())
						Log.i("Brightad", "Run after interval, adShowCounter = " + adShowCounter);

					if (currentConfig != null && currentConfig.getRepeat() == -1)
					{
						hideAndStartDelay();
					}
					else if (currentConfig != null && currentConfig.getRepeat() >= adShowCounter)
					{
						hideAndStartDelay();
					}
					else if (currentConfig != null)
					{
						showAd();
					}
				}
			}
		}, interval * 1000);

	}

	/**
	 * Detaches the current banner, fully tearing it down when it is an AdView, then promotes every
	 * pending field and clears it. Current splash, interstitial and config are overwritten even
	 * when the pending value is null.
	 */
	private void swapPendingAds()
	{
		if (currentConfig != null && currentConfig.isDebug())
			Log.i("Brightad", "adView class: " + bannerView);
		if (bannerView != null)
		{
			removeView(bannerView);

			if (bannerView instanceof AdView)
			{
				if (currentConfig != null && currentConfig.isDebug())
					Log.i("Brightad", "Destroy admob");
				ViewParent parent = ((AdView) bannerView).getParent();
				if (parent != null && parent instanceof ViewGroup)
				{
					((ViewGroup) parent).removeView(bannerView);
				}

				((AdView) bannerView).pause();
				((AdView) bannerView).destroyDrawingCache();
				((AdView) bannerView).removeAllViews();
				((AdView) bannerView).destroy();
			}

			bannerView = null;
		}

		bannerView = pendingBannerView;
		pendingBannerView = null;
		currentConfig = pendingConfig;
		pendingConfig = null;
		splashAd = pendingSplashAd;
		pendingSplashAd = null;
		interstitialAd = pendingInterstitialAd;
		pendingInterstitialAd = null;
	}

	/*
	 * Always show new ad if available
	 */
	private void showAd()
	{
		// Checks the pending kinds in order: banner, splash, interstitial. If the standby timer is
		// running it is cancelled, and only the exit animation plays; the interval timer that
		// follows calls showAd again with errorTimer null, and that call does the swap.
		if (adOptions.getDebug())
			Log.i("Brightad", "Request show ad");

		if (pendingBannerView != null)
		{
			// Show normal banner ad
			if (adOptions.getDebug())
				Log.i("Brightad", "Request normal ad");
			if (errorTimer != null)
			{
				errorTimer.cancel();
				errorTimer = null;
				playExitAnimation();
			}
			else
			{
				showRequested = false;
				adReady = false;
				adShowCounter = 0;
				swapPendingAds();

				// The config's script page is reloaded for each newly promoted ad.
				initWebView();

				if (adType.equals("DRAWER"))
				{
					showContent();
				}
				else if (bannerView != null)
				{
					// Native ads are not attached to this layout, but they still go through the
					// timed cycle.
					if (currentConfig != null && currentConfig.getType() != AdConfig.TYPE_NATIVE)
						addView(bannerView, layoutParams);
					hideAndStartDelay();
					// Only standard ads get the click handler on this container.
					if (currentConfig != null && currentConfig.getType() == AdConfig.TYPE_STANDARD)
						setClickHandler();
				}
			}
		}
		else if (pendingSplashAd != null)
		{
			// Show as splash
			if (adOptions.getDebug())
				Log.i("Brightad", "Request splash screen ad");
			if (errorTimer != null)
			{
				errorTimer.cancel();
				errorTimer = null;
				playExitAnimation();
			}
			else
			{
				showRequested = false;
				adReady = false;
				adShowCounter = 0;
				swapPendingAds();

				initWebView();

				hideAndStartDelay();
			}
		}
		else if (pendingInterstitialAd != null)
		{
			if (adOptions.getDebug())
				Log.i("Brightad", "Request interstitial ad");
			if (errorTimer != null)
			{
				errorTimer.cancel();
				errorTimer = null;
				playExitAnimation();
			}
			else
			{
				showRequested = false;
				adReady = false;
				adShowCounter = 0;
				swapPendingAds();

				initWebView();

				hideAndStartDelay();
			}
		}
		else
		{
			// Nothing is pending, so the request is remembered and the next loader callback shows
			// the ad.
			showRequested = true;
		}
	}

	/**
	 * A standby of -1 minutes disables this timer. Otherwise the current ad exits after that many
	 * minutes, for example 2 gives 120000 ms. The Timer thread posts back to the UI thread. The
	 * only caller has already checked that currentConfig is not null.
	 */
	private void startErrorTimer()
	{
		if (currentConfig.getStandbyMinutes() != -1)
		{
			if (adOptions.getDebug())
				Log.i("Brightad", "Start count time in case error");

			showRequested = true;
			errorTimer = new Timer();
			errorTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					((Activity) getContext()).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (adOptions.getDebug())
								Log.i("Brightad", "Run after in case error timer end");
							showRequested = true;
							errorTimer = null;
							playExitAnimation();
						}
					});
				}
			}, currentConfig.getStandbyMinutes() * 60 * 1000);
		}
	}

	/**
	 * Used for the "DRAWER" type. Mode 2 loads the landing URL into webAdView inside this layout;
	 * any other mode attaches the banner with the click handler. Both wait one cycle and then
	 * start scheduleRetry, so with repeat 1 and a 35 s cycle a reload comes after 105 s; with
	 * repeat -1 no reload comes.
	 */
	private void showContent()
	{
		// Send hit
		sendHitTrack();

		// Show the landing page in a web view
		if (currentConfig.getLandingHtml() == 2)
		{
			try
			{
				if (webAdView == null)
					webAdView = new WebView(getContext());

				webAdView.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, final String url)
					{
						if (adOptions.getDebug())
							Log.i("Page start", "on page start");

						// Links containing "target=_blank" open in an outside app and all others
						// load in this view; returning true stops the WebView from also loading
						// the URL itself.
						if (url.contains("target=_blank"))
						{
							// Open external app
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							view.getContext().startActivity(intent);
						}
						else
						{
							// Keep to internal browser
							view.loadUrl(url);
						}

						return true;
					}
				});

				webAdView.getSettings().setJavaScriptEnabled(true);
				webAdView.loadUrl(currentConfig.getLandingUrl());
				// The web view is added only once; later calls reuse the attached view and just
				// load a new URL.
				if (webAdView.getParent() == null)
					AdContainerView.this.addView(webAdView);
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!destroyed)
						{
							scheduleRetry(currentConfig, currentConfig.getRepeat());
						}
					}
				}, (getIntervalTime() + getShowTime() + getDelayTime()) * 1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Show the banner with a click handler
		else
		{
			addView(bannerView, layoutParams);
			setClickHandler();
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!destroyed)
					{
						scheduleRetry(currentConfig, currentConfig.getRepeat());
					}
				}
			}, (getIntervalTime() + getShowTime() + getDelayTime()) * 1000);
		}
	}

	/**
	 * Puts one click listener on the whole container. A click sends a click hit, then opens the
	 * landing page by mode: 3 builds a BrowserSplashAd and shows it once loaded, ignoring errors;
	 * 1 opens a dialog with a preload image, a web view and a close button; any other value opens
	 * the browser.
	 */
	private void setClickHandler()
	{
		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendClickTrack();
				if (adOptions.getDebug())
					Log.i("Brightad - redirect", currentConfig.getLandingUrl());
				int landingHtml = currentConfig.getLandingHtml();

				if (!forceLandingHtml.equals(ShowMode.SHOW_DEFAULT))
				{
					landingHtml = forceLandingHtml.getValue();
				}

				if (landingHtml == 3)
				{
					PreloadedAdListener listener = new PreloadedAdListener()
					{

						@Override
						public void onLoaded(PreloadedAd ad)
						{
							ad.show();
						}

						@Override
						public void onError(PreloadedAd ad, AdError error)
						{
						}
					};

					BrowserSplashAd browserSplashAd = new BrowserSplashAd(getContext(), currentConfig, listener, adOptions.getDebug());
					browserSplashAd.load();
				}
				else if (landingHtml == 1)
				{
					try
					{
						// The dialog is created once and reused; its content is rebuilt on every
						// click.
						if (dialog == null)
						{
							dialog = new Dialog(getContext());
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						}

						FrameLayout mainLayout = new FrameLayout(getContext());

						RelativeLayout container = new RelativeLayout(getContext());

						RelativeLayout.LayoutParams containerPrams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						containerPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						containerPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						lp.gravity = Gravity.CENTER;

						ImageView preloadImage = new ImageView(getContext());
						preloadImage.setId(102);
						// Mode 1 needs bannerView to be a BitmapAdView; otherwise the cast throws,
						// the catch below prints it, and no dialog appears.
						preloadImage.setImageBitmap(((BitmapAdView) bannerView).getPreloadingBitmap());
						preloadImage.setLayoutParams(lp);

						Button closeButton = new Button(getContext());
						closeButton.setBackgroundColor(Color.parseColor("#70000000"));
						closeButton.setTextColor(Color.parseColor("#ffffff"));
						closeButton.setHeight(50);
						closeButton.setWidth(50);
						closeButton.setText("X");
						closeButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.cancel();
							}
						});

						// The web view from the previous click is torn down before a new one is
						// made.
						if (dialogWebView != null)
						{
							destroyWebView(dialogWebView);
						}
						dialogWebView = new WebView(getContext());
						dialogWebView.setId(101);
						dialogWebView.getSettings().setJavaScriptEnabled(true);
						dialogWebView.setWebViewClient(new WebViewClient()
						{
							@Override
							public void onPageFinished(WebView view, String url)
							{
								// pageLoadCount goes up when a navigation is overridden, is raised
								// to at least 1 when a page starts, and goes down when it
								// finishes. For the first load: start sets 1, finish sets 0, and
								// the preload image is removed.
								pageLoadCount--;
								if (pageLoadCount == 0)
								{
									container.removeView(preloadImage);
								}
								super.onPageFinished(view, url);
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon)
							{
								// Prevent pageLoadCount equal 0 if onPageStart
								// is called after onPageFinish called
								pageLoadCount = Math.max(pageLoadCount, 1);
								super.onPageStarted(view, url, favicon);
							}

							@Override
							public boolean shouldOverrideUrlLoading(final WebView view, final String url)
							{
								pageLoadCount++;
								if (url.contains("target=_blank"))
								{
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									view.getContext().startActivity(intent);
								}
								else
								{
									view.loadUrl(url);
								}

								return true;
							}
						});
						dialogWebView.loadUrl(currentConfig.getLandingUrl());
						// Child order sets the stacking: image at the bottom, web view above it,
						// close button on top at the top right.
						container.addView(preloadImage, 0);
						if (dialogWebView.getParent() != null && dialogWebView.getParent() instanceof ViewGroup)
						{
							((ViewGroup) dialogWebView.getParent()).removeView(dialogWebView);
						}
						container.addView(dialogWebView, 1);
						container.addView(closeButton, 2, containerPrams);

						mainLayout.addView(container, params);
						dialog.setContentView(mainLayout);
						dialog.show();

						preloadImage.setVisibility(View.VISIBLE);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				else
				{
					redirectToBrowser(currentConfig.getLandingUrl());
				}
			}
		});
	}

	private void redirectToBrowser(String url)
	{
		// No new-task flag is set, so this relies on the context being an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		getContext().startActivity(intent);
	}

	/**
	 * A splash is shown only when there is no banner and the app is in the foreground. A banner
	 * fades in over 3 s, or with "translate" slides up from twice its height; for example, height
	 * 50 starts it 100 px lower, and a banner not yet laid out does not move.
	 */
	private void playEnterAnimation()
	{
		if (bannerView == null && splashAd != null)
		{
			if (isAppInForeground(getContext()))
			{
				splashAd.show();
			}
		}
		else if (bannerView != null)
		{
			if (animationType.equals("defaultAnimation") || animationType.equals("alpha"))
			{
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				bannerView.startAnimation(animation);
			}
			else if (animationType.equals("translate"))
			{
				TranslateAnimation animation = new TranslateAnimation(0, 0, bannerView.getHeight() * 2, 0);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				bannerView.startAnimation(animation);
			}
			else
			{
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				bannerView.startAnimation(animation);
			}
		}
	}

	/**
	 * Each branch ends in startIntervalTimer so the cycle goes on: a splash is dismissed and an
	 * interstitial dropped, each followed by the timer after 0.5 s; a banner fades or slides out
	 * over 3 s and is then removed. When none of these applies, nothing further is scheduled.
	 */
	private void playExitAnimation()
	{
		if (bannerView == null && splashAd != null)
		{
			splashAd.dismiss();
			splashAd = null;
			/*
			 * Start interval period after 0.5s
			 */
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startIntervalTimer();
				}
			}, 500L);
		}
		else if (bannerView == null && interstitialAd != null)
		{
			interstitialAd = null;
			/*
			 * Start interval period after 0.5s
			 */
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startIntervalTimer();
				}
			}, 500L);
		}
		else if (bannerView != null)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					if (currentConfig != null && currentConfig.isDebug())
						Log.i("Brightad", "Animation finished, hiding ad banner.");

					// Run in main thread and start interval timer after
					// animation end
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (bannerView != null)
							{
								bannerView.setVisibility(View.GONE);
								removeView(bannerView);
								bannerView = null;
							}
							startIntervalTimer();
						}
					});

				};
			};

			if (animationType.equals("defaultAnimation") || animationType.equals("alpha"))
			{
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setAnimationListener(listener);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				bannerView.startAnimation(animation);
			}
			else if (animationType.equals("translate"))
			{
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, bannerView.getHeight() * 2);
				animation.setAnimationListener(listener);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				bannerView.startAnimation(animation);
			}
			else
			{
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setAnimationListener(listener);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				bannerView.startAnimation(animation);
			}
		}
	}

	/**
	 * Hide ad banner and start delay period before next showTime cycle
	 */
	private void hideAndStartDelay()
	{
		if (bannerView != null)
		{
			bannerView.setVisibility(View.GONE);
		}
		startDelayTimer();
	}

	/**
	 * Offscreen web view that runs the config's script page; it is never added to this layout.
	 */
	private WebView htmlArea;

	/**
	 * Creates the view once. On API 17 and later it registers the bridge as "HTMLOUT", then loads
	 * getJs as HTML with a null base URL. When the page finishes, HtmlPageClient passes the body
	 * HTML to that bridge.
	 */
	private void initWebView()
	{
		if (htmlArea == null)
		{
			htmlArea = new WebView(getContext());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			htmlArea.addJavascriptInterface(new HtmlOutBridge(), "HTMLOUT");
		}
		htmlArea.getSettings().setJavaScriptEnabled(true);
		htmlArea.setWebViewClient(new HtmlPageClient());
		if (currentConfig != null && !destroyed)
		{
			htmlArea.loadDataWithBaseURL(null, currentConfig.getJs(), "text/html", "utf-8", null);
		}
	}

	private void sendClickTrack()
	{
		// Runs the GET on its own thread, to the click URL plus "&" and clickQuery when that is
		// set, for example clickUrl "x?a=1" with clickQuery "b=2" gives "x?a=1&b=2". Any failure
		// is only printed.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					if (currentConfig != null && currentConfig.isDebug())
						Log.i("BrightadClick", "Sending click url: " + currentConfig.getClickUrl() + (clickQuery != null ? "&" + clickQuery : ""));

					HttpClient httpclient = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					get.addHeader("Cookie", getCookie());

					get.setURI(new URI(currentConfig.getClickUrl() + (clickQuery != null ? "&" + clickQuery : "")));
					httpclient.execute(get);
					httpclient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void sendHitTrack()
	{
		// Sends the hit request only while the app is in the foreground. It reads currentConfig
		// from this background thread, and any exception, including a null config, is only
		// printed.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Check app in foreground
					if (isAppInForeground(getContext()))
					{
						// Send hit
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet get = new HttpGet();
						get.addHeader("Cookie", getCookie());

						if (adOptions.getDebug())
							Log.i("Brightad", "Sending cookie");

						get.setURI(new URI(currentConfig.getHitUrl()));
						httpclient.execute(get);
						httpclient.getConnectionManager().shutdown();
						if (adOptions.getDebug())
							Log.i("BrightadClick", "Sending hit: " + currentConfig.getHitUrl());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void refresh()
	{
		// Restarts loading only when NetworkChecker reports a network; otherwise the call does
		// nothing.
		NetworkChecker networkChecker = new NetworkChecker();
		if (networkChecker.isNetworkAvailable(getContext()))
		{
			if (adOptions.getDebug())
				Log.i("Brightad", "manual refresh started");
			startLoading();
		}
	}

	public void release()
	{
		// Cleanup webviews, dialog and ad views on the main thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Posting to the main looper lets release be called from any thread. The destroyed check
		// makes every call after the first one do nothing.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed && this != null)
				{
					destroyed = true;

					// Cancel timers
					if (errorTimer != null)
						errorTimer.cancel();
					if (retryTimer != null)
						retryTimer.cancel();

					// Destroy webviews
					destroyWebView(webAdView);
					destroyWebView(dialogWebView);
					destroyWebView(htmlArea);

					// Dismiss dialog
					if (dialog != null)
					{
						dialog.dismiss();
					}

					// Destroy splash ad
					if (bannerView == null && splashAd != null)
					{
						splashAd.dismiss();
						splashAd = null;
					}

					// Release views held by this
					removeAllViews();
					// Removing this view from its parent triggers onDetachedFromWindow and so
					// another release post, which the destroyed check ignores.
					if (getParent() != null && getParent() instanceof ViewGroup)
					{
						((ViewGroup) getParent()).removeView(AdContainerView.this);
					}

					// Only AdView instances get the full pause, remove and destroy teardown; other
					// banner views are just dropped with the layout.
					if (bannerView != null && bannerView instanceof AdView)
					{
						if (currentConfig != null && currentConfig.isDebug())
							Log.i("Brightad", "Destroy admob");
						ViewParent parent = ((AdView) bannerView).getParent();
						if (parent != null && parent instanceof ViewGroup)
						{
							((ViewGroup) parent).removeView(bannerView);
						}
						((AdView) bannerView).pause();
						((AdView) bannerView).destroyDrawingCache();
						((AdView) bannerView).removeAllViews();
						((AdView) bannerView).destroy();
					}

					// release pending ad view
					if (pendingBannerView != null && pendingBannerView instanceof AdView)
					{
						if (currentConfig != null && currentConfig.isDebug())
							Log.i("Brightad", "Destroy admob");
						ViewParent parent = ((AdView) pendingBannerView).getParent();
						if (parent != null && parent instanceof ViewGroup)
						{
							((ViewGroup) parent).removeView(pendingBannerView);
						}
						((AdView) pendingBannerView).pause();
						((AdView) pendingBannerView).destroyDrawingCache();
						((AdView) pendingBannerView).removeAllViews();
						((AdView) pendingBannerView).destroy();
					}

					// Release reference
					pendingBannerView = null;
					pendingConfig = null;
					bannerView = null;
					currentConfig = null;
				}
			}
		});
	}

	/**
	 * Returns the override unless it is -1, then the config's delay, then 0. Example:
	 * setDelayTime(5) gives 5 whatever the config says; setDelayTime(-1) goes back to the config.
	 */
	public int getDelayTime()
	{
		if (delayTime != -1)
		{
			return delayTime;
		}
		else
		{
			if (currentConfig != null)
			{
				return currentConfig.getDelay();
			}
			else
			{
				return 0;
			}
		}
	}

	public ShowMode getForceLandingHtml()
	{
		return forceLandingHtml;
	}

	/**
	 * Same fallback as getDelayTime: override, then the config's interval, then 0 seconds.
	 */
	public int getIntervalTime()
	{
		if (intervalTime != -1)
		{
			return intervalTime;
		}
		else
		{
			if (currentConfig != null)
			{
				return currentConfig.getInterval();
			}
			else
			{
				return 0;
			}
		}
	}

	/**
	 * Same fallback for show time. A result of 0 means the ad is not displayed and the show cycle
	 * stops.
	 */
	public int getShowTime()
	{
		if (showTime != -1)
		{
			return showTime;
		}
		else
		{
			if (currentConfig != null)
			{
				return currentConfig.getShow();
			}
			else
			{
				return 0;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Detaching from the window releases the view for good, because destroyed is never
		// cleared.
		release();
		super.onDetachedFromWindow();
	}

	/**
	 * Read by showAd when the next ad is promoted.
	 */
	public void setAdType(String adType)
	{
		this.adType = adType;
	}

	/**
	 * Read at the start of each enter and exit animation.
	 */
	public void setAnimationType(String animationType)
	{
		this.animationType = animationType;
	}

	public void setDelayTime(int delayTime)
	{
		this.delayTime = delayTime;
	}

	/**
	 * Read on every click and passed to each new AdLoader.
	 */
	public void setForceLandingHtml(ShowMode forceLandingHtml)
	{
		this.forceLandingHtml = forceLandingHtml;
	}

	public void setIntervalTime(int intervalTime)
	{
		this.intervalTime = intervalTime;
	}

	public void setShowTime(int showTime)
	{
		this.showTime = showTime;
	}

	// Object exposed to the page scripts as HTMLOUT
	private class HtmlOutBridge
	{
	}

	/**
	 * Returns false so the WebView loads navigations itself. When a page finishes, a script hands
	 * the body's inner HTML to HTMLOUT.processHTML.
	 */
	private class HtmlPageClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			adOptions.getDebug();
			// Depends on the HTMLOUT object that initWebView registers only on API 17 and later.
			view.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML)");
			super.onPageFinished(view, url);
		}
	}
}
