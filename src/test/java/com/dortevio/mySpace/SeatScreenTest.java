/*
 * Drives the main screen hkMain against the test server. Each test puts a logged-in user into
 * AppState, opens the screen and waits for its first server reply. It then checks the shown seat
 * and locker, the open key, refresh, the seat page and logout.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SeatScreenTest extends ServerTestBase {
	/**
	 * AppState keeps only the password hash. The wait ends once exactly one request has reached
	 * the server, serverThread has cleared and no spinner is left, so the overview texts are
	 * filled before the test reads them.
	 */
	private hkMain open(String id, String seat) throws Exception {
		AppState.userId = id;
		AppState.passwordHash = StartTest.hashOf("1234");
		AppState.seatInfo = seat;
		hkMain main = Robolectric.buildActivity(hkMain.class).setup().get();
		await(() -> server.requests.size() == 1 && main.serverThread == null && answered());
		return main;
	}


	@Test
	public void overviewShowsSeatAndLockerAndEnablesTheKey() throws Exception {
		hkMain main = open("hong", "A-12");
		assertEquals("A-12", text(main, R.id.text_seat));
		assertEquals("본관 2층 2026-12-01", text(main, R.id.text_box));
		assertTrue(main.findViewById(R.id.btn_open).isEnabled());
	}

	@Test
	public void overviewWithoutLockerOrSeatSaysSo() throws Exception {
		// With this user and the seat "0000", both texts show the not-assigned message and the
		// open key stays disabled.
		hkMain main = open("kim", "0000");
		assertEquals("배정된 좌석이 없습니다.", text(main, R.id.text_seat));
		assertEquals("배정된 함이 없습니다.", text(main, R.id.text_box));
		assertFalse(main.findViewById(R.id.btn_open).isEnabled());
	}

	@Test
	public void keyOpensTheLocker() throws Exception {
		hkMain main = open("hong", "A-12");
		click(main.findViewById(R.id.btn_open));
		assertEquals("사물함이 열렸습니다.", alertMessage());
		// Request 0 is the overview query made by open(), so the key press is the second request
		// the server logs.
		assertTrue(server.requests.get(1).contains("A0000000001007L01000000000"));
	}

	@Test
	public void refreshRunsTheLoginChainAgain() throws Exception {
		hkMain main = open("hong", "A-12");
		click(main.findViewById(R.id.refresh));
		// Refresh starts a new hkMain and finishes this one, so its server calls run again.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(hkMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void seatButtonOpensTheSeatPage() throws Exception {
		hkMain main = open("hong", "A-12");
		click(main.findViewById(R.id.btn_seat));
		assertEquals(seatView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The seat page is built directly rather than from the started intent, and reports
		// RESULT_OK during setup.
		seatView seat = Robolectric.buildActivity(seatView.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(seat).getResultCode());
	}

	@Test
	public void logoutClearsTheSavedIdAndOpensLogin() throws Exception {
		hkMain main = open("hong", "A-12");
		// An id is saved first so that logout visibly clears it to an empty string rather than
		// leaving the default "x".
		main.getSharedPreferences("login", 0).edit().putString("userID", "hong").commit();
		click(main.findViewById(R.id.btn_logout));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("", main.getSharedPreferences("login", 0).getString("userID", "x"));
		assertEquals("", AppState.userId);
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
