/*
 * Covers the launch screen Loading against the test server. The tests check the version check, the
 * download offer when the server names a newer version, automatic login from a saved id and hash,
 * and the alert when the server can't be reached. Looper time is advanced so that the launch goes
 * on to start the beacon service and the next screen.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends ServerTestBase {
	@Test
	public void startChecksVersionThenOpensLogin() throws Exception {
		Loading loading = start();
		// With the server's default version row the check ends in state 'N'.
		assertEquals('N', AppState.versionState);
		// Advancing the looper by a second runs delayed posts before the started service and
		// activity are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(BeaconServiceUser.class.getName(),
				shadowOf(loading).getNextStartedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void outdatedVersionOffersTheDownload() throws Exception {
		// The row now names 10002 and 10001 with a download link, so the positive button of the
		// alert opens that link.
		server.data.get("version").set(0, new String[] {"version", "10002", "10001", "http://127.0.0.1/new.apk"});
		Loading loading = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent download = shadowOf(loading).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/new.apk", download.getDataString());
	}

	@Test
	public void savedIdLogsInAutomatically() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("userID", "hong").putString("userPW", hashOf("1234")).commit();
		Loading loading = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The beacon service start is passed over; the wait ends at the first started activity
		// whose class name lacks "Beacon".
		await(() -> shadowOf(loading).peekNextStartedActivity() != null
				&& !shadowOf(loading).peekNextStartedActivity().getComponent().getClassName().contains("Beacon"));
		assertEquals(hkMain.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		// The login reply fills AppState.seatInfo with the saved user's seat.
		assertEquals("A-12", AppState.seatInfo);
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		server.stop();
		// Built directly rather than by start(), whose wait for a server request would never end
		// here.
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		assertEquals("서버와 연결할 수 없습니다.\n\n다시 시도해주세요.", alertMessage().trim());
		assertEquals(null, shadowOf(loading).getNextStartedActivity());
	}

	/**
	 * hashPassword stores its result in AppState.passwordHash instead of returning it, so this
	 * helper reads that field back, overwriting what it held.
	 */
	static String hashOf(String password) {
		AppState.hashPassword(password);
		return AppState.passwordHash;
	}
}
