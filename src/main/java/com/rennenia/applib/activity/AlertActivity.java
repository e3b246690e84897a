/*
 * Shows one of several full-screen alerts chosen by the byte extra "TYPE": a rate prompt, a
 * remove-ads offer, a prompt to update Google Play services, two share pickers, an offline notice,
 * a thanks screen and a list of recommended free apps. onCreate inflates the shared frame, and
 * showByType fills its content area with a type-specific layout and click handlers, most of which
 * broadcast an action string and finish. Lifecycle callbacks stop the shared sound only while
 * soundActive is true. The free-apps list starts with a progress row; LoadFreeAppsTask picks
 * entries off the main thread and posts them through UpdateListRunnable into FreeAppsAdapter.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.a4u.AppDescriptor;
import com.rennenia.applib.a4u.AppPromo;
import com.rennenia.applib.helper.BillingHelper;
import com.rennenia.applib.e.AnalyticsTracker;
import com.rennenia.applib.e.AppLibUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity expects an extras bundle on its intent: onCreate reads "TYPE" from getExtras()
 * directly, and several show methods read more keys from the same bundle.
 */
public class AlertActivity extends Activity {

	/**
	 * Extra keys read by showRateUs; the icon is a drawable resource id and the link is parsed as
	 * the URI to open.
	 */
	public static String EXTRA_APP_ICON = "rate_us_app_icon";
	public static String EXTRA_APP_LINK = "rate_us_app_link";
	public static String EXTRA_FINISH_AFTER = "finish_after";
	/**
	 * Alert type read once in onCreate; onBackPressed, onKeyDown, onStop and onDestroy branch on
	 * it again, so it must stay the value passed to showByType.
	 */
	private byte alertType;
	/**
	 * Set true in onCreate; handlers clear it before finishing so that onPause, onStop, onDestroy
	 * and focus loss leave the shared sound running instead of stopping it.
	 */
	private boolean soundActive;
	private RelativeLayout contentLayout;
	/**
	 * Read from EXTRA_FINISH_AFTER, default true; decides whether closing the rate or thanks
	 * screen broadcasts a finish request and keeps soundActive true.
	 */
	private boolean finishAfter;
	private AnalyticsTracker tracker;
	private final String TRACKER_CATEGORY = "Apps4You";
	private final String ACTION_CLICK_OTHER = "click_other";
	private final String ACTION_CLICK_APP_OFFLINE = "click_app_offline";
	private final String ACTION_CLICK_APP_ONLINE = "click_app_online";
	private final String ACTION_DISPLAY = "display";
	/**
	 * Store flavour from "free_apps_app_type"; 1 selects the alternate store link for the
	 * other-apps label, and the value is passed to loadAppPromo.
	 */
	private byte appType = 0;
	private SharedPreferences prefs;
	/**
	 * True when the recommendation ids came from the cached "APPSFORYOULIST" preference; when
	 * false, logAppEvent reports method 11 instead of the stored method.
	 */
	private boolean useCachedList;
	/**
	 * Defaults only; showShareOptions overwrites every one of these link fields from the extras
	 * and turns missing values into the "nolink" marker.
	 */
	private String shareAppName = "App by Sample Studio";
	private String googlePlayLink = "https://play.google.com/store/apps/developer?id=Sample+Studio";
	private String samsungLink = "";
	private String appStoreLink = "";
	private String windowsPhoneLink = "";
	private String shareTitle;
	/**
	 * Filled by showShareText as {"", def_msg, mail_title, mail_msg}; the leading empty string is
	 * the subject used when no mail title is given.
	 */
	private String[] shareMessages;
	/**
	 * Bundled fallback apps from the intent extras; LoadFreeAppsTask reads the four arrays at the
	 * same index, so they must be at least as long as appTitles.
	 */
	private String[] appTitles;
	private String[] appDescriptions;
	private String[] appLinks;
	private int[] appIcons;
	private int ownAppId;
	/**
	 * Marks that the user left the free-apps screen through a tracked action, so onStop does not
	 * also report it as a home press; onResume resets it.
	 */
	private boolean clicked;
	
	/**
	 * Bit tested against the "Feat" preference by isFeatureEnabled.
	 */
	private int featureMask = 1;
	// -5 marks the value as not yet read from the preferences
	private int appsForYouMethod = -5;

	/**
	 * Offline notice: hides the extra labels and title icon, then inflates the offline layout into
	 * the content area.
	 */
	private void showOfflineAlert() {
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);

		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundActive = false;
				finish();
			}
		});

		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_offline_title);
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);

		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.applib_content_you_are_offline, contentLayout, true);
		// Positive button opens the wireless settings screen; when no activity handles that action
		// the exception is swallowed and the alert still finishes.
		v.findViewById(R.id.applib_alert_offline_positive_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				} catch (ActivityNotFoundException ex) {
					// The Settings for Wifi is not available
				}
				finish();
			}
		});
		v.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundActive = false;
				finish();
			}
		});
	}

	/**
	 * Dispatch on the TYPE extra; 2, 3 and any value above 10 have no case and close the activity
	 * immediately.
	 */
	private void showByType(byte type) {
		switch (type) {
		case 0:
			showRateUs();
			break;
		case 1:
			showRemoveAds();
			break;
		case 4:
			showUpdateGooglePlay(false);
			break;
		case 5:
			showUpdateGooglePlay(true);
			break;
		case 6:
			showShareOptions();
			break;
		case 7:
			showShareText();
			break;
		case 8:
			showOfflineAlert();
			break;
		case 9:
			showThanks();
			break;
		case 10:
			showFreeApps();
			break;
		default:
			finish();
		}
	}

	/**
	 * Reports a recommendation event only when the feature bit is set and the stored method is
	 * zero or more; with no "APPSFORYOUMETHOD" preference the method is -1 and nothing is sent or
	 * stored.
	 */
	private void logAppEvent(int method, String event, String params) {
		if (isFeatureEnabled() && getAppsForYouMethod() >= 0) {
			if (tracker != null) {
				// With a fallback list the method is replaced by 11 both here and in the stored
				// report, so the two stay consistent.
				tracker.sendRecommendationEvent(useCachedList ? method : 11, event, params, 1L);
			}
			AppDataStore.insertActionReport(this, useCachedList ? method : 11, event, params);
		}
	}
	
	/**
	 * Reuses the rate layout with different text; isForced only picks which message string is
	 * shown, and the title label and close button are hidden in both cases.
	 */
	private void showUpdateGooglePlay(boolean isForced) {
		View targetView;
		ImageView targetImage;

		targetImage = (ImageView) findViewById(R.id.alert_applib_title_icon);
		targetImage.setImageResource(R.drawable.google_play_logo);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		String message = "";
		if (isForced) {
			message = getString(R.string.applib_alert_update_google_play);
		} else {
			message = getString(R.string.applib_alert_update_google_play_soft);
		}

		targetView = findViewById(R.id.alert_applib_title_label);
		targetView.setVisibility(View.INVISIBLE);

		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);

		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.applib_content_rate_us, contentLayout, true);

		TextView tv = (TextView) v.findViewById(R.id.applib_rateus_message);
		tv.setText(message);

		Button rateButton = (Button) v.findViewById(R.id.applib_rateus_button);
		rateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the store page of the Google Play services package when online; offline it
				// shows the offline dialog and stays open.
				if (AppLibUtils.isOnline(AlertActivity.this)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
					AlertActivity.this.startActivity(intent);
					AlertActivity.this.finish();
				} else {
					AppLibUtils.showOfflineDialog(AlertActivity.this);
				}
			}
		});
		rateButton.setText(R.string.applib_positive_button);

		Button laterButton = (Button) v.findViewById(R.id.applib_rateus_later);
		laterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				soundActive = false;
				finish();
			}
		});
		laterButton.setText(R.string.applib_neutral_button);

		Button noButton = (Button) v.findViewById(R.id.applib_rateus_no);
		noButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves false under UPDATE_ALERT_KEY before closing, unlike the later button,
				// which closes without storing anything.
				AppLibUtils.savePreference(AlertActivity.this, BillingHelper.UPDATE_ALERT_KEY, false);
				soundActive = false;
				finish();
			}
		});
		noButton.setText(R.string.applib_negative_button);
	}

	private void showRateUs() {
		// An icon of -1, the default when the extra is absent, hides the title icon instead of
		// setting an image.
		int icon = getIntent().getExtras().getInt(EXTRA_APP_ICON, -1);
		finishAfter = getIntent().getBooleanExtra(EXTRA_FINISH_AFTER, true);
		// Parsed as a URI only when the rate button is pressed online, so a missing link fails at
		// that point, not here.
		final String appLink = this.getIntent().getExtras().getString(EXTRA_APP_LINK);

		View titleLogo = findViewById(R.id.alert_applib_title_icon);
		if (icon != -1) {
			((ImageView) titleLogo).setImageResource(icon);
		} else {
			titleLogo.setVisibility(View.GONE);
		}
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_title);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		LayoutInflater li = getLayoutInflater();
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);
		View v = li.inflate(R.layout.applib_content_rate_us, contentLayout, true);
		View button = v.findViewById(R.id.applib_rateus_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isOnline = AppLibUtils.isOnline(AlertActivity.this);

				// Marks the app as rated with 1 and broadcasts "RATE_US_CLICKED" before opening
				// the link; offline nothing is stored and the alert stays open.
				if (isOnline) {
					AppLibUtils.setRatedUs(AlertActivity.this, 1);
					sendBroadcast(new Intent("RATE_US_CLICKED"));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(appLink));
					AlertActivity.this.startActivity(intent);
					AlertActivity.this.finish();
				} else {
					AppLibUtils.showOfflineDialog(AlertActivity.this);
				}

			}
		});

		View later = v.findViewById(R.id.applib_rateus_later);
		later.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores 0 for a postponed rating; soundActive follows finishAfter so that, when
				// no finish request is sent, the sound is left running as the alert closes.
				AppLibUtils.setRatedUs(AlertActivity.this, 0);
				if (finishAfter) {
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
				}
				soundActive = finishAfter;
				finish();
			}
		});

		View no = v.findViewById(R.id.applib_rateus_no);
		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isOnline = AppLibUtils.isOnline(AlertActivity.this);

				// Declining also counts as rated (1) and then starts a new instance of this
				// activity with TYPE 9, the thanks screen, carrying finishAfter along.
				if (isOnline) {
					AppLibUtils.setRatedUs(AlertActivity.this, 1);
					sendBroadcast(new Intent("RATE_US_CLICKED"));
					soundActive = false;
					AlertActivity.this.startActivity(new Intent(AlertActivity.this, AlertActivity.class).putExtra("TYPE",
							(byte) 9).putExtra(EXTRA_FINISH_AFTER, finishAfter));
					AlertActivity.this.finish();
				} else {
					AppLibUtils.showOfflineDialog(AlertActivity.this);
				}
			}
		});

	}

	/**
	 * Thanks screen reusing the offline layout, with its message text and colour replaced; both
	 * buttons close it the same way, the positive one after opening a feedback form in a browser.
	 */
	private void showThanks() {
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.VISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.GONE);
		// Re-read here because the thanks screen runs in a fresh instance started by showRateUs,
		// where the field starts out false.
		finishAfter = getIntent().getBooleanExtra(EXTRA_FINISH_AFTER, true);

		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_thanks);
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.applib_content_you_are_offline, contentLayout, true);

		TextView message = (TextView) v.findViewById(R.id.applib_alert_offline_message);
		message.setText(R.string.applib_rate_us_thanks_msg);
		message.setTextColor(Color.rgb(128, 12, 137));

		View negativeButton = v.findViewById(R.id.applib_alert_offline_negative_button);
		negativeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (finishAfter) {
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
				}
				soundActive = finishAfter;
				finish();
			}
		});
		View positiveButton = v.findViewById(R.id.applib_alert_offline_positive_button);
		positiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri
						.parse("https://docs.google.com/a/samplestudio.example/spreadsheet/viewform?usp=drive_web&formkey=YOUR_FORM_KEY#gid=0"));

				startActivity(i);
				if (finishAfter) {
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
				}
				soundActive = finishAfter;
				finish();

			}
		});

	}

	/**
	 * Remove-ads offer; the buy button works only online and hands the purchase off through a
	 * broadcast instead of buying here.
	 */
	private void showRemoveAds() {
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);

		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundActive = false;
				finish();
			}
		});

		((ImageView) findViewById(R.id.alert_applib_title_icon)).setImageResource(R.drawable.no_ads);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_remove_ads_title);
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);

		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.applib_content_remove_ads, contentLayout, true);
		View d = v.findViewById(R.id.alert_buy_button);

		d.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				soundActive = false;
				if (AppLibUtils.isOnline(AlertActivity.this)) {
					// Sets the in-app-purchase state to 127 before broadcasting, the same value
					// onDestroy stores for most alert types.
					AppLibUtils.setIapState((byte) 127);
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK"));
					finish();
				} else {
					AppLibUtils.showOfflineDialog(AlertActivity.this);
				}
			}
		});

	}

	/**
	 * Free-apps screen: copies the bundled fallback apps from the extras, builds the adapter with
	 * its progress row and starts LoadFreeAppsTask last, after the list and click handlers are in
	 * place.
	 */
	private void showFreeApps() {
		Log.d("OnBackTest", "onBackPresed - a4u - activity - step start layout");
		Bundle extras = getIntent().getExtras();
		appIcons = extras.getIntArray("free_apps_icns");
		appTitles = extras.getStringArray("free_apps_titls");
		appDescriptions = extras.getStringArray("free_apps_descr");
		appLinks = extras.getStringArray("free_apps_links");
		// This app's own id, whose recommendation list is loaded without the id itself.
		ownAppId = AppDescriptor.getOwnAppId(this);
		appType = extras.getByte("free_apps_app_type");

		findViewById(R.id.applib_alert_close_button).setVisibility(View.VISIBLE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_free_apps_title);
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);

		LayoutInflater li = getLayoutInflater();
		li.inflate(R.layout.applib_content_free_apps, contentLayout, true);

		FreeAppsAdapter adapter = new FreeAppsAdapter();
		// The task keeps this adapter and posts rows into it; attaching the adapter to the list
		// before execute lets the progress row show while loading runs.
		LoadFreeAppsTask task = new LoadFreeAppsTask(adapter, ownAppId);

		ListView list = (ListView) findViewById(R.id.applib_free_apps_list_view);
		list.setAdapter(adapter);

		findViewById(R.id.alert_applib_exa_label2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppLibUtils.isOnline(AlertActivity.this)) {
					clicked = true;
					if (tracker != null) {
						tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_OTHER, "OtherApps", 1L);
					}
					// An appType of 1 opens the alternate store's seller page in a new, cleared
					// task; any other value opens a market publisher search.
					if (appType == 1) {

						Intent intent = new Intent();
						intent.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SELLER_ID"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Sample+Studio"));
						startActivity(intent);
					}
				} else {
					AppLibUtils.showOfflineDialog(AlertActivity.this);
				}
			}
		});

		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tracker != null) {
					tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_OTHER, "button \"X\"", 1L);
				}
				clicked = true;
				// The close button broadcasts a closing action and sets clicked so that onStop
				// does not log the exit as a home press.
				sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.A4UCLOSING"));
				finish();
			}
		});

		Log.d("OnBackTest", "onBackPresed - a4u - activity - layout done");
		Log.d("OnBackTest", "onBackPresed - a4u - activity - start async loading");
		task.execute();

	}

	/**
	 * Lists every activity that accepts plain-text ACTION_SEND and builds the message for the one
	 * the user picks.
	 */
	private void showShareOptions() {
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		shareAppName = extras.getString("share_app_name");
		googlePlayLink = extras.getString("share_google_app_link");
		// A missing link is replaced by the "nolink" marker so the later equals checks never run
		// on null and the matching line is left out of the message.
		if (googlePlayLink == null) {
			googlePlayLink = "nolink";
		}
		samsungLink = extras.getString("share_samsung_app_link");
		if (samsungLink == null) {
			samsungLink = "nolink";
		}
		appStoreLink = extras.getString("share_appstore_app_link");
		if (appStoreLink == null) {
			appStoreLink = "nolink";
		}
		windowsPhoneLink = extras.getString("share_windowsphone_link");
		if (windowsPhoneLink == null) {
			windowsPhoneLink = "nolink";
		}

		((TextView) findViewById(R.id.alert_applib_title_label)).setText(getString(R.string.applib_share_alert_title));

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);

		ListView list = new ListView(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.ListView.LayoutParams.MATCH_PARENT, android.widget.ListView.LayoutParams.WRAP_CONTENT);
		list.setDivider(null);
		list.setCacheColorHint(Color.argb(0, 0, 0, 0));
		list.setLayoutParams(params);
		contentLayout.addView(list);

		// Flag 0 applies no filter to the query; the resulting ResolveInfo objects become the
		// adapter items in query order.
		List<ResolveInfo> resolveList = getPackageManager().queryIntentActivities(intent, 0);

		final ShareTargetAdapter adapter = new ShareTargetAdapter(AlertActivity.this, R.layout.applib_share_list_element, resolveList.toArray());
		list.setAdapter(adapter);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String message = null;
				String mailBody = null;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				ResolveInfo info = (ResolveInfo) adapter.getItem(position);
				String packName = info.activityInfo.packageName;

				// Package names containing "android.gm" or "mail" are treated as mail clients and
				// get a subject plus an HTML body with one anchor per link; every other target
				// gets plain text with one line per link.
				if (packName.contains("android.gm") || packName.contains("mail")) {
					mailBody = (new StringBuilder()).append(getString(R.string.applib_share_mail_part1)).append(
							googlePlayLink.equals("nolink") ? "" : "<br />Google Play: <a href=\"" + googlePlayLink + "\">" + googlePlayLink + "</a>").append(
							samsungLink.equals("nolink") ? "" : "<br />Samsung Apps: <a href=\"" + samsungLink + "\">" + samsungLink + "</a>").append(
							appStoreLink.equals("nolink") ? "" : "<br />AppStore: <a href=\"" + appStoreLink + "\">" + appStoreLink + "</a>").append(
							windowsPhoneLink.equals("nolink") ? "" : "<br />Windows Phone: <a href=\"" + windowsPhoneLink + "\">" + windowsPhoneLink + "</a>").append(
							"<br />").append(getString(R.string.applib_share_check_it_now)).toString();
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareAppName + getString(R.string.applib_share_subject));
					shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
				} else {

					message = (new StringBuilder()).append(getString(R.string.applib_share_other_part1)).append(" ").append(shareAppName)
							.append(getString(R.string.applib_share_other_part2)).append(googlePlayLink.equals("nolink") ? "" : "\nGoogle Play: " + googlePlayLink + "\n")
							.append(samsungLink.equals("nolink") ? "" : "\nSamsung Apps: " + samsungLink + "\n")
							.append(appStoreLink.equals("nolink") ? "" : "\nAppStore: " + appStoreLink + "\n")
							.append(windowsPhoneLink.equals("nolink") ? "" : "\nWindows Phone: " + windowsPhoneLink + "\n").append("\n")
							.append(getString(R.string.applib_share_check_it_now)).toString();

					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				}
				sendBroadcast(new Intent("SHARE_SELECTED"));
				// The share intent is aimed at the chosen activity by package and class name, so
				// no system chooser appears.
				shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				startActivity(shareIntent);
				finish();
			}
		});
	}

	/**
	 * Like showShareOptions, but the texts come ready-made from the extras instead of being built
	 * from store links.
	 */
	private void showShareText() {
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		shareTitle = extras.getString("share_title");
		if (shareTitle != null) {
			((TextView) findViewById(R.id.alert_applib_title_label)).setText(shareTitle);
		}
		shareMessages = new String[] { "", extras.getString("def_msg"), extras.getString("mail_title"), extras.getString("mail_msg") };

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);

		ListView list = new ListView(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.ListView.LayoutParams.MATCH_PARENT, android.widget.ListView.LayoutParams.WRAP_CONTENT);
		list.setDivider(null);
		list.setCacheColorHint(Color.argb(0, 0, 0, 0));
		list.setLayoutParams(params);
		contentLayout.addView(list);

		List<ResolveInfo> resolveList = getPackageManager().queryIntentActivities(intent, 0);

		final ShareTargetAdapter adapter = new ShareTargetAdapter(AlertActivity.this, R.layout.applib_share_list_element, resolveList.toArray());
		list.setAdapter(adapter);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String message[] = new String[2];
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				ResolveInfo info = (ResolveInfo) adapter.getItem(position);
				String packName = info.activityInfo.packageName;

				if (packName.contains("android.gm") || packName.contains("mail")) {
					// Mail targets use the mail title and message when given, else fall back to
					// the empty subject and the default message; other targets always get def_msg
					// alone.
					message[0] = shareMessages[2] == null ? shareMessages[0] : shareMessages[2];
					message[1] = shareMessages[3] == null ? shareMessages[1] : shareMessages[3];
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, message[0]);
					shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message[1]));
				} else {
					message[1] = shareMessages[1];
					shareIntent.putExtra(Intent.EXTRA_TEXT, message[1]);
				}
				sendBroadcast(new Intent("SHARE_SELECTED"));
				shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				startActivity(shareIntent);
				finish();
			}
		});
	}

	/**
	 * Loads the app preferences on first use and caches them for later calls.
	 */
	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = AppLibUtils.getAppPreferences(this);
		}
		return prefs;
	}
	
	private boolean isFeatureEnabled() {
		// Feature check: every bit of featureMask must be set in "Feat". The default 14 has bit 1
		// clear, so 14 & 1 = 0 and a device with no stored "Feat" reports the feature as off.
		return (getPrefs().getInt("Feat", 14) & featureMask) == featureMask;
	}
	
	/**
	 * The -5 marker means not yet read; the preference is read once and cached, defaulting to -1
	 * when absent.
	 */
	private int getAppsForYouMethod() {
		if (appsForYouMethod == -5) {
			appsForYouMethod = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		}
		return appsForYouMethod;
	}

	@Override
	public void onBackPressed() {
		// On the free-apps screen a back press is logged and marks clicked, so onStop does not log
		// it again as a home press.
		if (alertType == 10 && tracker != null) {
			clicked = true;
			tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_OTHER, "button back", 1L);
		}
		// Back always closes with soundActive cleared, so the teardown callbacks leave the sound
		// alone.
		soundActive = false;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.applib_alert_activity);

		// getExtras() is used without a null check, so the activity must be started with at least
		// the TYPE extra.
		alertType = getIntent().getExtras().getByte("TYPE");
		soundActive = true;
		showByType(alertType);

	}

	@Override
	protected void onDestroy() {
		Log.i("Parrent", "onDestroy");
		// Types 8 (offline) and 5 (forced update) leave the in-app-purchase state as it is; every
		// other type sets it to 127 on teardown.
		if (alertType != 8 && alertType != 5) {
			AppLibUtils.setIapState((byte) 127);
		}
		if (soundActive) {
			AppLibUtils.stopSound();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// Only the free-apps screen logs a power key press; the key is still passed on to the
		// default handling.
		if (alertType == 10) {
			if (keyCode == KeyEvent.KEYCODE_POWER) {
				if (tracker != null) {
					tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_OTHER, "button power", 1L);
				}
				clicked = true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.i("Parrent", "onPause");
		if (soundActive) {
			AppLibUtils.stopSound();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reset on every resume so that a later onStop is logged as a home press unless an action
		// sets it again.
		clicked = false;
		// Starts the shared sound only when it is not already running, so returning to the alert
		// does not start it twice.
		if (!AppLibUtils.isSoundStarted(this)) {
			AppLibUtils.startSound(this);
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The tracker is created only when analytics is enabled; every use elsewhere checks it for
		// null.
		if (AppLibUtils.isAnalyticsEnabled(this, true)) {
			tracker = AnalyticsTracker.getInstance(this);
		}
	}

	@Override
	protected void onStop() {
		if (soundActive) {
			AppLibUtils.stopSound();
		}
		// Leaving the free-apps screen with none of the tracked actions (a tap, close, back or
		// power) is reported as a home press.
		if (alertType == 10 && !clicked) {
			if (tracker != null) {
				tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_OTHER, "button home", 1L);
			}
		}
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus while the sound belongs to this alert stops it and broadcasts
		// "you_should_stop_sound".
		if (!hasFocus && soundActive) {
			AppLibUtils.stopSound();
			sendBroadcast(new Intent("you_should_stop_sound"));
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * List adapter over ResolveInfo objects; each row shows the target app's label and icon,
	 * loaded from the package manager on every bind.
	 */
	class ShareTargetAdapter extends ArrayAdapter<Object> {
		Object[] items;
		Activity activity;
		int layoutId;

		public ShareTargetAdapter(Activity activity, int textViewResourceId, Object[] items) {
			super(activity, textViewResourceId, items);
			this.activity = activity;
			this.items = items;
			this.layoutId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses the recycled row when there is one and inflates a new row only when
			// convertView is null.
			if (view == null) {
				LayoutInflater li = getLayoutInflater();
				view = li.inflate(layoutId, parent, false);
			}

			((TextView) view.findViewById(R.id.alert_app_name)).setText(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
			((ImageView) view.findViewById(R.id.alert_app_img)).setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));

			return view;
		}
	}

	/**
	 * Recommended-app rows. While loading, the shared progressItem is always the last entry, and
	 * every insert first removes that last entry, adds the new row and then re-appends the
	 * progress row.
	 */
	class FreeAppsAdapter extends BaseAdapter {
		private LinkedList<AppPromo> items = new LinkedList<AppPromo>();
		private View progressView;
		private AppPromo progressItem = new AppPromo();

		public FreeAppsAdapter() {
			super();
			// The list starts with only the placeholder, so getCount is 1 and the list shows a
			// spinner until rows arrive.
			items.add(progressItem);
			progressItem.placeholder = true;
		}

		public AppPromo itemAt(int position) {
			return items != null ? items.get(position) : null;
		}

		/**
		 * Removes whatever is last, which is the progress row only while no call has already
		 * dropped it; finishLoading calls this once.
		 */
		public void removeProgressItem() {
			items.removeLast();
			notifyDataSetChanged();
		}

		/**
		 * Example: [progress] becomes [A, progress], and a second call gives [A, B, progress].
		 */
		public void replaceProgressWith(AppPromo item) {
			items.removeLast();
			items.addLast(item);
			items.addLast(progressItem);
			notifyDataSetChanged();
		}

		public void addItem(String title, String description, String link, int icon) {
			items.removeLast();
			items.addLast(new AppPromo(title, description, link, icon));
			items.addLast(progressItem);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int item) {
			return itemAt(item);
		}

		@Override
		public long getItemId(int id) {
			return items != null ? id : -1;
		}

		/**
		 * Rows are inflated fresh on every call and convertView is never reused, so row state
		 * cannot carry over between positions.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			final AppPromo p = itemAt(position);

			// The placeholder row shows the progress layout and gets no click handler.
			if (p.placeholder) {
				LayoutInflater li = getLayoutInflater();
				progressView = li.inflate(R.layout.applib_alert_progress_element, parent, false);
				view = progressView;
			} else {

				LayoutInflater li = getLayoutInflater();
				view = li.inflate(R.layout.applib_free_apps_list_element, parent, false);
				((TextView) view.findViewById(R.id.applib_free_apps_appname1)).setText(p.title);
				((TextView) view.findViewById(R.id.applib_free_apps_desc1)).setText(p.description);
				// Rows with a downloaded picture show that bitmap; the rest use the rank field as
				// a drawable resource id. Both click handlers behave the same.
				if (p.picture != null) {
					((ImageView) view.findViewById(R.id.applib_free_apps_img1)).setImageBitmap(p.picture);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Online taps log the click, mark clicked, open the app's URL and
							// schedule an install check for its package; offline taps log the
							// attempt and show the offline dialog.
							if (AppLibUtils.isOnline(AlertActivity.this)) {
								if (tracker != null) {
									// Logging in both handlers runs only when the tracker exists,
									// so with analytics off no action report is stored either.
									logAppEvent(getAppsForYouMethod(), "CLICK_WHEN_ONLINE", "" + items.get(position).getPackageName());
									tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_APP_ONLINE, "" + items.get(position).getPackageName(), 1L);
								}
								clicked = true;
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(items.get(position).url));
								AlertActivity.this.startActivity(intent);

								A4UInstallVerifier.scheduleInstallCheck(AlertActivity.this, items.get(position).getPackageName(),
										"METHOD_A4U");

							} else {
								if (tracker != null) {
									logAppEvent(getAppsForYouMethod(), "CLICK_WHEN_OFFLINE", "" + items.get(position).getPackageName());
									tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_APP_OFFLINE, "" + items.get(position).getPackageName(), 1L);
								}
								AppLibUtils.showOfflineDialog(AlertActivity.this);
							}
						}
					});
				} else {
					((ImageView) view.findViewById(R.id.applib_free_apps_img1)).setImageResource(p.rank);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (AppLibUtils.isOnline(AlertActivity.this)) {
								if (tracker != null) {
									logAppEvent(getAppsForYouMethod(), "CLICK_WHEN_ONLINE", "" + items.get(position).getPackageName());
									tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_APP_ONLINE, "" + items.get(position).getPackageName(), 1L);
								}
								clicked = true;
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(items.get(position).url));
								AlertActivity.this.startActivity(intent);

								A4UInstallVerifier.scheduleInstallCheck(AlertActivity.this, items.get(position).getPackageName(),
										"METHOD_A4U");
							} else {
								if (tracker != null) {
									logAppEvent(getAppsForYouMethod(), "CLICK_WHEN_OFFLINE", "" + items.get(position).getPackageName());
									tracker.sendEvent(TRACKER_CATEGORY, ACTION_CLICK_APP_OFFLINE, "" + items.get(position).getPackageName(), 1L);
								}
								AppLibUtils.showOfflineDialog(AlertActivity.this);
							}

						}
					});
				}
			}

			return view;
		}
	}

	/**
	 * Chooses which recommended apps to show. The choice runs in doInBackground; rows reach the
	 * adapter through runOnUiThread, and onPostExecute drops the progress row and logs a display
	 * event for each row that remains.
	 */
	class LoadFreeAppsTask extends AsyncTask<Void, Void, Void> {
		FreeAppsAdapter adapter;
		String locale;
		int ownAppId;

		public LoadFreeAppsTask(FreeAppsAdapter adapter, int ownAppId) {
			super();
			this.adapter = adapter;
			this.ownAppId = ownAppId;
			// Uses the first two characters of the locale string, uppercased, as the language code
			// for loading app data, for example "en_US" gives "EN".
			this.locale = AlertActivity.this.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		}

		/**
		 * Returns null when no package names are known or every listed app is already installed.
		 * If listing installed apps throws, the ids are returned unfiltered.
		 */
		private int[] filterUninstalled(int[] ids) {
			// Maps ids to package names, removes the names of installed apps and maps the rest
			// back to ids, so the result can be shorter than the input.
			ArrayList<String> packageNames = AppDataStore.getPackageNames(AlertActivity.this, ids);
			if (packageNames.isEmpty()) {
				return null;
			}
			try {
				List<ApplicationInfo> installedApps = AppLibUtils.getInstalledApplications(AlertActivity.this, PackageManager.GET_META_DATA);

				for (ApplicationInfo appInfo : installedApps) {
					for (int i = 0; i < packageNames.size(); i++) {
						if (packageNames.get(i).equals(appInfo.packageName)) {
							// Stepping i back after a removal makes the same index be checked
							// again, so two equal adjacent names are both removed.
							packageNames.remove(i--);
						}
					}
				}

				if (packageNames.isEmpty()) {
					return null;
				}

				int[] newIds = new int[packageNames.size()];
				for (int i = 0; i < packageNames.size(); i++) {
					newIds[i] = AppDataStore.getAppId(AlertActivity.this, packageNames.get(i));
				}
				return newIds;
			} catch (Exception e) {
				return ids;
			}
		}

		/**
		 * Prefers the cached preference list when the feature bit is set, falling back to the
		 * stored recommendations for this locale when that list is missing, too short or empty.
		 */
		protected Void loadInBackground(Void... params) {
			int[] recommendedIds = null;

			if (isFeatureEnabled()) {
				useCachedList = true;
				String idList = getPrefs().getString("APPSFORYOULIST", "");
				// Strings of two characters or fewer are never parsed, so those cases go to the
				// stored recommendations.
				if (idList.length() > 2) {
					recommendedIds = AppDescriptor.parseIdList(idList, ownAppId);
				}
			}
			if (recommendedIds == null || recommendedIds.length == 0) {
				useCachedList = false;
				recommendedIds = AppDataStore.getRecommendedIds(AlertActivity.this, ownAppId, locale);
			}

			boolean hasAllPics = false;
			if (recommendedIds != null) {
				// Whether every recommended app has a picture is checked before uninstalled
				// filtering, over the full id list.
				hasAllPics = AppDataStore.hasAllPics(AlertActivity.this, recommendedIds);
				recommendedIds = filterUninstalled(recommendedIds);
			}

			// Without all pictures, or when nothing survives filtering, every bundled fallback app
			// is shown in order, and nothing is shown when any of the four arrays is missing.
			if (!hasAllPics || recommendedIds == null || recommendedIds.length <= 0) {
				if (appTitles != null && appDescriptions != null && appLinks != null && appIcons != null) {
					for (int i = 0; i < appTitles.length; i++) {
						runOnUiThread(new UpdateListRunnable(appTitles[i], appDescriptions[i], appLinks[i], appIcons[i], adapter));
					}
				}
			} else {
				// With two or more ids only the first two are shown. With exactly one, that promo
				// is paired with the first bundled app, and when no bundled apps exist nothing is
				// shown at all.
				if (recommendedIds.length > 1) {
					AppPromo promo0 = AppDataStore.loadAppPromo(AlertActivity.this, recommendedIds[0], appType, locale);
					AppPromo promo1 = AppDataStore.loadAppPromo(AlertActivity.this, recommendedIds[1], appType, locale);
					runOnUiThread(new UpdateListRunnable(promo0, adapter));
					runOnUiThread(new UpdateListRunnable(promo1, adapter));
				} else if (recommendedIds.length == 1) {
					if (appTitles != null && appDescriptions != null && appLinks != null && appIcons != null && appTitles.length > 0) {
						AppPromo promo0 = AppDataStore.loadAppPromo(AlertActivity.this, recommendedIds[0], appType, locale);
						runOnUiThread(new UpdateListRunnable(promo0, adapter));
						runOnUiThread(new UpdateListRunnable(appTitles[0], appDescriptions[0], appLinks[0], appIcons[0], adapter));
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread after every runnable posted during loading, because all of them
		 * go through the main thread's queue, so the progress row is still last when it is removed
		 * here.
		 */
		protected void finishLoading(Void result) {
			adapter.removeProgressItem();
			if (tracker != null) {
				// Display events are sent only with a tracker; logAppEvent applies its own feature
				// and method checks as well.
				for (AppPromo item : adapter.items) {
					if (!item.placeholder) {
						logAppEvent(getAppsForYouMethod(), "DISPLAY", "" + item.getPackageName());
						tracker.sendEvent(TRACKER_CATEGORY, ACTION_DISPLAY, "" + item.getPackageName(), 1L);
					}
				}
			}
			Log.d("OnBackTest", "onBackPresed - a4u - activity - finish async loading");
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishLoading(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Carries one row to the main thread: either a loaded promo or the four bundled fields of a
	 * fallback app.
	 */
	class UpdateListRunnable implements Runnable {
		String title;
		String description;
		String link;
		int iconRes;
		AppPromo item;
		FreeAppsAdapter adapter;

		public UpdateListRunnable(AppPromo item, FreeAppsAdapter adapter) {
			this.item = item;
			this.adapter = adapter;
		}

		public UpdateListRunnable(String title, String description, String link, int iconRes, FreeAppsAdapter adapter) {
			this.title = title;
			this.description = description;
			this.link = link;
			this.iconRes = iconRes;
			this.adapter = adapter;
		}

		@Override
		public void run() {
			// A promo takes the progress row's place via replaceProgressWith; bundled fields are
			// wrapped in a new promo by addItem. Both keep the progress row last.
			if (item != null) {
				adapter.replaceProgressWith(item);
			} else {
				adapter.addItem(title, description, link, iconRes);
			}
		}

	}

}
