/*
 * Shows an ad-detail choice screen and reports the user's answer to the activity that started it.
 * The yes and no buttons return RESULT_OK with a boolean "go_ad" extra. The previous button just
 * closes the screen without setting a result, so the caller gets Android's default
 * RESULT_CANCELED. The home button opens mLockerPrivateActivity instead.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class AdDetailViewActivity extends Activity {

	Button previousButton;
	Button homeButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ad_detail_view);
		
		Button btnDetailNoAd = (Button) findViewById(R.id.btn_detail_no_ad);
		btnDetailNoAd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The launching intent itself carries the result, so any extras it already held go
				// back to the caller along with go_ad.
				Intent returnIntent = getIntent();
				returnIntent.putExtra("go_ad", false);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		Button btnDetailYesAd = (Button) findViewById(R.id.btn_detail_yes_ad);
		btnDetailYesAd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent returnIntent = getIntent();
				returnIntent.putExtra("go_ad", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		previousButton = (Button)findViewById(R.id.btn_previous);
		previousButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The home button's image is the per-site icon that Loading resolved from the saved site
		// code into AppState.siteIconId.
		homeButton = (Button) findViewById(R.id.home_private);
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), mLockerPrivateActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		homeButton.setBackgroundResource(AppState.siteIconId);
	}
}
