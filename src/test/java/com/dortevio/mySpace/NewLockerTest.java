/*
 * Tests the screens for taking a new locker and for parcels: box selection and occupancy grids,
 * new registration, extension, parcel pickup by SMS code and opening by NFC tag. The screens read
 * the chosen locker from the "area_registration" preferences, which selectLocker writes directly.
 * They talk to the ServerTestBase server, whose server.data tables are read back to check results.
 * Each test starts with the site and group codes of a registered site in AppState.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class NewLockerTest extends ServerTestBase {
	@Before
	public void registeredSite() {
		AppState.siteCode = "S001";
		AppState.groupCode = "G001";
	}



	private static int background(View view) {
		// Returns the resource id the view's background was created from, which tells used, empty
		// and selected boxes apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The selected locker, as the screen before leaves it in the "area_registration" preferences. */
	private static void selectLocker(String area, String box) {
		RuntimeEnvironment.getApplication().getSharedPreferences("area_registration", Context.MODE_PRIVATE).edit()
				.putString("sitecode", "S001").putString("groupcode", "G001").putString("areacode", area)
				.putString("areaname", "본관").putString("boxno", box).putString("startdate", "2026-12-01 09:00:00")
				.putString("enddate", "2099-01-01 09:00:00").commit();
	}

	private String[] locker(String area, String box) {
		// Columns 2 and 3 of a "locker" row hold the area and the box number.
		return server.data.get("locker").stream().filter(l -> l[2].equals(area) && l[3].equals(box)).findFirst().orElse(null);
	}

	@Test
	public void boxSelectShowsTheGridAndAFreeBoxLeadsToRegistration() {
		LockerBoxSelectActivity select = Robolectric.buildActivity(LockerBoxSelectActivity.class).setup().get();
		// The grid is ready once the first box button exists and the box request has finished.
		await(() -> select.boxButtons[0] != null && select.requestThread == null);
		assertEquals(2, ((Spinner) select.findViewById(R.id.spiner_groupname)).getCount());
		ViewGroup page = (ViewGroup) ((FrameLayout) select.findViewById(R.id.framelayout_box)).getChildAt(0);
		// There is one button per box, nine on the first page.
		assertEquals(9, page.getChildCount());
		assertEquals(R.drawable.box_used, background(select.boxButtons[2]));
		assertEquals(R.drawable.box_empty, background(select.boxButtons[0]));

		click(select.boxButtons[2]);
		// A used box is not selectable, so the selected-box label stays empty.
		assertEquals("", text(select, R.id.select_box));
		click(select.boxButtons[0]);
		await(() -> !text(select, R.id.tv_lokcer_size).isEmpty());
		assertEquals("30 x 40 x 50 (cm)", text(select, R.id.tv_lokcer_size));
		// Once its size is shown, the chosen free box switches to the selected drawable.
		assertEquals(R.drawable.box_select, background(select.boxButtons[0]));
		click(select.findViewById(R.id.btn_registration));
		assertEquals(LockerNewRegistrationActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		// The chosen area is saved for the registration screen.
		assertEquals("A0000000001", select.getSharedPreferences("area_registration", 0).getString("areacode", ""));
	}

	@Test
	public void aBoxChosenInOneAreaIsDroppedWhenTheAreaChanges() {
		LockerBoxSelectActivity select = Robolectric.buildActivity(LockerBoxSelectActivity.class).setup().get();
		await(() -> select.boxButtons[0] != null && select.requestThread == null);
		click(select.boxButtons[0]);
		await(() -> !text(select, R.id.tv_lokcer_size).isEmpty());
		((Spinner) select.findViewById(R.id.spiner_groupname)).setSelection(1);
		// The second area has four boxes, and the wait also covers its answer before registering
		// is tried.
		await(() -> select.boxCount == 4 && answered());
		click(select.findViewById(R.id.btn_registration));
		// The box chosen earlier no longer counts, so registration asks for a box.
		assertEquals("보관함을 선택해주세요.", alertMessage());
	}

	@Test
	public void eachScreenGivesUpOnAServerThatNeverAnswers() throws Exception {
		silentServer();
		Robolectric.buildActivity(LockerBoxSelectActivity.class).setup();
		Robolectric.buildActivity(LockerBoxStatusActivity.class).setup();
		Robolectric.buildActivity(LockerRegistrationActivity.class).setup();
		// Each of the three screens must report a lost connection; the raised limit leaves room
		// for their timeouts.
		await(() -> lostConnections() == 3, 40000);
	}

	private static boolean shownWhole(View view) {
		Rect shown = new Rect();
		// True only when the view is laid out and none of it is clipped, since a partly visible
		// view has a shorter visible rect.
		return view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
	}

	/**
	 * A 360 by 640 dp screen, too small to show all nine boxes at once.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void boxesPastTheScreenScrollAndKeepTheButtonsBelowOnScreen() {
		LockerBoxSelectActivity select = Robolectric.buildActivity(LockerBoxSelectActivity.class).setup().get();
		await(() -> select.boxButtons[8] != null && select.requestThread == null);
		Button last = select.boxButtons[8];
		assertEquals("9", last.getText().toString());
		// The registration button stays fully on screen while the last box is cut off.
		assertTrue(shownWhole(select.findViewById(R.id.btn_registration)));
		assertFalse(shownWhole(last));
		((ScrollView) select.findViewById(R.id.framelayout_box).getParent()).scrollTo(0, last.getBottom());
		// Idling the main looper lets the scroll take effect before measuring again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownWhole(last));
		click(last);
		await(() -> !text(select, R.id.tv_lokcer_size).isEmpty());
		// Selecting the scrolled-to box shows its number and a size label that is fully visible.
		assertEquals("9", text(select, R.id.select_box));
		assertTrue(shownWhole(select.findViewById(R.id.tv_lokcer_size)));
	}

	private ActivityController<LockerNewRegistrationActivity> registration(String box, int term) {
		selectLocker("A0000000002", box);
		ActivityController<LockerNewRegistrationActivity> controller = Robolectric.buildActivity(LockerNewRegistrationActivity.class).setup();
		LockerNewRegistrationActivity registration = controller.get();
		// The term list comes from the server, so two terms must arrive before one is chosen.
		await(() -> ((Spinner) registration.findViewById(R.id.spiner_useterm)).getCount() == 2);
		((Spinner) registration.findViewById(R.id.spiner_useterm)).setSelection(term);
		((EditText) registration.findViewById(R.id.edittext_password)).setText("2468");
		((EditText) registration.findViewById(R.id.edittext_password_confirm)).setText("2468");
		click(registration.findViewById(R.id.btn_registration));
		confirm();
		return controller;
	}

	@Test
	public void freeTermRegistersTheBox() {
		LockerNewRegistrationActivity registration = registration("1", 1).get();
		// Term 1 is free, so the payment line reads zero.
		assertEquals("0원", text(registration, R.id.txt_payment_info));
		assertEquals("보관함 신규신청이 완료되었습니다.", alertMessage());
		confirm();
		assertEquals(LockerMyActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
		// Box "1" from the preferences is stored as box "001", with the entered password in column
		// 9.
		assertEquals("2468", locker("A0000000002", "001")[9]);
	}

	@Test
	public void paidTermRegistersOnceTheWebPaymentIsDone() throws Exception {
		ActivityController<LockerNewRegistrationActivity> controller = registration("3", 0);
		LockerNewRegistrationActivity registration = controller.get();
		// Term 0 has a cost, so registration goes through a payment choice, here the web payment
		// button.
		choosePayment(controller, R.id.btn_payco);
		await(() -> shadowOf(registration).peekNextStartedActivity() != null);
		Uri page = shadowOf(registration).getNextStartedActivity().getData();
		// The page's return link points back to the new-registration host.
		assertTrue(page.toString().contains("&scheme=private&host=mlockerpay_new&"));
		server.markPaid(page.getQueryParameter("oid"));
		// The return link, delivered as a new intent and checked on resume, completes the
		// registration and opens the locker list.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("private://mlockerpay_new?oid=" + page.getQueryParameter("oid"))))
				.pause().resume();
		await(() -> shadowOf(registration).peekNextStartedActivity() != null);
		assertEquals(LockerMyActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(locker("A0000000002", "003"));
	}

	@Test
	public void statusShowsTheOccupancyGridWithAPartialLastRow() {
		// Removing one of the nine boxes leaves eight, laid out in rows of three as 3, 3 and 2.
		server.data.get("box").remove(8);
		LockerBoxStatusActivity status = Robolectric.buildActivity(LockerBoxStatusActivity.class).setup().get();
		await(() -> ((FrameLayout) status.findViewById(R.id.framelayout_box)).getChildCount() == 1 && status.requestThread == null);
		ViewGroup grid = (ViewGroup) ((FrameLayout) status.findViewById(R.id.framelayout_box)).getChildAt(0);
		assertEquals(3, grid.getChildCount());
		assertEquals(3, ((ViewGroup) grid.getChildAt(0)).getChildCount());
		assertEquals(R.drawable.box_used, background(((ViewGroup) grid.getChildAt(0)).getChildAt(2)));
		assertEquals(R.drawable.box_empty, background(((ViewGroup) grid.getChildAt(1)).getChildAt(0)));
		assertEquals(2, ((ViewGroup) grid.getChildAt(2)).getChildCount());
		// The last row's second button is box 8, the last one.
		assertEquals("8", ((Button) ((ViewGroup) grid.getChildAt(2)).getChildAt(1)).getText().toString());
	}

	@Test
	public void overdueHourTermEndsThatManyHoursFromNow() {
		selectLocker("A0000000002", "002");
		LockerExtendActivity extend = Robolectric.buildActivity(LockerExtendActivity.class).setup().get();
		// The wait ends once two terms are listed and the overtime fee is no longer zero.
		await(() -> ((Spinner) extend.findViewById(R.id.spiner_useterm)).getCount() == 2 && !text(extend, R.id.overtime_fee).equals("0원"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		// The expected end is computed both before and after reading the screen, in case the
		// minute changes in between.
		String before = format.format(new Date(System.currentTimeMillis() + 4 * 3600000L));
		((Spinner) extend.findViewById(R.id.spiner_useterm)).setSelection(1);
		String end = text(extend, R.id.end_date_time);
		// Example: a term chosen at 10:30 ends at 14:30 the same day, four hours on.
		assertTrue(end, end.equals(before) || end.equals(format.format(new Date(System.currentTimeMillis() + 4 * 3600000L))));
	}

	@Test
	public void freeExtensionExtendsTheLocker() {
		selectLocker("A0000000001", "003");
		LockerExtendActivity extend = Robolectric.buildActivity(LockerExtendActivity.class).setup().get();
		await(() -> !text(extend, R.id.end_date_time).isEmpty());
		assertEquals("0원", text(extend, R.id.overtime_fee));
		// The shown end has hours and minutes only; the stored value below adds the seconds as
		// 23:59:59.
		assertEquals("2099.01.31 23:59", text(extend, R.id.end_date_time));
		click(extend.findViewById(R.id.btn_registration));
		confirm();
		assertEquals("보관함 연장신청이 완료되었습니다.", alertMessage());
		assertEquals("2099-01-31 23:59:59", locker("A0000000001", "003")[5]);
	}

	@Test
	public void paidExtensionGoesToPayment() {
		selectLocker("A0000000001", "003");
		LockerExtendActivity extend = Robolectric.buildActivity(LockerExtendActivity.class).setup().get();
		await(() -> ((Spinner) extend.findViewById(R.id.spiner_useterm)).getCount() == 2);
		((Spinner) extend.findViewById(R.id.spiner_useterm)).setSelection(1);
		// Term 1 of this locker costs 27000.
		assertEquals("27000원", text(extend, R.id.txt_payment_info));
		click(extend.findViewById(R.id.btn_registration));
		confirm();
		await(() -> shadowOf(extend).peekNextStartedActivity() != null);
		// A paid extension goes to the payment type screen instead of finishing.
		assertEquals(mAccountSelTypeActivity.class.getName(), shadowOf(extend).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSecondUserLeftOnATermForOneDoesNotBlockTheExtension() {
		selectLocker("A0000000001", "003");
		LockerExtendActivity extend = Robolectric.buildActivity(LockerExtendActivity.class).setup().get();
		await(() -> ((Spinner) extend.findViewById(R.id.spiner_useterm)).getCount() == 2);
		// A second user is added first, before the longer term is chosen.
		click(extend.findViewById(R.id.btn_couple_registration));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_couple_phone)).setText("01012345678");
		click(dialog.findViewById(R.id.btn_confirm));
		((Spinner) extend.findViewById(R.id.spiner_useterm)).setSelection(1);
		click(extend.findViewById(R.id.btn_registration));
		// Registering then stops at an alert instead of going on.
		assertTrue(alertMessage().startsWith("사용 완료후"));
	}

	@Test
	public void termButtonsWaitForTheTermList() throws Exception {
		selectLocker("A0000000001", "003");
		// With the server stopped, the term list never arrives.
		server.stop();
		LockerExtendActivity extend = Robolectric.buildActivity(LockerExtendActivity.class).setup().get();
		LockerNewRegistrationActivity registration = Robolectric.buildActivity(LockerNewRegistrationActivity.class).setup().get();
		// Reads the alert shown at start-up before the buttons are tried.
		alertMessage();
		click(extend.findViewById(R.id.btn_couple_registration));
		click(extend.findViewById(R.id.btn_registration));
		click(registration.findViewById(R.id.btn_couple_registration));
		// Neither screen finished, so the buttons do nothing until the term list is loaded.
		assertFalse(extend.isFinishing() || registration.isFinishing());
	}

	private LockerDeliveryFindActivity parcels() {
		LockerDeliveryFindActivity find = Robolectric.buildActivity(LockerDeliveryFindActivity.class).setup().get();
		Spinner areas = find.findViewById(R.id.spiner_groupname);
		// Two areas are listed; the first is chosen and its single parcel awaited.
		await(() -> areas.getCount() == 2 && find.socketThread == null);
		areas.setSelection(0);
		await(() -> ((ListView) find.findViewById(R.id.list_view_delivery)).getCount() == 1 && find.socketThread == null);
		return find;
	}

	private static void enterCode(LockerDeliveryFindActivity find, String code) {
		((EditText) find.findViewById(R.id.editText_auth_input)).setText(code);
		click(find.findViewById(R.id.button_confirm));
	}

	@Test
	public void parcelOpensWithItsSmsCode() {
		AppState.isBeaconInRange = AppState.isBluetoothOn = true;
		AppState.beaconMajor = "200";
		AppState.beaconMinor = "8";
		LockerDeliveryFindActivity find = parcels();
		// The parcel number reads "5번 " with a trailing space, as getNum returns it.
		assertEquals("5번 ", ((DeliveryItem) ((ListView) find.findViewById(R.id.list_view_delivery)).getItemAtPosition(0)).getNum());
		// Five digits get an error without the open prompt, while six digits reach the prompt.
		enterCode(find, "12345");
		assertTrue(alertMessage().startsWith("인증번호가 잘못되었습니다."));
		confirm();
		enterCode(find, "111111");
		assertEquals("택배함을 열겠습니까?", alertMessage());
		confirm();
		// A wrong six-digit code is refused only after the open is confirmed.
		assertEquals("인증번호가 일치하지 않습니다.", alertMessage());
		confirm();
		enterCode(find, "123456");
		assertEquals("택배함을 열겠습니까?", alertMessage());
		confirm();
		assertEquals("택배함이 열렸습니다. 물건을 찾아가십시오.", alertMessage());
		confirm();
		// The opened parcel leaves the list.
		await(() -> ((ListView) find.findViewById(R.id.list_view_delivery)).getCount() == 0);
	}

	@Test
	public void parcelWithAFeeGoesToPayment() {
		LockerDeliveryFindActivity find = parcels();
		((Spinner) find.findViewById(R.id.spiner_groupname)).setSelection(1);
		// The second area's parcel has a fee, shown before confirming.
		await(() -> text(find, R.id.textView_auth_msg).startsWith("결제금액은 3,000"));
		click(find.findViewById(R.id.button_confirm));
		await(() -> shadowOf(find).peekNextStartedActivity() != null);
		// With a fee, the confirm button leads to the payment type screen.
		assertEquals(mAccountSelTypeActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
	}

	private static Intent tag(byte... id) {
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
	}

	@Test
	public void nfcTagOpensItsLocker() {
		// The tag id is read in onResume, which setup runs, so building the screen sends the
		// request.
		Robolectric.buildActivity(LockerNFCActivity.class, tag((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3)).setup();
		assertEquals("사물함이 열렸습니다.", alertMessage());
		// Bytes 04 A1 B2 C3 are sent as "04A1B2C3" in the first request.
		assertTrue(server.requests.get(0).contains("04A1B2C3"));
		Robolectric.buildActivity(LockerNFCActivity.class, tag((byte) 0x01)).setup();
		// A one-byte tag gets the server's text back as the alert.
		assertEquals("등록된 정보가 없습니다.", alertMessage());
	}
}
