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
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.c_2;
import org.altbeacon.beacon.f;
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
		AppState.cardType = "S001";
		AppState.areaCode = "G001";
	}

	@Test
	public void beaconSightingSetsTheUserAndOpensTheMenu() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useBeaconAllway", true).commit();
		AppState.isRegistered = true;
		Robolectric.buildService(BeaconServiceUser.class).create();
		c_2.a(app).see(Arrays.asList(new Beacon(f.e(UUID.toLowerCase()), f.e("100"), f.e("7"), -80),
				new Beacon(f.e(UUID), f.e("200"), f.e("8"), -50),
				new Beacon(f.e("11111111-2222-3333-4444-555555555555"), f.e("300"), f.e("9"), -10)));
		assertEquals("200", AppState.userName);
		assertEquals("8", AppState.userTeam);
		assertEquals(mLockerPrivateActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuRegistersForPushThenEnablesButtonsAndShowsTheNotice() throws Exception {
		ActivityController<mLockerPrivateActivity> controller = Robolectric.buildActivity(mLockerPrivateActivity.class).setup();
		mLockerPrivateActivity menu = controller.get();
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).handleIntent();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_notice) != null);
		assertTrue(server.requests.get(0).startsWith("` 01000000000 YAmPrivateLocker"));
		assertEquals(3, server.requests.size());
		assertTrue(menu.findViewById(R.id.my_private).isEnabled());
		assertTrue(menu.findViewById(R.id.nfc_private).isEnabled());
		assertTrue(menu.findViewById(R.id.delivery_private).isEnabled());

		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("12월 20일 보관함 점검이 있습니다.", ((TextView) notice.findViewById(R.id.text_notice)).getText().toString());
		click(notice.findViewById(R.id.text_check));
		click(notice.findViewById(R.id.btn_check));
		click(notice.findViewById(R.id.btn_confirm));
		assertEquals("000001", menu.getSharedPreferences("notice", Context.MODE_PRIVATE).getString("notice_id", ""));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				menu.getSharedPreferences("notice", Context.MODE_PRIVATE).getString("notice_date", ""));

		controller.pause().resume();
		await(() -> server.requests.size() == 5 && menu.requestThread == null);
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.text_notice) != null).count());
		controller.destroy();
	}

	@Test
	public void withoutARegisteredSiteTheReducedMenuShows() {
		AppState.cardType = "";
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
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("점검 안내", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		assertEquals("내일 점검합니다.", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
	}

	@Test
	public void tokenRefreshClearsTheSavedToken() {
		app.getSharedPreferences("token_registration", Context.MODE_PRIVATE).edit().putString("token_code", "old").commit();
		Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
		assertEquals("", app.getSharedPreferences("token_registration", Context.MODE_PRIVATE).getString("token_code", "x"));
	}
}
