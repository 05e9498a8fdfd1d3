/*
 * Tests LockerMyActivity, the list of the user's lockers, against the ServerTestBase server. It
 * covers opening, password change, returning with and without an overdue fee, extending, adding a
 * second user, paying by web or kiosk, and the ad prompt after an open. Results are checked in the
 * alerts shown, the requests sent and the rows of server.data. controller holds the current test's
 * screen, so the payment helpers can pause and resume it to apply a payment.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MyLockersTest extends ServerTestBase {
	private ActivityController<LockerMyActivity> controller;

	private LockerMyActivity open() {
		controller = Robolectric.buildActivity(LockerMyActivity.class).setup();
		LockerMyActivity my = controller.get();
		// The adapter's appearance is taken as the sign that the list is built.
		await(() -> my.listAdapter != null);
		return my;
	}

	/** The selected locker's detail row, as the list builds it. */
	private static View detail(LockerMyActivity my, int locker) {
		((ExpandableListView) my.findViewById(R.id.listview)).expandGroup(locker);
		// The group is expanded first so the adapter builds its child row.
		return my.listAdapter.getChildView(locker, 0, true, null, (ExpandableListView) my.findViewById(R.id.listview));
	}


	private String[] locker(String box) {
		// Column 3 of a "locker" row holds the box number; the result is null when no row matches,
		// as after a return.
		return server.data.get("locker").stream().filter(l -> l[3].equals(box)).findFirst().orElse(null);
	}

	@Test
	public void listsTheLockersAndOpensOne() {
		LockerMyActivity my = open();
		assertEquals(2, my.listAdapter.getGroupCount());
		assertEquals("본관 2층 - ", ((GroupItem) my.listAdapter.getGroup(0)).title);
		assertEquals("3", ((GroupItem) my.listAdapter.getGroup(0)).description);
		View row = detail(my, 0);
		for (int label : new int[] {R.id.txt_start_date, R.id.txt_end_date, R.id.txt_couple, R.id.txt_password, R.id.txt_overtime}) {
			assertFalse(((TextView) row.findViewById(label)).getText().toString().isEmpty());
		}
		click(detail(my, 0).findViewById(R.id.btn_my_open));
		// Two confirmations are needed before the opened alert.
		confirm();
		confirm();
		assertEquals("보관함이 열렸습니다.", alertMessage());
		// The open request is the second one sent, after the list request.
		assertTrue(server.requests.get(1).contains("A0000000001003L01000000000"));
	}

	private void changePassword(LockerMyActivity my, String old, String next) {
		click(detail(my, 0).findViewById(R.id.btn_password_change));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_old_password)).setText(old);
		((EditText) dialog.findViewById(R.id.et_new_password)).setText(next);
		((EditText) dialog.findViewById(R.id.et_new_password_confirm)).setText(next);
		click(dialog.findViewById(R.id.btn_confirm));
	}

	@Test
	public void passwordChangeChecksTheOldPassword() {
		LockerMyActivity my = open();
		changePassword(my, "9999", "4321");
		// The wrong old password is refused without a request, since only two requests are counted
		// after the second try.
		assertEquals("기존 비밀번호를 확인하세요.", alertMessage());
		changePassword(my, "1234", "4321");
		await(() -> server.requests.size() == 2);
		assertEquals("비밀번호가 변경되었습니다.", alertMessage());
		// Column 9 of the row holds the locker password.
		assertEquals("4321", locker("003")[9]);
	}

	@Test
	public void returnWithoutFeeWarnsThenReturnsAndRefreshes() {
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_my_return));
		assertTrue(alertMessage().contains("그래도 반납하시겠습니까"));
		confirm();
		assertEquals("보관함이 반납되었습니다.", alertMessage());
		// Confirming the returned alert refreshes the list, which drops to the one remaining
		// locker.
		confirm();
		await(() -> my.listAdapter.getGroupCount() == 1);
		assertEquals(null, locker("003"));
	}

	@Test
	public void aTermEndingOnThe31stExtendsToTheEndOfAShorterMonth() {
		// Example: an end of 2099-01-31 plus one month gives 2099.02.28 23:59, because February
		// 2099 has 28 days.
		locker("003")[5] = "2099-01-31 09:00:00";
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_my_extend));
		LockerExtendActivity extend = Robolectric.buildActivity(LockerExtendActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
		await(() -> !text(extend, R.id.end_date_time).isEmpty());
		assertEquals("2099.02.28 23:59", text(extend, R.id.end_date_time));
	}

	@Test
	public void passwordChangeAndKioskGiveUpOnAServerThatNeverAnswers() throws Exception {
		LockerMyActivity my = open();
		// Group 1 is the overdue locker, so returning it leads to payment, here by kiosk.
		click(detail(my, 1).findViewById(R.id.btn_my_return));
		confirm();
		choosePayment(controller, R.id.btn_bypc);
		Intent kiosk = shadowOf(my).getNextStartedActivity();
		// From here the server never answers, so both the password change and the kiosk screen
		// must report a lost connection.
		silentServer();
		changePassword(my, "1234", "4321");
		Robolectric.buildActivity(mAccountByPcActivity.class, kiosk).setup();
		// The limit is raised to 40000 to leave room for both screens' own timeouts.
		await(() -> lostConnections() == 2, 40000);
	}

	/** Returns the overdue locker: the fee is confirmed, "payco" chosen, and the page it opens is given. */
	private Uri payTheOverdueFeeByWeb(LockerMyActivity my) {
		click(detail(my, 1).findViewById(R.id.btn_my_return));
		assertTrue(alertMessage().startsWith("연체료 "));
		confirm();
		choosePayment(controller, R.id.btn_payco);
		await(() -> shadowOf(my).peekNextStartedActivity() != null);
		return shadowOf(my).getNextStartedActivity().getData();
	}

	@Test
	public void secondUserIsAdded() {
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_couple_plus));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_couple_phone)).setText("01012345678");
		click(dialog.findViewById(R.id.btn_confirm));
		assertEquals("추가 사용자 정보가 추가되었습니다.", alertMessage());
		// Column 6 of the row holds the second user's phone.
		assertEquals("01012345678", locker("003")[6]);
	}

	@Test
	public void webPaymentOpensThePageAndItsReturnLinkAppliesTheResult() throws Exception {
		AppState.isBeaconInRange = AppState.isBluetoothOn = true;
		AppState.beaconMajor = "200";
		AppState.beaconMinor = "8";
		Uri page = payTheOverdueFeeByWeb(open());
		String orderId = page.getQueryParameter("oid");
		// The page link carries the order id, device, return scheme and host, and the area.
		assertEquals("http://127.0.0.1/pay?oid=" + orderId + "&device=android&scheme=private&host=mlockerpay_my&area=A0000000002",
				page.toString());

		server.markPaid(orderId);
		// The return link arrives as a new intent, and the resume that follows checks the payment.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("private://mlockerpay_my?oid=" + orderId))).pause().resume();
		// Once the fee is paid, the return reaches the same warning as a fee-free return.
		assertTrue(alertMessage().contains("그래도 반납하시겠습니까"));
		confirm();
		assertEquals("보관함이 반납되었습니다.", alertMessage());
		assertEquals(null, locker("002"));
	}

	@Test
	public void unpaidWebPaymentIsReportedAsFailed() {
		payTheOverdueFeeByWeb(open());
		// Resuming with no payment marked gives the failure alert.
		controller.pause().resume();
		assertEquals("결제가 실패하였습니다.", alertMessage());
	}

	/** Pays the fee just confirmed at a kiosk, chosen on the payment screen the app opens, and comes back. */
	private void payByKiosk() throws Exception {
		LockerMyActivity my = controller.get();
		choosePayment(controller, R.id.btn_bypc);
		// The kiosk screen is built from the intent that the payment choice started.
		mAccountByPcActivity kiosk = Robolectric.buildActivity(mAccountByPcActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
		await(() -> !text(kiosk, R.id.textview_secu_no).isEmpty());
		String[] order = server.data.get("order").get(0);
		// The number shown on the kiosk screen is column 8 of the order row.
		assertEquals(order[8], text(kiosk, R.id.textview_secu_no));
		// Payment is marked only after the screen has begun polling with a request starting "8 "
		// plus the order id, so the poll first sees an unpaid order.
		await(() -> server.requests.stream().anyMatch(r -> r.startsWith("8 " + order[1])));
		// The kiosk screen stays open while the order is unpaid.
		assertTrue(!kiosk.isFinishing());
		server.markPaid(order[1]);
		// A poll still on its way when the screen closes is answered here, not in a later test.
		await(() -> kiosk.isFinishing() && kiosk.worker == null);
		controller.pause().resume();
	}

	@Test
	public void overdueReturnPaidAtAKioskIsApplied() throws Exception {
		LockerMyActivity my = open();
		click(detail(my, 1).findViewById(R.id.btn_my_return));
		assertTrue(alertMessage().startsWith("연체료 "));
		confirm();
		payByKiosk();
		assertEquals("보관함이 반납되었습니다.", alertMessage());
		confirm();
		await(() -> my.listAdapter.getGroupCount() == 1);
		assertEquals(null, locker("002"));
		// After the return, the box row for area A0000000002, box 002 shows "0" in column 3.
		assertTrue(server.data.get("box").stream().anyMatch(b -> b[1].equals("A0000000002") && b[2].equals("002") && b[3].equals("0")));
	}

	@Test
	public void secondUserPaidAtAKioskIsApplied() throws Exception {
		// Setting column 5 of plan row 1 to "015000" gives the second user a cost, which leads to
		// payment.
		server.data.get("plan").get(1)[5] = "015000";
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_couple_plus));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_couple_phone)).setText("01012345678");
		click(dialog.findViewById(R.id.btn_confirm));
		assertTrue(alertMessage().startsWith("사용자 추가 비용 "));
		confirm();
		payByKiosk();
		assertEquals("추가 사용자 정보가 추가되었습니다.", alertMessage());
		int sent = server.requests.size();
		confirm();
		// Waits for the next request, one starting "A ", and for its answer before reading the
		// row.
		await(() -> server.requests.size() > sent && server.requests.get(sent).startsWith("A ") && my.requestThread == null && answered());
		assertEquals("01012345678", locker("003")[6]);
	}

	/** Opens the first locker after the menu, which marks a first run, and gives the "opened" alert. */
	private LockerMyActivity openTheLocker() {
		Robolectric.buildActivity(mLockerPrivateActivity.class).setup().destroy();
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_my_open));
		confirm();
		confirm();
		assertEquals("보관함이 열렸습니다.", alertMessage());
		confirm();
		return my;
	}

	/** Answers the ad detail screen that the consent dialog opens. */
	private void answerTheAdDetail(LockerMyActivity my, int answer) {
		click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ad_detail));
		// The consent dialog starts the detail screen for a result, and that result is fed back to
		// the list screen by hand.
		Intent started = shadowOf(my).getNextStartedActivityForResult().intent;
		AdDetailViewActivity detail = Robolectric.buildActivity(AdDetailViewActivity.class, started).setup().get();
		click(detail.findViewById(answer));
		shadowOf(my).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	@Test
	public void adDetailYesIsApplied() {
		LockerMyActivity my = openTheLocker();
		answerTheAdDetail(my, R.id.btn_detail_yes_ad);
		// Yes stores true under "ReqAd" in the default preferences and leads to an install prompt.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(my).getBoolean("ReqAd", false));
		assertEquals("광고보기 및 용돈적립을 위해 캐시버거 앱을 설치하시겠습니까?", alertMessage());
	}

	@Test
	public void adDetailNoIsAppliedAndItsHomeOpensTheMenu() {
		LockerMyActivity my = openTheLocker();
		answerTheAdDetail(my, R.id.btn_detail_no_ad);
		// The default of true makes this pass only when false is stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(my).getBoolean("ReqAd", true));
		AdDetailViewActivity detail = Robolectric.buildActivity(AdDetailViewActivity.class).setup().get();
		click(detail.findViewById(R.id.home_private));
		assertEquals(mLockerPrivateActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void openWithoutAnAdShowsOneAlertAndSendsNoAd() {
		// Column 15 of area row 0 is set to "N", the case with no ad.
		server.data.get("area").get(0)[15] = "N";
		openTheLocker();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "보관함이 열렸습니다.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
		// The latest alert is closed, so nothing was left showing after the last confirm.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void payWebViewLoadsThePageAndClosesOnResult() throws Exception {
		Intent intent = new Intent().putExtra("payUrl", "http://127.0.0.1/pay?oid=1");
		PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
		WebView web = pay.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1/pay?oid=1", shadow.getLastLoadedUrl());
		((PayWebViewActivity.JsBridge) shadow.getJavascriptInterface("mLockerApp")).Result("0000");
		// Calling Result through the "mLockerApp" bridge is what closes the screen.
		assertTrue(pay.isFinishing());
	}
}
