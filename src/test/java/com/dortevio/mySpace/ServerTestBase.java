/*
 * Base for the Robolectric screen tests. Before each test it starts a LockerServer on a free local
 * port and resets the static AppState; afterwards it stops that server and any silent socket. Its
 * helpers click views, read texts and alert messages, and await conditions by running the main
 * looper in frame-sized steps until the server's reply has been handled. Subclasses call start()
 * or build a screen, then await or read what it shows.
 */
package com.dortevio.mySpace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lockerserver.LockerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh locker server stand-in loaded from its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected LockerServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort() then reports, so tests never
		// collide on a fixed one.
		server = LockerServer.start(0, LockerServer.DATA_FILE);
		// All three server hosts point at the loopback address, but only the locker port is set to
		// this server's.
		AppState.lockerServerHost = "127.0.0.1";
		AppState.payServerHost = "127.0.0.1";
		AppState.seatServerHost = "127.0.0.1";
		AppState.lockerServerPort = server.getPort();
		// AppState is static and outlives a test: start each from a fresh launch's values.
		AppState.userId = AppState.passwordHash = AppState.seatInfo = "";
		AppState.isBeaconServiceRunning = AppState.fromAccountSelType = AppState.isPayOk = AppState.isPaid = AppState.isBeaconInRange = false;
		// A normal permission, granted at install as the device does.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Only silentServer() sets silent, so most tests have nothing to close here.
		if (silent != null) {
			silent.close();
		}
	}

	private ServerSocket silent;

	/** Points the app at a server that takes each connection and never answers it. */
	protected void silentServer() throws Exception {
		// accept() is never called on this socket, so connections wait in its backlog of 50: the
		// app connects but never gets a reply.
		silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		AppState.lockerServerPort = silent.getLocalPort();
	}

	/** How many alerts have said that the connection was lost. */
	protected static long lostConnections() {
		// ProgressDialog extends AlertDialog, so spinners are ruled out before the message is
		// compared with the connection-lost text.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)
				&& "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	/** Launches the app as the device does and waits for its version check. */
	protected Loading start() {
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		// The version check is done once one request has reached the server, connectThread has
		// cleared and no spinner shows.
		await(() -> server.requests.size() == 1 && loading.connectThread == null && answered());
		return loading;
	}

	/** Picks a payment method on the choice screen that the caller's screen opened, then returns to that screen. */
	protected static void choosePayment(ActivityController<? extends Activity> caller, int method) {
		Activity screen = caller.get();
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The choice screen is built from the intent the caller started, and the view whose id is
		// method is clicked on it.
		click(Robolectric.buildActivity(mAccountSelTypeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get()
				.findViewById(method));
		// Pausing and resuming the caller sends it through onResume, as when the user comes back
		// from the choice screen.
		caller.pause().resume();
	}

	/** Clicks as a user does, then runs what the click posted. */
	protected static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the alert on the screen. */
	protected static void confirm() {
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** True once no spinner shows, so the reply that the screen waited for has been handled. */
	protected static boolean answered() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// Also true when no dialog has been shown, since null is not a ProgressDialog.
		return !(latest instanceof ProgressDialog) || !latest.isShowing();
	}

	/** Waits for an alert (not a spinner) on the screen and gives its message. */
	protected static String alertMessage() {
		// A spinner is an AlertDialog too, so it is excluded here; otherwise a spinner's message
		// could be returned.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Runs the main looper a frame at a time until the condition holds, so that the screen settles
	 * between replies as it does on a device, where a reply takes longer than a frame.
	 */
	protected static void await(BooleanSupplier condition) {
		await(condition, 5000);
	}

	protected static void await(BooleanSupplier condition, long millis) {
		// The deadline uses the real clock, while each step advances the looper's clock by 16 ms.
		// Server threads running in real time therefore get up to five seconds by default to
		// reply.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		// A last check after the loop lets a condition that came true on the final step pass.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
		// One more idle runs whatever the last step posted, so the screen has settled when await
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
