/*
 * Main menu screen: it gives the base ButtonActivity the view ids of its shop, share, like and
 * other-apps buttons, wires its own help, sound and start buttons, and counts launches in shared
 * preferences. onCreate sets the layout before initButtons looks up views, and it records the open
 * count and first-launch time before showRateUsPrompt reads them. The start button moves on to
 * NamesActivity and finishes this screen. The help button opens a fullscreen about dialog with the
 * app version and a feedback-mail action.
 */
package com.rennenia.fingerprintlovescanner.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.applib.activity.ButtonActivity;
import com.rennenia.applib.activity.ResourceIdProvider;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.R;

import java.util.concurrent.TimeUnit;

public class MainActivity extends ButtonActivity implements ResourceIdProvider {

	@Override
	protected int getRemoveAdsButtonId()
	{
		return R.id.main_shop_button;
	}
	
	@Override
	protected int getAboutButtonId()
	{
		// The share button's id is what the base class gets as its about button.
		return R.id.main_share_button;
	}
	
	@Override
	protected int getFacebookButtonId()
	{
		return R.id.main_fblike_button;
	}
	
	@Override
	protected int getOtherAppsButtonId()
	{
		return R.id.main_otherapps_button;
	}
	
	@Override
	protected void hideItems()
	{
		super.hideItems();
		// After the base class hides its items, the shop button is hidden too; its id is also the
		// one returned as the remove-ads button.
		findViewById(R.id.main_shop_button).setVisibility(View.GONE);
	}
	
	// background music resource
	@Override
	public int getResourceId()
	{
		return R.raw.background;
	}
	
	// shows the prompt only once, at least 20 hours after the first launch
	private void showRateUsPrompt()
	{
		if(!AppLibUtils.isRateUsDisabled(this))
		{
			// A stored first-launch time of 0 means none has been saved yet, so the prompt is
			// skipped.
			if(AppLibUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) != 0)
			{
				// 20 hours is 72,000,000 ms. For example, a first launch stored as 1,000 ms passes
				// this check only once the clock reads past 72,001,000 ms.
				if((System.currentTimeMillis() - AppLibUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) > TimeUnit.HOURS.toMillis(20)))
				{
					if(AppLibUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0)
					{
						if(isGameHelperEnabled())
						{
							if(!AppLibUtils.getPreferences(this).getBoolean("RATE_US_SHOWN", false))
							{
								// The prompt shown is shareApp(). RATE_US_SHOWN is written right
								// after it so that later launches skip it.
								shareApp();
								AppLibUtils.getPreferences(this).edit().putBoolean("RATE_US_SHOWN", true).apply();
								return;
							}
						}
						else
							return;
					}
				}
			}
		}
	}

	private void initButtons()
	{
		findViewById(R.id.main_help_button).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The help button opens the about dialog.
				showAboutDialog();

			}
		});

		Button musicButton = (Button) findViewById(R.id.main_sound_button);
		musicButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Toggles music and swaps the button background so its icon matches the new state.
				if (AppLibUtils.isMusicEnabled(MainActivity.this))
				{
					AppLibUtils.setMusicEnabled(MainActivity.this, false, getResourceId());

					v.setBackgroundResource(R.drawable.button_music_off_selector);
				}
				else
				{
					AppLibUtils.setMusicEnabled(MainActivity.this, true, getResourceId());
					v.setBackgroundResource(R.drawable.button_music_on_selector);
				}

			}
		});
		// Sets the starting icon from the saved setting, because the click listener only updates
		// it on a toggle.
		musicButton.setBackgroundResource(AppLibUtils.isMusicEnabled(MainActivity.this) ? R.drawable.button_music_on_selector : R.drawable.button_music_off_selector);


		findViewById(R.id.main_start_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				soundActive = false;
				startActivity(new Intent(getApplicationContext(), NamesActivity.class));
				// The menu is finished so it does not stay on the back stack behind NamesActivity.
				finish();
			}
		});

		// The same bold asset font is applied to the share and other-apps labels.
		Typeface face = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");
		((TextView) findViewById(R.id.main_share_button)).setTypeface(face);
		((TextView) findViewById(R.id.main_otherapps_button)).setTypeface(face);

	}
	
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState)
	{
		// initActivity is called here in place of super.onCreate, which is why the
		// missing-super-call lint check is suppressed.
		super.initActivity(savedInstanceState, 885, 0, 0);

		setContentView(R.layout.activity_main);

		initButtons();

		// The counter is raised before showRateUsPrompt runs, so APP_OPEN_TIME is at least 1 when
		// it is checked there.
		AppLibUtils.getPreferences(this).edit().putInt("APP_OPEN_TIME", AppLibUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) + 1).apply();
		// The first-launch time is written only once, while the stored value is still 0.
		if (AppLibUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) == 0)
			AppLibUtils.getPreferences(this).edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis()).apply();
		showRateUsPrompt();
	}

	@Override
	protected boolean shouldConfirmBackPress()
	{
		return true;
	}
	
	@Override
	protected boolean isBannerHidden()
	{
		return true;
	}
	
	protected void showAboutDialog()
	{

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);


		// The fullscreen dialog window is transparent.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		dialog.setContentView(R.layout.alert_aboutus);

		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo;
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

			// The version text joins the label, versionName and an integer resource. For example,
			// versionName 1.2 and integer 5 give the label followed by 1.2.5.
			String version = getString(R.string.applib_version_nr) + " " + packageInfo.versionName + "." + getResources().getInteger(R.integer.applib_version);
			((TextView) dialog.findViewById(R.id.about_version)).setText(version);
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			// If the package lookup fails, the version view keeps its layout text.
			e1.printStackTrace();
		}

		dialog.findViewById(R.id.about_us_close).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.about_email_exa).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The body reads "App: name v.version", then the OS release and the device model
				// on their own lines. If the version lookup fails, the v. part is left out.
				String bodyContent = "App: " + getString(R.string.app_name);
				String info = "Version: " + Build.VERSION.RELEASE;
				String model = "Model: " + Build.MODEL;
				try
				{
					PackageInfo pinfoPackage = getPackageManager().getPackageInfo(getPackageName(), 0);
					bodyContent += " v." + pinfoPackage.versionName;
				}
				catch (Exception e)
				{
				}
				bodyContent += "\n" + info;
				bodyContent += "\n" + model;
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("text/html");
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { MainActivity.this.getResources().getString(R.string.mail_addr) });
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				email.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------\n" + bodyContent);

				// A chooser lets the user pick the app that sends the mail.
				startActivity(Intent.createChooser(email, ""));
			}
		});

		dialog.show();

	}
	
}
