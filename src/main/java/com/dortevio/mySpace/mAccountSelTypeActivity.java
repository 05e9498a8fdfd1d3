/*
 * Lets the user pick one of two payment methods and passes the choice back through AppState rather
 * than a result Intent. Choosing a method sets accountSelType to 1 or 2 and fromAccountSelType to
 * true, then closes the screen. A method is offered only when its key ("payco" or "kiosk") is
 * contained in AppState.payMethods. Previous simply closes, and home opens mLockerPrivateActivity.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class mAccountSelTypeActivity extends Activity implements View.OnClickListener{

	Button homeButton;
	Button paycoButton;
	Button kioskButton;
	Button previousButton;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.accountseltype_activity);

	paycoButton = (Button) findViewById(R.id.btn_payco);
	kioskButton = (Button) findViewById(R.id.btn_bypc);

	paycoButton.setOnClickListener(this);
	kioskButton.setOnClickListener(this);

	// Swaps the pressed and released images. Returning false lets the click listener still receive
	// the tap.
	paycoButton.setOnTouchListener(new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				paycoButton.setBackgroundResource(R.drawable.btn_payco_dn);
			}

			if (event.getAction() != MotionEvent.ACTION_UP) return false;
				paycoButton.setBackgroundResource(R.drawable.btn_payco_up);
			return false;
		}
	} );


	kioskButton.setOnTouchListener(new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				kioskButton.setBackgroundResource(R.drawable.btn_controlpay_dn);
			}

			if (event.getAction() != MotionEvent.ACTION_UP) return false;

				kioskButton.setBackgroundResource(R.drawable.btn_controlpay_up);

			return false;
		}
	});

	previousButton = (Button)findViewById(R.id.btn_previous);

	// 뒤로

	previousButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			finish();
		}
	});

	homeButton = (Button)findViewById(R.id.home_private);
	homeButton.setBackgroundResource(AppState.siteIconId);

	// HOME으로

	homeButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(getApplicationContext(),mLockerPrivateActivity.class);
			startActivity(intent);

			finish();
		}
	});

	// A method missing from payMethods gets a disabled button with the disabled image, so it can
	// never reach onClick.
	if (AppState.payMethods.contains("payco")) {
		paycoButton.setEnabled(true);
		paycoButton.setBackgroundResource(R.drawable.btn_payco_up);
	} else {
		paycoButton.setEnabled(false);
		paycoButton.setBackgroundResource(R.drawable.btn_payco_disable);
	}

	if (AppState.payMethods.contains("kiosk")) {
		kioskButton.setEnabled(true);
		kioskButton.setBackgroundResource(R.drawable.btn_controlpay_up);
	} else {
		kioskButton.setEnabled(false);
		kioskButton.setBackgroundResource(R.drawable.btn_controlpay_disable);
	}
}

/**
 * The caller reads accountSelType after this screen closes. mAccountByPcActivity clears
 * fromAccountSelType again when it resumes or when payment succeeds.
 */
public void onClick(View v) {
	if (v.getId() == R.id.btn_payco) {
		AppState.accountSelType = 1;
		AppState.fromAccountSelType = true;
		finish();
	} else if (v.getId() == R.id.btn_bypc) {
		AppState.accountSelType = 2;
		AppState.fromAccountSelType = true;
		finish();
	}
}

@Override
public void onDestroy() {
	super.onDestroy();
}

@Override
public void onResume(){
		super.onResume();
}

}
