/*
 * Drives the login screen against the ServerTestBase server: a matching id and password lead to
 * hkMain with the user details filled in, and a wrong password keeps the screen.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ServerTestBase {
	private Login logIn(String id, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edit_id)).setText(id);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		click(login.findViewById(R.id.btn_login));
		return login;
	}

	@Test
	public void loginOpensTheSeatScreenWithNameTeamAndSeat() throws Exception {
		Login login = logIn("hong", "1234");
		// The login answer arrives asynchronously, so the test waits for the started activity
		// before reading it.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(hkMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("홍길동", AppState.userName);
		assertEquals("개발팀", AppState.userTeam);
		assertEquals("A-12", AppState.seatInfo);
		// A successful login also saves the id under "userID" in the "login" preferences.
		assertEquals("hong", login.getSharedPreferences("login", 0).getString("userID", ""));
	}

	@Test
	public void wrongPasswordShowsTheServerTextAndStays() throws Exception {
		Login login = logIn("hong", "9999");
		assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", alertMessage());
		// Null means nothing was started, so a failed login stays on this screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
