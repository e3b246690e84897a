/*
 * Background task that posts one recommendation run's summary to a report URL: the method, counts,
 * duration, relevance range and, when given, each ranked app. The summary is fixed at construction
 * and serialized in sendReport on the worker thread. The server's reply is read but not used.
 */
package com.rennenia.applib.recom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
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

public class RecomReportTask extends AsyncTask<Void, Integer, Void>
{
	
	private final String reportUrl = "http://api.example/mobile/recom_report.php";
	private static String userAgent = "APPLIB/APPS 4 YOU";
	/**
	 * Summary values come from RecomUpdater; for the random method, matching and the relevances
	 * are zero and appRanks is null.
	 */
	private int method;
	private int matching;
	private int notInstalled;
	private long duration;
	private float maxRelev;
	private float avgRelev;
	private float minRelev;
	private LinkedList<AppRank> appRanks;
	
	public RecomReportTask(int method, int matching, int notInstalled, long duration, float maxRelev, float avgRelev, float minRelev, LinkedList<AppRank> appRanks)
	{
		this.method = method;
		this.matching = matching;
		this.notInstalled = notInstalled;
		this.duration = duration;
		this.maxRelev = maxRelev;
		this.avgRelev = avgRelev;
		this.minRelev = minRelev;
		this.appRanks = appRanks;
	}
	
	/**
	 * Sends {"report":{...}} as the single form field "report" with the fixed user agent. A
	 * JSONException abandons the send without any output.
	 */
	protected Void sendReport(Void... params)
	{
		HttpClient client = new DefaultHttpClient();
		HttpPost post;
		
		
		
		try
		{
			JSONObject main = null;
			JSONObject jreport = null;
			try
			{
				main = new JSONObject();
				jreport = new JSONObject();
				
				JSONArray jranks = new JSONArray();
				jreport.put("Method", method);
				jreport.put("Matching", matching);
				jreport.put("NotInstalled", notInstalled);
				jreport.put("MinRelev", minRelev);
				jreport.put("AvgRelev", avgRelev);
				jreport.put("MaxRelev", maxRelev);
				jreport.put("Duration", duration);
				
				// With no ranked apps the "AppsRanks" key is left out rather than sent as an empty
				// array.
				if (appRanks != null && appRanks.size() > 0)
				{
					for (AppRank app : appRanks)
					{
						JSONObject jrank = new JSONObject();
						
						jrank.put("AppId", app.appId);
						jrank.put("Rank", app.rank);
						// RecomUpdater trims matches to the phrases shared with the user's sampled
						// packages, so this is the count of shared phrases.
						jrank.put("MatchCnt", app.matches.size());
						jranks.put(jrank);
					}
					
					jreport.put("AppsRanks", jranks);
				}
				
				main.put("report", jreport);
				post = new HttpPost(reportUrl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("report", main.toString()));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				HttpResponse response = client.execute(post);
				InputStream is = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// The reply is drained into sb and then discarded.
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				
				is.close();
				
			}
			catch (JSONException e)
			{
			}
			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Releases the client's connections on every path, including the early return.
			client.getConnectionManager().shutdown();
		}

		return null;
	}
	
	/**
	 * Runs the task in the background. An instance can execute only once, so each report needs a
	 * new RecomReportTask.
	 */
	public void send()
	{
		execute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return sendReport(params);
	}
}
