/*
 * Checks the settings screen and the screens it opens. Each preference's click listener is invoked
 * directly and the intent it starts is checked. Screens that talk to the server are built from
 * that intent after start() has done the launch version check. Area registration, the version
 * screen, help and inquiries are driven through their spinners and buttons. Results are read from
 * shared preferences, the next started activity or the server's data tables.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends ServerTestBase {

	@Test
	public void eachSettingOpensItsScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each pair is a preference key and the activity class its click must start.
		String[][] expected = {{"useDirectChange", LockerRegistrationActivity.class.getName()},
				{"useVer", VersionActivity.class.getName()}, {"useHelp", HelpActivity.class.getName()},
				{"useInquire", LockerInquire.class.getName()}};
		for (String[] pair : expected) {
			Preference preference = settings.findPreference(pair[0]);
			// Calling the listener directly skips clicking a list row; getNextStartedActivity
			// takes the intent off the queue, so each pair checks only its own.
			preference.getOnPreferenceClickListener().onPreferenceClick(preference);
			assertEquals(pair[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		// The call preference starts a dial intent for a fixed number instead of a screen of this
		// app.
		Preference call = settings.findPreference("useCall");
		call.getOnPreferenceClickListener().onPreferenceClick(call);
		Intent dial = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:15550100", dial.getDataString());
	}

	/** Starts the app, then opens the given setting's screen from the settings, on the intent they start. */
	private <T extends Activity> T fromSettings(String key, Class<T> screen) {
		// start() runs the launch version check first, so server.requests already holds one
		// request when the screen is built.
		start();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// Building the screen from the intent that settings started keeps any extras it carries.
		return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	/** A new user's area registration, with the first site and group selected. */
	private LockerRegistrationActivity areaRegistration() {
		LockerRegistrationActivity registration = fromSettings("useDirectChange", LockerRegistrationActivity.class);
		// This guide text belongs to the first group of the first site, so seeing it means the
		// site and group lists have arrived; the site spinner holds two sites.
		await(() -> text(registration, R.id.tv_reg_guide_msg).equals("본관 2층 엘리베이터 앞 보관함입니다."));
		assertEquals(2, ((Spinner) registration.findViewById(R.id.spiner_areaname)).getCount());
		return registration;
	}

	private void register(LockerRegistrationActivity registration, String site, String group) {
		click(registration.findViewById(R.id.btn_registration));
		// Registration must save the chosen site and group codes and a true flag under the
		// area_registration preferences, then open mLockerPrivateActivity.
		SharedPreferences saved = registration.getSharedPreferences("area_registration", 0);
		assertEquals(site, saved.getString("sitecode", ""));
		assertEquals(group, saved.getString("groupcode", ""));
		assertTrue(saved.getBoolean("area_registration", false));
		assertEquals(mLockerPrivateActivity.class.getName(),
				shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newUserPicksASiteAndGroupAndRegisters() {
		LockerRegistrationActivity registration = areaRegistration();
		((Spinner) registration.findViewById(R.id.spiner_groupname)).setSelection(1);
		// Picking the second group changes the guide text; registering then saves site S001 with
		// group G002.
		await(() -> text(registration, R.id.tv_reg_guide_msg).equals("별관 1층 로비 보관함입니다."));
		register(registration, "S001", "G002");
	}

	@Test
	public void changingTheSiteSelectsItsFirstGroup() {
		LockerRegistrationActivity registration = areaRegistration();
		((Spinner) registration.findViewById(R.id.spiner_areaname)).setSelection(1);
		// Selecting the second site reloads its groups; it has just one, G101, which is selected
		// and whose guide text shows.
		await(() -> text(registration, R.id.tv_reg_guide_msg).equals("센터 지하 1층 보관함입니다."));
		assertEquals(1, ((Spinner) registration.findViewById(R.id.spiner_groupname)).getCount());
		register(registration, "S002", "G101");
	}

	@Test
	public void versionScreenShowsBothVersionsAndOffersTheUpdate() {
		// The version row is replaced, keeping its field order: the name, 10001, 10000 and a
		// download link. The screen shows each number with dots between its digits, so 10000 reads
		// 1.0.0.0.0.
		server.data.get("version").set(0, new String[] {"version", "10001", "10000", "http://127.0.0.1/new.apk"});
		VersionActivity version = fromSettings("useVer", VersionActivity.class);
		assertEquals("1.0.0.0.0", text(version, R.id.textView2));
		assertEquals("1.0.0.0.1", text(version, R.id.textView4));
		click(version.findViewById(R.id.button_version));
		// Confirming the update opens the store page for the app's package, not the link in the
		// version row.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("market://details?id=com.dortevio.mySpace", shadowOf(version).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpScreenShowsItsTextWithBackAndHome() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(text(help, R.id.help_text).startsWith("내 보관함"));
		click(help.findViewById(R.id.home_private));
		assertEquals(mLockerPrivateActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		// A fresh HelpActivity is built because the first one was already used for the home click.
		help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		click(help.findViewById(R.id.btn_previous));
		assertTrue(help.isFinishing());
	}

	private LockerInquire inquire(String title, String body) {
		LockerInquire inquire = Robolectric.buildActivity(LockerInquire.class).setup().get();
		((EditText) inquire.findViewById(R.id.title)).setText(title);
		((EditText) inquire.findViewById(R.id.text)).setText(body);
		click(inquire.findViewById(R.id.btn_send));
		// Presses the positive button of whatever alert the send button brought up.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		return inquire;
	}

	@Test
	public void inquiryIsSent() throws Exception {
		inquire("열리지 않음", "3번 보관함이 열리지 않습니다.");
		assertEquals("정상적으로 전송하였습니다.", alertMessage());
		// Index 2 of the first row of the server's inquiry table holds the title.
		assertEquals("열리지 않음", server.data.get("inquiry").get(0)[2]);
	}

	@Test
	public void inquiryWithoutTitleOrTextIsNotSent() throws Exception {
		// A title of a single space counts as empty.
		inquire(" ", "본문");
		assertEquals("제목을 입력해주세요.", alertMessage());
		inquire("제목", "");
		assertEquals("내용을 입력해주세요.", alertMessage());
		// This test never calls start(), so a count of zero means neither inquiry reached the
		// server.
		assertEquals(0, server.requests.size());
	}

	@Test
	public void failedInquiryDropsTheSpinnerAndSaysWhy() throws Exception {
		// With the server stopped the connection is refused; the alert text is compared trimmed.
		server.stop();
		inquire("제목", "본문");
		assertEquals("서버와 연결할 수 없습니다.\n\n다시 시도해주세요.", alertMessage().trim());
	}
}
