/*
 * Background task that posts the action records stored in AppDataStore to a report URL and clears
 * them once the server confirms. The constructor reads the records once. sendReport then turns
 * them into JSON on the worker thread and sends them as a single form field. The server's JSON
 * reply decides whether the stored records are removed.
 */
package com.rennenia.applib.recom;

import android.content.Context;
import android.os.AsyncTask;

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

import com.rennenia.applib.a4u.AppDataStore;

public class ActionReportTask extends AsyncTask<Void, Integer, Void>
{

	private final String reportUrl = "http://api.example/mobile/action_report.php";
	private static String userAgent = "APPLIB/APPS 4 YOU";
	private Context context;
	private ActionRecord[] actions;
	
	/**
	 * Takes the stored records now, so records stored after construction wait for a later task.
	 */
	public ActionReportTask(Context context)
	{
		this.context = context;
		actions = AppDataStore.getActionReports(context);
	}
	
	/**
	 * Builds {"report":{"actions":[{"Method","Action","Package"},...]}} and posts it as the form
	 * field "report" with the fixed user agent.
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
				
				JSONArray jactions = new JSONArray();
				// With no records the "actions" key is left out, and the report object is sent
				// empty.
				if (actions != null && actions.length > 0)
				{
					for (ActionRecord action : actions)
					{
						JSONObject jaction = new JSONObject();
						jaction.put("Method", action.method);
						jaction.put("Action", action.action);
						jaction.put("Package", action.packageName);
						jactions.put(jaction);
					}
					jreport.put("actions", jactions);
				}

				main.put("report", jreport);
				post = new HttpPost(reportUrl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("report", main.toString()));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				HttpResponse response = client.execute(post);
				InputStream is = response.getEntity().getContent();
				// Reads the reply line by line as ISO-8859-1 and adds a "\n" back after each line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				
				is.close();
				String result = sb.toString();
				JSONObject jsonResult = new JSONObject(result);
				// Stored records are cleared only when the reply has result equal to 1. Any other
				// reply, a non-JSON reply or a network error keeps them for the next report.
				if (jsonResult != null && jsonResult.has("result") && jsonResult.getInt("result") == 1)
					AppDataStore.clearActionReports(context);
					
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
			// Runs on every path, including the early return, so the client's connections are
			// released each time.
			client.getConnectionManager().shutdown();
		}

		return null;
	}
	
	/**
	 * Starts the task only when there is something to send. An AsyncTask instance can be executed
	 * once, so each report needs a new task.
	 */
	public void reportActions()
	{
		if(actions != null && actions.length > 0)
			execute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return sendReport(params);
	}
}
