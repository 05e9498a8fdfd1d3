/*
 * Shows the help layout without a title bar. Back closes this screen, and home opens the main menu
 * screen and also closes this one.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Help screen from the settings: the help text with the back and home buttons of its siblings.
 */
public class HelpActivity extends Activity {
	Button homeButton;
	Button previousButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		previousButton = (Button) findViewById(R.id.btn_previous);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		homeButton = (Button) findViewById(R.id.home_private);
		// The home button takes the site's icon from shared AppState, so it matches the other
		// screens.
		homeButton.setBackgroundResource(AppState.siteIconId);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), mLockerPrivateActivity.class));
				// Finishing after the start keeps this screen off the back stack.
				finish();
			}
		});
	}
}
