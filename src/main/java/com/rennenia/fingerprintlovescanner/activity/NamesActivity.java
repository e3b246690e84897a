/*
 * Name entry screen: it styles the prompt, the two name fields and the start button with a bold
 * asset font. On start it passes both names to ScanActivity and finishes itself. Back returns to
 * MainActivity, and the screen uses the same background music resource as the menu.
 */
package com.rennenia.fingerprintlovescanner.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennenia.applib.activity.ResourceIdProvider;
import com.rennenia.applib.activity.ThemedActivity;
import com.rennenia.fingerprintlovescanner.R;

public class NamesActivity extends ThemedActivity implements ResourceIdProvider
{
	private EditText firstNameField;
	private EditText secondNameField;
	
	@Override
	protected boolean isBannerHidden()
	{
		return true;
	}
	
	private void initNameViews()
	{
		Typeface tface = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");
		((TextView)findViewById(R.id.activity_names_descr)).setTypeface(tface);
		firstNameField = (EditText) findViewById(R.id.activity_names_first);
		firstNameField.setTypeface(tface);
		secondNameField = (EditText) findViewById(R.id.activity_names_second);
		secondNameField.setTypeface(tface);
		// When the second field loses focus, the soft keyboard is hidden using that field's window
		// token.
		secondNameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus){
					Log.i("FOCUS", "FCL");
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(secondNameField.getWindowToken(), 0);
				}
			}
		});
		
		Button sButton = (Button)findViewById(R.id.layout_names_start_button);
		sButton.setTypeface(tface);
		
		sButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String firstName = firstNameField.getText().toString().trim();
				// Input is trimmed first, so a name made only of spaces also falls back to the
				// default string resource.
				firstName = firstName.length()<1 ?getResources().getString(R.string.activity_names_first) : firstName;
				String secondName = secondNameField.getText().toString().trim();
				secondName = secondName.length()<1 ?getResources().getString(R.string.activity_names_second) : secondName;
				soundActive = false;
				// FIRST_NAME and SECOND_NAME are the same extra keys that ResultActivity reads.
				startActivity(new Intent(getApplicationContext(), ScanActivity.class).putExtra("FIRST_NAME", firstName).putExtra("SECOND_NAME", secondName));
				finish();
			}
		});
	}

	@Override
	public int getResourceId()
	{
		return R.raw.background;
	}
	
	@Override
	public void onBackPressed()
	{
		// MainActivity is started and this screen is finished before the default back handling
		// runs.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		soundActive = false;
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_names);
		initNameViews();
	}
	
}
