/*
 * Service that builds app recommendations on each intent. It first refreshes the app concept
 * catalog from the server, then lists the user's non-system packages, newest first. A method from
 * 0 to 9 is stored in preferences and reused on later runs. Methods 1 to 9 sample installed
 * packages, fetch their concepts and rank catalog apps by the concepts they share; method 0 picks
 * catalog apps at random. The chosen app ids are saved, a RecomReportTask reports the run, and
 * A4UDownloader starts with the saved list.
 */
package com.rennenia.applib.recom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AppDescriptor;
import com.rennenia.applib.a4u.HttpJsonClient;
import com.rennenia.applib.e.AppLibUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomUpdater extends IntentService
{
	
	/**
	 * Orders AppRank by rank, highest first.
	 */
	private class ScoreComparator implements Comparator
	{
		public int compareByScore(AppRank c1, AppRank c2)
		{
			return c2.rank > c1.rank ? 1 : (c2.rank < c1.rank ? -1 : 0);
		}

		@Override
		public int compare(Object object, Object object2)
		{
			return compareByScore((AppRank)object, (AppRank)object2);
		}
	};
	
	/**
	 * Orders packages by first install time, newest first.
	 */
	private class InstallTimeComparator implements Comparator
	{
		public int compareByInstallTime(InstalledPackage c1, InstalledPackage c2)
		{
			return c2.firstInstallTime > c1.firstInstallTime ? 1 : (c2.firstInstallTime < c1.firstInstallTime ? -1 : 0);
		}

		@Override
		public int compare(Object object, Object object2)
		{
			return compareByInstallTime((InstalledPackage)object, (InstalledPackage)object2);
		}
	};
	
	private class InstalledPackage
	{
		public InstalledPackage(String packageName, long firstInstallTime)
		{
			this.packageName = packageName;
			this.firstInstallTime = firstInstallTime;
		}
		String packageName;
		long firstInstallTime;
	}
	
	/**
	 * Loaded on first use by getPrefs and kept afterwards.
	 */
	private SharedPreferences prefs;
	
	public RecomUpdater()
	{
		super("RecomUpdater Service");
	}

	/**
	 * Lowers the sample size so selectPackages never takes more packages than exist: methods 1-3
	 * take 15, 4-6 take 10 and 7-9 take 5. With 12 packages, method 2 becomes 5 and takes 10 at
	 * random; with 7 packages, it becomes 8. Below 5 packages it becomes 0 and null is returned.
	 * The change stays local, so the stored and reported method is unchanged.
	 */
	private List<String> choosePackages(List<String> installedPackages, int method)
	{
		// Short package lists move to a method that takes fewer packages
		if (method > 0)
			if (installedPackages.size() < 5)
				method = 0;
			else if (installedPackages.size() < 10 && method > 0)
				if (method < 4)
					method += 3*2;
				else if (method < 7)
					method += 3;
				else
					;
			else if (installedPackages.size() < 15 && method < 4)
				method += 3;
			else
				;
		
		return selectPackages(installedPackages, method);
	}
	
	/**
	 * Asks the server for apps newer than the highest stored AppId; each "con" entry carries
	 * AppId, AppPackage, Phrase and Relevance. Packages are deduplicated by AppId, so an app with
	 * three phrases yields one ExaAppPackages row and three ExaAppConcepts rows.
	 */
	private void updateConceptDb()
	{
		int lastAppId = RecomDatabase.getLastAppId(this);
		
		HttpJsonClient client = new HttpJsonClient();
		JSONObject result = client.postForm("http://api.example/recom/update_exa_db.php", new String[] { "last_id" } , new String[] { "" + lastAppId });
		
		if (result != null)
			if (result.has("con"))
				try
				{
					JSONArray cons = result.getJSONArray("con");
					HashMap<String, ContentValues> appPackages = new HashMap<String, ContentValues>();
					ContentValues[] conceptsCv = new ContentValues[cons.length()];
					for (int i = 0; i < cons.length(); i++)
					{
						JSONObject appConcept = cons.getJSONObject(i);
						if (!appPackages.containsKey(appConcept.getString("AppId")))
						{
							ContentValues packageCv = new ContentValues(2);
							packageCv.put("AppId", appConcept.getString("AppId"));
							packageCv.put("AppPackage", appConcept.getString("AppPackage"));
							appPackages.put(appConcept.getString("AppId"), packageCv);
						}
						conceptsCv[i] = new ContentValues(2);
						conceptsCv[i].put("AppId", appConcept.getString("AppId"));
						conceptsCv[i].put("Phrase", appConcept.getString("Phrase"));
						conceptsCv[i].put("Relevance", Float.parseFloat(appConcept.getString("Relevance")));
					}
					
					// The inserts run only after the whole array has parsed, so a JSONException
					// partway through stores nothing from this reply.
					ContentValues[] packageContents = new ContentValues[appPackages.size()];
					appPackages.values().toArray(packageContents);
					RecomDatabase.insertRows(this, "ExaAppPackages", packageContents);
					RecomDatabase.insertRows(this, "ExaAppConcepts", conceptsCv);
				}
				catch (JSONException e)
				{
				}
	}
	
	/**
	 * Concatenates each app's hex id in list order and stores it with the method. An empty list
	 * leaves the earlier recommendations in place.
	 */
	private void saveRecommendations(int method, List<AppRank> topApps)
	{
		if (topApps.size() > 0)
		{
			String apps = "";
			for(AppRank app : topApps)
			{
				apps += AppDescriptor.toHex(app.appId);
			}
			
			getPrefs().edit().putString("APPSFORYOULIST", apps).commit();
			getPrefs().edit().putInt("APPSFORYOUMETHOD", method).commit();
		}
	}
	
	/**
	 * Stores the server's phrases for appPackage in UserConcepts. Returns false only when the
	 * reply has "no_req"; a null reply, a reply without "con" or a JSONException still return
	 * true.
	 */
	private boolean fetchUserConcepts(String appPackage)
	{
		boolean result = true;
		
		HttpJsonClient client = new HttpJsonClient();
		JSONObject jsonResult = client.postForm("http://api.example/recom/get_concepts.php", new String[] { "Package" } , new String[] { "" + appPackage });
		
		if (jsonResult != null)
			if (jsonResult.has("no_req"))
				result &= false;
			else
				if (jsonResult.has("con"))
					try
					{
						JSONArray cons = jsonResult.getJSONArray("con");
						ContentValues[] conceptsCv = new ContentValues[cons.length()];
						for (int i = 0; i < cons.length(); i++)
						{
							JSONObject appConcept = cons.getJSONObject(i);
							conceptsCv[i] = new ContentValues(3);
							conceptsCv[i].put("AppPackage", appPackage);
							conceptsCv[i].put("Phrase", appConcept.getString("Phrase"));
							conceptsCv[i].put("Relevance", Float.parseFloat(appConcept.getString("Relevance")));
						}
						
						RecomDatabase.insertRows(this, "UserConcepts", conceptsCv);
					}
					catch (JSONException e)
					{
						Log.d("Exception ex","exce: " + e.getMessage());
					}

		return result;
	}
	
	/**
	 * Fetches concepts only for packages not yet in UserConcepts, so later runs reuse them. One
	 * "no_req" reply makes the result false, but the remaining packages are still fetched. Null
	 * input returns true.
	 */
	private boolean fetchConceptsFor(List<String> appsForYou)
	{
		boolean result = true;
		
		if (appsForYou != null)
		{
			List<String> userPackages = RecomDatabase.getUserPackages(this);
			List<String> appsForYouDiff = new LinkedList<String>(appsForYou);
			if (userPackages.size() > 0)
				appsForYouDiff.removeAll(userPackages);

			for(String appForYouDiff : appsForYouDiff)
				if (!fetchUserConcepts(appForYouDiff))
					result = false;

		}

		return result;
	}

	/**
	 * Skips system and updated system apps, and any package whose info can no longer be read.
	 */
	private List<String> getInstalledPackages()
	{
		PackageManager pkMgr = getPackageManager();
		List<ApplicationInfo> appList = AppLibUtils.getApplicationList(this, PackageManager.GET_META_DATA);
		List<InstalledPackage> nonSystemPackagesList = new LinkedList<InstalledPackage>(); 
		for(ApplicationInfo appInfo : appList)
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				;
			else 
			{
				PackageInfo packageInfo =null;
				try
				{
					packageInfo = pkMgr.getPackageInfo(appInfo.packageName, 0);
					nonSystemPackagesList.add(new InstalledPackage(appInfo.packageName, packageInfo.firstInstallTime));
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}

			}
				
		// Newest installs first
		Collections.sort(nonSystemPackagesList, new InstallTimeComparator());
		
		// With 31 packages the list drops to the newest 20; with 30, all of them stay.
		LinkedList<String> userPackagesList = new LinkedList<String>();

		for(InstalledPackage pkg : nonSystemPackagesList)
			userPackagesList.add(pkg.packageName);
		
		// Long lists drop the 11 oldest packages
		if (userPackagesList.size() > 30)
			return userPackagesList.subList(0, userPackagesList.size() - 11);
		else 
			return userPackagesList;
	}

	/**
	 * Works on the newest-first list. Methods 1, 4 and 7 take the oldest 15, 10 or 5, methods 3, 6
	 * and 9 take the newest, and methods 2, 5 and 8 take a random set without repeats. Any other
	 * method returns null. Each case needs at least its count of packages, which choosePackages
	 * provides.
	 */
	private List<String> selectPackages(List<String> installedPackages, int method)
	{
		List<String> result = new LinkedList<String>();
		// The random removals happen on this copy, so the caller's list is left unchanged.
		List<String> temp = new LinkedList<String>(installedPackages);
		Random rand = new Random();

		switch (method)
		{
			case 1:
				result = temp.subList(temp.size() - 15, temp.size());
				break;
			case 2:
				for (int i = 0; i < 15; i++)
					result.add(temp.remove(rand.nextInt(temp.size())));
				break;
			case 3:
				result = temp.subList(0, 15);
				break;
			case 4:
				result = temp.subList(temp.size() - 10, temp.size());
				break;
			case 5:
				for (int i = 0; i < 10; i++)
					result.add(temp.remove(rand.nextInt(temp.size())));
				break;
			case 6:
				result = temp.subList(0, 10);
				break;
			case 7:
				result = temp.subList(temp.size() - 5, temp.size());
				break;
			case 8:
				for (int i = 0; i < 5; i++)
					result.add(temp.remove(rand.nextInt(temp.size())));
				break;
			case 9:
				result = temp.subList(0, 5);
				break;
			default:
				result = null;
		}

		return result;
	}

	private SharedPreferences getPrefs()
	{
		if (prefs == null)
			return prefs = AppLibUtils.getPreferences(this);
		else
			return prefs;
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		LinkedList<AppRank> topApps;
		// The start time is taken before the catalog update, so the reported duration includes
		// that network time.
		long startTime = System.currentTimeMillis();
		// Obtain extended concept (phrases) dictionary to current state
		updateConceptDb();
		List<String> userPackagesList = getInstalledPackages();
		Random rand = new Random();
		int method;
		// The method is drawn once from 0 to 9 and stored, so later runs reuse it.
		if (getPrefs().contains("method")) 
			method = getPrefs().getInt("method", 0);
		else
			method = rand.nextInt(10);
		getPrefs().edit().putInt("method", method).commit();
		if (method > 0)
		{
			List<String> appsForYou = choosePackages(userPackagesList, method);
			// Null means fewer than 5 packages. If any fetch got "no_req", the run also stops
			// here: nothing is ranked, saved or reported, and the downloader gets the earlier
			// list.
			if (appsForYou != null)
				if (fetchConceptsFor(appsForYou))
				{
					HashMap<String, Float> knownConcepts = RecomDatabase.getConceptScores(this, appsForYou);
					List<AppRank> scoredApps = RecomDatabase.getAppsWithConcepts(this);
					float scoreSum = 0;
					for(AppRank app : scoredApps)
					{
						// Keeps only the phrases that the sampled packages share. Each phrase adds
						// catalog relevance times the user's summed relevance to the rank, so 0.5
						// and 0.7 add 0.35. Every retained key is in knownConcepts, so the lookup
						// below is never null.
						app.matches.keySet().retainAll(knownConcepts.keySet());
						if (app.matches.size() > 0)
							for(String concept : app.matches.keySet())
							{
								float conceptRel = app.matches.get(concept);
								float userPhraseRel = knownConcepts.get(concept);
								app.rank += conceptRel * userPhraseRel;
							}
					}
					
					Collections.sort(scoredApps, new ScoreComparator());
					// Duration is measured here, after scoring and sorting but before the per-app
					// package lookups.
					long recomTime = System.currentTimeMillis() - startTime;
					int matching = 0;
					int notInstalled = 0;
					float maxRelev = 0;
					float minRelev = 0;
					float avgRelev = 0;
					topApps = new LinkedList<AppRank>();
					for(AppRank app : scoredApps)
					{
						// Apps ranked above zero but already among the sampled packages are left
						// out of the results. notInstalled counts every positive-ranked app whose
						// package is not in the installed list.
						if (app.rank > 0)
						{
							String appForYou = RecomDatabase.getAppPackage(this, app.appId);
							if (!appsForYou.contains(appForYou))
							{
								scoreSum += app.rank;
								topApps.add(app);
								matching++;
								// A minRelev of 0 means unset, so the first kept rank sets it and
								// later lower ranks replace it.
								if (minRelev == 0)
									minRelev = app.rank;
								else if (minRelev > app.rank)
									minRelev = app.rank;
								
								if (maxRelev < app.rank)
									maxRelev = app.rank;
							}
							if (!userPackagesList.contains(appForYou))
								notInstalled++;
						}
					}
					
					avgRelev = topApps.size() > 0 ? scoreSum / topApps.size() : 0;
					saveRecommendations(method, topApps);
					RecomReportTask recomReport = new RecomReportTask(method, matching, notInstalled, recomTime, maxRelev, avgRelev, minRelev, topApps);
					recomReport.send();
				}
		}
		else
		{
			// Method 0 takes up to 10 random catalog apps without repeats, reporting zero matching
			// and relevance values and no rank list.
			List<AppRank> allApps = RecomDatabase.getAppsWithConcepts(this);
			topApps = new LinkedList<AppRank>();
			for (int i = 0; i < 10 && allApps.size() > 0; i++)
				topApps.add(allApps.remove(rand.nextInt(allApps.size())));
			long recomTime = System.currentTimeMillis() - startTime;
			int matching = 0;
			int notInstalled = 0;
			float avgRelev = 0;
			float maxRelev = 0;
			float minRelev = 0;
			for (AppRank app : topApps)
				if (!userPackagesList.contains(RecomDatabase.getAppPackage(this, app.appId)))
					notInstalled++;

			saveRecommendations(method, topApps);
			RecomReportTask recomReport = new RecomReportTask(method, matching, notInstalled, recomTime, maxRelev, avgRelev, minRelev, null);
			recomReport.send();

		}

		// Reads the list saved in this run or an earlier one, or "" if none was ever saved, and
		// passes it to A4UDownloader.
		String generatedRecom = getPrefs().getString("APPSFORYOULIST", "");
		startService(new Intent(this, A4UDownloader.class).putExtra("GENERATED_RECOM", generatedRecom));
	}

}
