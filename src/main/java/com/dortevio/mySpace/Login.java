/*
 * The login button stores the entered id and the password hash in shared AppState first, then
 * starts a LoginManager request on this activity.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Login screen: the id and the SHA-512 hash of the password go to LoginManager, which opens
 * hkMain on success and shows the server's message otherwise.
 */
public class Login extends Activity {
	EditText idText;
	EditText passwordText;
	Button loginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);

		idText = (EditText) findViewById(R.id.edit_id);
		passwordText = (EditText) findViewById(R.id.edit_password);
		loginButton = (Button) findViewById(R.id.btn_login);

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The id is trimmed of surrounding spaces, but the password is passed exactly as
				// typed, spaces included.
				AppState.userId = idText.getText().toString().trim();
				AppState.hashPassword(passwordText.getText().toString());
				// The byte argument and the "Login" tag go to LoginManager unchanged; each tap
				// makes a new manager.
				new LoginManager(Login.this, "Login").startRequest((byte) 0xAB);
			}
		});
	}
}
