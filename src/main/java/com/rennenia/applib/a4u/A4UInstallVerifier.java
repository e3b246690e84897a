/*
 * Checks whether a given app package ends up installed and reports the outcome.
 * scheduleInstallCheck either sends an immediate "already installed" analytics event or arms a
 * one-shot alarm three minutes out that broadcasts back to this receiver. onReceive then checks
 * again. If the package is still missing, it re-arms once for seven more minutes, and after that
 * second miss it sends "not installed". On a hit, the install is queued as a row in the local
 * ActionsReports table, and the whole queue is posted as JSON to the report endpoint; the queue is
 * cleared only when the server answers result 1. Preferences and the method value are cached in
 * instance fields of the receiver.
 */
package com.rennenia.applib.a4u;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennenia.applib.recom.ActionRecord;
import com.rennenia.applib.recom.ActionReportTask;
import com.rennenia.applib.e.AnalyticsTracker;

public class A4UInstallVerifier extends BroadcastReceiver {

	/**
	 * Filled lazily by getPreferences, so repeated lookups within one receiver instance reuse the
	 * same SharedPreferences object.
	 */
	private SharedPreferences preferences;
	private SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = com.rennenia.applib.e.AppLibUtils.getPreferences(context);
		}
		return preferences;
	}

	/**
	 * Sent as the User-Agent header on every POST made by sendReport.
	 */
	private static String userAgent = "APPLIB/APPS 4 YOU";
	
	/**
	 * Records an action only when the feature bit is set and the stored method is non-negative;
	 * the preference default of -1 blocks it. It sends an analytics event if a tracker is given
	 * and appends the row to ActionsReports. When online, it also tries to flush the whole queue,
	 * so rows recorded offline stay queued for a later flush.
	 */
	private void report(Context context, AnalyticsTracker tracker, int ad_method, String eventAction, String eventLabel) {
		if (isFeatureEnabled(context)) {
			if (getMethod(context) >= 0) {
				if (tracker != null) {
					tracker.sendRecommendationEvent(ad_method, eventAction, eventLabel, 1);
				}
				AppDataStore.insertActionReport(context, ad_method, eventAction, eventLabel);
				if (com.rennenia.applib.e.AppLibUtils.isOnline(context)) {
					sendReport(context);
				}
			}
		}
	}
	
	/**
	 * Starts an install check for pkgName. Only the exact string METHOD_FA4U maps to the
	 * FrontApps4You analytics category; every other method value maps to Apps4You.
	 */
	public static void scheduleInstallCheck(Context context, String pkgName, String method) {
		// check if already installed:
		if (isInstalled(context, pkgName)) {
			String eventCategory = method.equals("METHOD_FA4U") ? "FrontApps4You" : "Apps4You";
			logInstall("installed" + pkgName);
			AnalyticsTracker.getInstance(context).sendEvent(eventCategory, "already installed", pkgName, 1);
		} else {
			// start an alarm to check it in the future:
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// The explicit intent carries the sender's own package so onReceive acts only when
			// SND_PKG equals its package. FIRST_TIME marks the first of at most two delayed
			// checks.
			Intent intent = new Intent(context, A4UInstallVerifier.class);
			intent.putExtra("APP_PACKAGE", pkgName);
			intent.putExtra("AD_METHOD", method);
			intent.putExtra("SND_PKG", context.getPackageName());
			intent.putExtra("FIRST_TIME", "FIRST_TIME");
			// The request code varies with the clock, and FLAG_ONE_SHOT lets this PendingIntent be
			// used only once.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis()/1000, intent, PendingIntent.FLAG_ONE_SHOT);
			// RTC_WAKEUP with now + 3 * 60 * 1000 ms fires three minutes later in wall-clock time
			// and wakes the device if it is asleep.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3 * 60 * 1000, pendingIntent);
		}
	}
	
	/**
	 * The body is empty, so the strings passed here by every caller have no effect.
	 */
	private static void logInstall(String result) {
	}

	/**
	 * Scans installed applications linearly and skips any entry flagged as a system app or an
	 * updated system app. A package that ships on the system image therefore never counts as
	 * installed here. Returns false when nothing matches.
	 */
	private static boolean isInstalled(Context context, String pkgName) {
		List<ApplicationInfo> packages = com.rennenia.applib.e.AppLibUtils.getInstalledApplications(context, PackageManager.GET_META_DATA);
		for (ApplicationInfo pkg : packages) {
			if (((pkg.flags & (ApplicationInfo.FLAG_SYSTEM)) != ApplicationInfo.FLAG_SYSTEM) && ((pkg.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
				if (pkg.packageName.equals(pkgName)) {
					return true;
				}
			}
		}
		return false;
	} // isInstalled

	/**
	 * Target of every report POST; the body is a single form field named report.
	 */
	private final String reportUrl = "http://reports.example/mobile/action_report.php";
	/**
	 * Bit tested against the Feat preference. With the default 14 (binary 1110), 14 & 1 is 0, so
	 * the feature stays off unless Feat is stored with its lowest bit set.
	 */
	private int featureMask = 1;

	private boolean isFeatureEnabled(Context context) {
		int features = getPreferences(context).getInt("Feat", 14);
		return (features & featureMask) == featureMask;
	}

	/**
	 * -5 is a sentinel meaning not yet read. A missing preference caches as -1, which report
	 * treats as disabled.
	 */
	private int cachedMethod = -5;
	private int getMethod(Context context) {
		if (cachedMethod == -5) {
			cachedMethod = getPreferences(context).getInt("APPSFORYOUMETHOD", -1);
		}
		return cachedMethod;
	}

	/**
	 * Posts all queued ActionRecords as {"report":{"actions":[...]}}. With an empty queue the
	 * actions key is omitted, but an empty report object is still sent. The queue is deleted only
	 * if the response parses as JSON with result equal to 1. Any network, encoding or parse
	 * failure leaves the rows in place for the next attempt.
	 */
	private void sendReport(Context context) {
		ActionRecord[] actions = AppDataStore.getActionReports(context);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			JSONObject outJSON = new JSONObject();

			JSONObject reportObj = new JSONObject();

			JSONArray jactions = new JSONArray();
			if (actions != null && actions.length > 0) {
				for (ActionRecord action : actions) {
					JSONObject jaction = new JSONObject();
					jaction.put("Method", action.method);
					jaction.put("Action", action.action);
					jaction.put("Package", action.packageName);
					jactions.put(jaction);
				}

				reportObj.put("actions", jactions);
			}
			outJSON.put("report", reportObj);
			HttpPost httpPost = new HttpPost(reportUrl);
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>(1);
			paramsList.add(new BasicNameValuePair("report", outJSON.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(paramsList));

			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

			HttpResponse response = httpClient.execute(httpPost);
			InputStream is = response.getEntity().getContent();
			// The response is decoded as ISO-8859-1 and rebuilt line by line with newline
			// separators before JSON parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			String result = sb.toString();

			JSONObject jResponse = new JSONObject(result);

			if (jResponse != null && jResponse.has("result")) {
				if(jResponse.getInt("result") == 1) {
					AppDataStore.clearActionReports(context);
				}
			}

		} catch (JSONException jex) {} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections whether the post succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String pkg = intent.getStringExtra("APP_PACKAGE");
		String method = intent.getStringExtra("AD_METHOD");
		String snd_pkg = intent.getStringExtra("SND_PKG");
		String my_pkg = context.getPackageName();
		
		if (pkg != null && method != null && snd_pkg != null) {
			if (snd_pkg.equals(my_pkg)) {
				if (pkg.length() > 1) {
					String eventCategory = method.equals("METHOD_FA4U") ? "FrontApps4You" : "Apps4You";
					
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);

					if (isInstalled(context, pkg)) {
						// The report goes over the network, so it runs off the main thread.
						final PendingResult pending = goAsync();
						new Thread(new Runnable() {
							public void run() {
								// The method reported is the cached APPSFORYOUMETHOD preference,
								// not the AD_METHOD extra. report queues and sends only when the
								// feature bit and that method allow it.
								report(context, tracker, getMethod(context), "INSTALLED", "" + pkg);

								logInstall("installed" + pkg);
								tracker.sendEvent(eventCategory, "installed", pkg, 1);
								if (isFeatureEnabled(context)) {
									if (com.rennenia.applib.e.AppLibUtils.isOnline(context)) {
										// ActionReportTask.reportActions runs in addition to
										// report's own flush, behind the same feature bit and
										// online check.
										new ActionReportTask(context).reportActions();
									}
								}
								pending.finish();
							}
						}).start();
						
					} else {
						// not installed yet:
						String firstTime = intent.getStringExtra("FIRST_TIME");
						// On the first miss, re-arm once seven minutes out with FIRST_TIME set to
						// NOT, so the next miss ends the chain. The total wait is 3 + 7 = 10
						// minutes from scheduling.
						if (firstTime != null && firstTime.equals("FIRST_TIME")) {
							AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
							Intent newIntent = new Intent(context, A4UInstallVerifier.class);
							newIntent.putExtra("APP_PACKAGE", pkg);
							newIntent.putExtra("AD_METHOD", method);
							newIntent.putExtra("SND_PKG", snd_pkg);
							newIntent.putExtra("FIRST_TIME", "NOT");
							PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis()/1000, newIntent, PendingIntent.FLAG_ONE_SHOT);
							mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7 * 60 * 1000, pendingIntent);
						} else {
							// Reached on the second miss, or for any FIRST_TIME value other than
							// "FIRST_TIME". The result is sent as not installed and no further
							// check is scheduled.
							logInstall("not installed" + pkg);
							tracker.sendEvent(eventCategory, "not installed", pkg, 1);
						}
					}
					
				}
			}
		}
	}

}
