/*
 * Tests the beacon-driven path to the menu screen, the menu's start-up requests and notice dialog,
 * push notifications and push token storage. see() feeds beacon sightings straight to the
 * AltBeacon notifiers. Started activities and services are picked up from the Robolectric shadows
 * and run by hand. @Before sets AppState to a registered site and group on a Bluetooth LE device
 * with the adapter on.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends ServerTestBase {
	private static final String UUID = "9208DF5F-1D0B-4FAB-A86B-8624027D30E2";
	private Application app;

	@Before
	public void deviceWithBluetooth() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppState.siteCode = "S001";
		AppState.groupCode = "G001";
	}

	private int menusStarted() {
		int count = 0;
		// Draining every queued start means a later call counts only the menus started since this
		// one.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			count += started.getComponent().getClassName().equals(mLockerPrivateActivity.class.getName()) ? 1 : 0;
		}
		return count;
	}

	private static Beacon beacon(String id1, String id2, String id3, int rssi) {
		return new Beacon.Builder().setId1(id1).setId2(id2).setId3(id3).setRssi(rssi).build();
	}

	/**
	 * One scan cycle as the library reports it (there is no radio here): the monitored regions are
	 * entered, the ranged ones get the beacons they match.
	 */
	private void see(List<Beacon> beacons) {
		BeaconManager manager = BeaconManager.getInstanceForApplication(app);
		for (Region region : manager.getMonitoredRegions()) {
			manager.getMonitoringNotifiers().forEach(notifier -> notifier.didEnterRegion(region));
		}
		for (Region region : manager.getRangedRegions()) {
			List<Beacon> inRegion = beacons.stream().filter(region::matchesBeacon).collect(Collectors.toList());
			manager.getRangingNotifiers().forEach(notifier -> notifier.didRangeBeaconsInRegion(inRegion, region));
		}
	}

	@Test
	public void newInstallOpensTheMenuOnEachSighting() {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Robolectric.buildService(BeaconServiceUser.class, shadowOf(app).getNextStartedService()).create();
		// Three beacons: the given UUID in lower case at -80, the same UUID in upper case at -50,
		// and another UUID at -10.
		List<Beacon> beacons = Arrays.asList(beacon(UUID.toLowerCase(), "100", "7", -80), beacon(UUID, "200", "8", -50),
				beacon("11111111-2222-3333-4444-555555555555", "300", "9", -10));
		see(beacons);
		// The expected major and minor are those of the -50 beacon, not the stronger -10 beacon of
		// the other UUID nor the weaker -80 one.
		assertEquals("200", AppState.beaconMajor);
		assertEquals("8", AppState.beaconMinor);
		int first = menusStarted();
		assertTrue(first > 0);
		// A second identical sighting must start no further menu.
		see(beacons);
		assertEquals(first, menusStarted());
	}

	/** Opens the menu, which registers for push, then asks for the lockers in use and the notice. */
	private ActivityController<mLockerPrivateActivity> openMenu() {
		ActivityController<mLockerPrivateActivity> controller = Robolectric.buildActivity(mLockerPrivateActivity.class).setup();
		// The menu starts the push registration service, and the test runs it by hand because
		// Robolectric does not run started services.
		Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
		// Returns only once all three requests are sent and answered, with no request thread left.
		await(() -> server.requests.size() == 3 && controller.get().requestThread == null && answered());
		return controller;
	}

	private void confirmNotice(boolean tick) {
		Dialog notice = ShadowDialog.getLatestDialog();
		if (tick) {
			click(notice.findViewById(R.id.btn_check));
			assertEquals(R.drawable.icon_check, shadowOf(notice.findViewById(R.id.btn_check).getBackground()).getCreatedFromResId());
		}
		click(notice.findViewById(R.id.btn_confirm));
	}

	private long notices() {
		// Counts notice dialogs among all the dialogs shown, so repeated showings add up.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.text_notice) != null).count();
	}

	@Test
	public void menuRegistersForPushThenEnablesButtonsAndShowsTheNotice() throws Exception {
		ActivityController<mLockerPrivateActivity> controller = openMenu();
		mLockerPrivateActivity menu = controller.get();
		// The first request sent is the push registration.
		assertTrue(server.requests.get(0).startsWith("` 01000000000 YAmPrivateLocker"));
		assertTrue(menu.findViewById(R.id.my_private).isEnabled());
		assertTrue(menu.findViewById(R.id.nfc_private).isEnabled());
		assertTrue(menu.findViewById(R.id.delivery_private).isEnabled());
		assertEquals("12월 20일 보관함 점검이 있습니다.", text(ShadowDialog.getLatestDialog(), R.id.text_notice));

		// An untouched box lets the notice show again; one tap keeps it away today.
		confirmNotice(false);
		// Pausing and resuming the menu sends its two start-up requests again, giving five in all.
		controller.pause().resume();
		await(() -> server.requests.size() == 5 && menu.requestThread == null && answered());
		assertEquals(2, notices());
		confirmNotice(true);
		// Ticking the box stores the notice id and today's date in the "notice" preferences.
		assertEquals("000001", menu.getSharedPreferences("notice", Context.MODE_PRIVATE).getString("notice_id", ""));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				menu.getSharedPreferences("notice", Context.MODE_PRIVATE).getString("notice_date", ""));
		controller.pause().resume();
		await(() -> server.requests.size() == 7 && menu.requestThread == null && answered());
		// Still two: the stored id and date keep the notice away even though the requests are sent
		// again.
		assertEquals(2, notices());
		controller.destroy();
	}

	@Test
	public void withoutARegisteredSiteTheReducedMenuShows() {
		AppState.siteCode = "";
		// A token is already stored and the site code is empty; the menu then sends nothing and
		// disables the site-bound button.
		app.getSharedPreferences("token_registration", Context.MODE_PRIVATE).edit().putString("token_code", "t").commit();
		ActivityController<mLockerPrivateActivity> controller = Robolectric.buildActivity(mLockerPrivateActivity.class).setup();
		assertFalse(controller.get().findViewById(R.id.my_private).isEnabled());
		assertTrue(controller.get().findViewById(R.id.delivery_private).isEnabled());
		assertEquals(0, server.requests.size());
		controller.destroy();
	}

	@Test
	public void pushMessageIsShownAsANotification() {
		Intent push = new Intent().putExtra("title", "점검 안내").putExtra("message", "내일 점검합니다.");
		// The title and message extras become the first notification's title and text.
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("점검 안내", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		assertEquals("내일 점검합니다.", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
	}

	@Test
	public void tokenIsKeptThenClearedOnRefresh() {
		ActivityController<mLockerPrivateActivity> controller = openMenu();
		SharedPreferences saved = app.getSharedPreferences("token_registration", Context.MODE_PRIVATE);
		// After registration, the stored token equals AppState.pushToken.
		assertEquals(AppState.pushToken, saved.getString("token_code", ""));
		assertFalse(AppState.pushToken.isEmpty());
		Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
		// The "x" default shows that the key is kept with an empty value rather than removed.
		assertEquals("", saved.getString("token_code", "x"));
		controller.destroy();
	}
}
