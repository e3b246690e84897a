package com.rennenia.applib.recom;

import java.util.HashMap;

/**
 * A recommendable app with the concepts it shares with the user's apps and its summed score.
 */
public class AppRank
{
	public int appId;
	public float rank;
	public HashMap<String, Float> matches = new HashMap<String, Float>();

	public AppRank(int appId)
	{
		this.appId = appId;
	}
}
