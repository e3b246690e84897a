/*
 * Result screen: it reads the two names from the intent extras, draws a random match percentage
 * once per onCreate, and shows both with share and continue buttons. Sharing builds a plain text
 * and an HTML mail text from the same percentage. Continue and back both try to show an
 * interstitial through the base class. The ad listener's close or load-failure callback then opens
 * NamesActivity or MainActivity, and if no ad starts, the move happens at once. The static
 * adShowing flag tracks a pending ad across these paths.
 */
package com.rennenia.fingerprintlovescanner.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.applib.activity.ResourceIdProvider;
import com.rennenia.applib.activity.ThemedActivity;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.R;
import com.google.android.gms.ads.AdListener;

public class ResultActivity extends ThemedActivity implements ResourceIdProvider
{

	private String firstName;
	private String secondName;
	private int resultPercent;
	/**
	 * Static, so its value is shared by every ResultActivity instance and outlives a single
	 * screen. It is cleared when an ad closes or fails to load.
	 */
	private static boolean adShowing = false;
	private View loaderView;

	@Override
	protected boolean isBannerHidden()
	{
		return true;
	}
	
	private void initResultViews()
	{
		firstName = getIntent().getExtras().getString("FIRST_NAME");
		// A null or empty name falls back to a fixed label.
		firstName = firstName!= null && !firstName.isEmpty() ? firstName : "First";
		secondName = getIntent().getExtras().getString("SECOND_NAME");
		secondName = secondName!= null && !secondName.isEmpty() ? secondName : "Second Person";
		
		// Drawn once here, so the shown and the shared percentage stay the same until the activity
		// is recreated.
		resultPercent = randomResult();
		
		Typeface tface = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");
		TextView res = (TextView) findViewById(R.id.activity_result_names);
		res.setTypeface(tface);
		res.setText(firstName+" & "+secondName);
		
		res = (TextView) findViewById(R.id.activity_result_fit);
		res.setTypeface(tface);
		res.setText(R.string.activity_result_fit);
		
		res = (TextView) findViewById(R.id.activity_result_result);
		res.setTypeface(tface);
		res.setText(resultPercent+"%");
		
		res = (TextView) findViewById(R.id.activity_result_shareButton);
		res.setTypeface(tface);
		res.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareResult();
			}
		});
		
		Button cont = (Button) findViewById(R.id.activity_result_next_button);
		
		cont.setText(getResources().getString(R.string.activity_result_next));
		cont.setTypeface(tface);
		
		// Looked up before any click, so the loader overrides below can show it.
		loaderView = findViewById(R.id.loader);
		
		cont.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If adShowing is already true, the ad load is skipped and the else branch
				// navigates right away. Otherwise a true return means an ad is pending, and the
				// loader stays shown until the listener moves on.
				if (!adShowing && loadInterstitialWithTimeout(false, new AdListener()
				{
					@Override
					public void onAdClosed()
					{
						super.onAdClosed();
						adShowing = false;
						startActivity(new Intent(getApplicationContext(), NamesActivity.class));
						finish();
					}

					@Override
					public void onAdFailedToLoad(int errorCode)
					{
						super.onAdFailedToLoad(errorCode);
						startActivity(new Intent(getApplicationContext(), NamesActivity.class));
						finish();
						adShowing = false;
					}
				}, 10000L))
				{
					adShowing = true;
					showLoaderDialog();
				}
				else
				{
					soundActive = false;
					adShowing = false;
					startActivity(new Intent(getApplicationContext(), NamesActivity.class));
					finish();
				}
			}
		});
	}
	
	private void shareResult()
	{
		
		String subject = getString(R.string.applib_share_alerttitle);
		String body = getString(R.string.main_share_title);
		
		AppLibUtils.showShareDialog(this, subject, buildShareText(), body, buildShareMailText());
	}
	
	private String buildShareText()
	{
		Resources res = getResources();
		String shareString = res.getString(R.string.share_intro);
		String percent = resultPercent+"%";
		
		// For 75, this gives the intro, then 75% and the outro, each on its own line.
		shareString += "\n"+percent+"\n"+res.getString(R.string.share_outro);
		
		return shareString;
	}
	
	private String buildShareMailText()
	{
		Resources res = getResources();
		String shareString = res.getString(R.string.share_intro_mail);
		
		// The mail variant puts the percent in a bold HTML heading after a line break.
		String percent = "<br /><b><h2>"+resultPercent+"%</h2></b>";
		
		shareString += percent + res.getString(R.string.share_outro_mail);
		
		return shareString;
	}
	
	// one chance in four of 50-99, otherwise 30-99
	private int randomResult()
	{
		int percent = 0;
		
		// per runs from 1 to 4, so only 1 in 4 draws takes the higher range. For example,
		// Math.random() 0.1 gives per 1, and a second draw of 0.5 then gives 25 + 50 = 75.
		int per = (int) (Math.random() * 4) + 1;
		
		if(per <=1)
			percent = (int) (Math.random()*50)+50;
		else
			percent = (int) (Math.random()*70)+30;
		
		percent = percent >=100 ? 100 : percent;
		
		return percent;
	}

	@Override
	public int getResourceId()
	{
		return R.raw.background;
	}
	
	@Override
	protected void showLoaderDialog()
	{
		// The null guard covers calls made before initResultViews assigns loaderView.
		if(loaderView != null)
			loaderView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hideLoaderDialog()
	{
		if(loaderView != null)
			loaderView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_result);
		
		initResultViews();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// While an ad is pending, back only keeps adShowing set and does not navigate. Otherwise,
		// a started ad leaves the move to MainActivity to the listener, and a false return moves
		// at once.
		if (adShowing || loadInterstitialWithTimeout(true, new AdListener()
		{
			// Listen for ad events
			@Override
			public void onAdClosed()
			{

				super.onAdClosed();
				adShowing = false;
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				adShowing = false;
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		}, 10000L))
			adShowing = true;
		else
		{
			if(!adShowing)
			{
				soundActive = false;
				adShowing = false;
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		}
	}
	
}
