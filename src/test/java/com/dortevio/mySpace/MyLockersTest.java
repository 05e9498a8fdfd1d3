package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
		await(() -> my.listAdapter != null);
		return my;
	}

	/** The selected locker's detail row, as the list builds it. */
	private static View detail(LockerMyActivity my, int locker) {
		((ExpandableListView) my.findViewById(R.id.listview)).expandGroup(locker);
		return my.listAdapter.getChildView(locker, 0, true, null, (ExpandableListView) my.findViewById(R.id.listview));
	}


	private String[] locker(String box) {
		return server.data.get("locker").stream().filter(l -> l[3].equals(box)).findFirst().orElse(null);
	}

	@Test
	public void listsTheLockersAndOpensOne() {
		LockerMyActivity my = open();
		assertEquals(2, my.listAdapter.getGroupCount());
		assertEquals("본관 2층 - ", ((GroupItem) my.listAdapter.getGroup(0)).title);
		assertEquals("3", ((GroupItem) my.listAdapter.getGroup(0)).description);
		click(detail(my, 0).findViewById(R.id.btn_my_open));
		confirm();
		confirm();
		assertEquals("보관함이 열렸습니다.", alertMessage());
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
		assertEquals("기존 비밀번호를 확인하세요.", alertMessage());
		changePassword(my, "1234", "4321");
		await(() -> server.requests.size() == 2);
		assertEquals("비밀번호가 변경되었습니다.", alertMessage());
		assertEquals("4321", locker("003")[9]);
	}

	@Test
	public void returnWithoutFeeWarnsThenReturnsAndRefreshes() {
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_my_return));
		assertTrue(alertMessage().contains("그래도 반납하시겠습니까"));
		confirm();
		assertEquals("보관함이 반납되었습니다.", alertMessage());
		confirm();
		await(() -> my.listAdapter.getGroupCount() == 1);
		assertEquals(null, locker("003"));
	}

	/** Returns the overdue locker: the fee is confirmed, "payco" chosen, and the page it opens is given. */
	private Uri payTheOverdueFeeByWeb(LockerMyActivity my) {
		click(detail(my, 1).findViewById(R.id.btn_my_return));
		assertTrue(alertMessage().startsWith("연체료 "));
		confirm();
		await(() -> shadowOf(my).peekNextStartedActivity() != null);
		assertEquals(mAccountSelTypeActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		mAccountSelTypeActivity choice = Robolectric.buildActivity(mAccountSelTypeActivity.class).setup().get();
		click(choice.findViewById(R.id.btn_payco));
		controller.pause().resume();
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
		assertEquals("01012345678", locker("003")[6]);
	}

	@Test
	public void webPaymentOpensThePageAndItsReturnLinkAppliesTheResult() throws Exception {
		AppState.isSeatOpen = AppState.isEnabled = true;
		AppState.userName = "200";
		AppState.userTeam = "8";
		Uri page = payTheOverdueFeeByWeb(open());
		String orderId = page.getQueryParameter("oid");
		assertEquals("http://127.0.0.1/pay?oid=" + orderId + "&device=android&scheme=private&host=mlockerpay_my&area=A0000000002",
				page.toString());

		server.markPaid(orderId);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("private://mlockerpay_my?oid=" + orderId))).pause().resume();
		assertTrue(alertMessage().contains("그래도 반납하시겠습니까"));
		confirm();
		assertEquals("보관함이 반납되었습니다.", alertMessage());
		assertEquals(null, locker("002"));
	}

	@Test
	public void unpaidWebPaymentIsReportedAsFailed() {
		payTheOverdueFeeByWeb(open());
		controller.pause().resume();
		assertEquals("결제가 실패하였습니다.", alertMessage());
	}

	@Test
	public void kioskPaymentShowsTheCodeAndClosesOncePaid() throws Exception {
		AppState.serverHost = "A0000000002";
		AppState.lastError = "002";
		AppState.pageCount = 14000;
		Intent intent = new Intent().putExtra("ReqType", "OR").putExtra("TermType", "M").putExtra("Term", "001");
		mAccountByPcActivity kiosk = Robolectric.buildActivity(mAccountByPcActivity.class, intent).setup().get();
		await(() -> !((TextView) kiosk.findViewById(R.id.textview_secu_no)).getText().toString().isEmpty());
		String[] order = server.data.get("order").get(0);
		assertEquals(order[8], ((TextView) kiosk.findViewById(R.id.textview_secu_no)).getText().toString());
		await(() -> server.requests.stream().anyMatch(r -> r.startsWith("8 " + order[1])));
		assertTrue(!kiosk.isFinishing());
		server.markPaid(order[1]);
		// A poll still on its way when the screen closes is answered here, not in a later test.
		await(() -> kiosk.isFinishing() && kiosk.worker == null);
		assertTrue(AppState.isPaid);
	}

	@Test
	public void openWithAnAdAsksForConsentAndShowsTheDetail() {
		AppState.isAdmin = true;
		LockerMyActivity my = open();
		click(detail(my, 0).findViewById(R.id.btn_my_open));
		confirm();
		confirm();
		alertMessage();
		confirm();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		click(consent.findViewById(R.id.btn_ad_detail));
		assertEquals(AdDetailViewActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());

		AdDetailViewActivity detail = Robolectric.buildActivity(AdDetailViewActivity.class).setup().get();
		click(detail.findViewById(R.id.btn_detail_yes_ad));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("go_ad", false));
		detail = Robolectric.buildActivity(AdDetailViewActivity.class).setup().get();
		click(detail.findViewById(R.id.btn_detail_no_ad));
		assertEquals(false, shadowOf(detail).getResultIntent().getBooleanExtra("go_ad", true));
	}

	@Test
	public void payWebViewLoadsThePageAndClosesOnResult() throws Exception {
		Intent intent = new Intent().putExtra("payUrl", "http://127.0.0.1/pay?oid=1");
		PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
		WebView web = pay.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1/pay?oid=1", shadow.getLastLoadedUrl());
		((PayWebViewActivity.JsBridge) shadow.getJavascriptInterface("mLockerApp")).Result("0000");
		assertTrue(pay.isFinishing());
	}
}
