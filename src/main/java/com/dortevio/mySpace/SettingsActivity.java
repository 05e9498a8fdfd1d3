/*
 * Settings screen built from the mlockeruser_setting XML. onCreate wires five entries to
 * onPreferenceClick, which opens registration, version, help, the dialer or locker inquiry. It
 * also titles the version entry and picks its summary from AppState.versionState. A separate area
 * path works in three steps: parseAreaList decodes a length-prefixed area list from responseParser
 * into areaNames and areaCodes, showAreaDialog offers those names in an auto-complete dialog, and
 * saveArea keeps the three most recently chosen areas in the "AreaName" preferences and in
 * AppState.
 */
package com.dortevio.mySpace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	Dialog areaDialog = null;
	public Button confirmButton;
	SharedPreferences areaPrefs;
	SharedPreferences.Editor prefsEditor;
	AutoCompleteTextView areaInput;
	public int areaCount = 0;
	/**
	 * Fixed capacity of 1000. parseAreaList fills these arrays from index 0, and only the first
	 * areaCount entries belong to the current list.
	 */
	public String[] areaCodes = new String[1000]; // 푸시컨트롤이 지원하는 지역 개수
	public String[] areaNames = new String[1000];
	/**
	 * Slot 0 holds the most recent area. Slots map to the keys areaName1/areaCode1 through
	 * areaName3/areaCode3.
	 */
	public String[] areaCodeSlots = new String[3]; // 센터검색시 사용자가 지정한 지역 코드 3개
	public String[] areaNameSlots = new String[3];
	String[] filteredNames;
	ArrayAdapter<String> areaAdapter;
	public TextView areaInputView;

	ProgressDialog progressDialog = null;
	/**
	 * parseAreaList reads the area list from this by offset and length.
	 */
	Packet responseParser = null;
	/**
	 * This is the text that AlertMessageHandler shows.
	 */
	String alertMessage;

	public SettingsActivity() {
		new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object value) {
				String stringValue = value.toString();

				if (preference instanceof EditTextPreference) {
				} else if (preference instanceof ListPreference) {
				} else if (preference instanceof ListPreference) {
				} else if (preference instanceof SwitchPreference) {
					String key = preference.getKey();
					if (key.equals("useBeaconAllway"))
						;
				}

				return true;
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.mlockeruser_setting);

		Preference useDirectChange = (Preference) findPreference("useDirectChange");
		Preference useVer = (Preference) findPreference("useVer");
		Preference useHelp = (Preference) findPreference("useHelp");
		Preference useCall = (Preference) findPreference("useCall");
		Preference useInquire = (Preference) findPreference("useInquire");

		useDirectChange.setOnPreferenceClickListener(this);
		useVer.setOnPreferenceClickListener(this);
		useHelp.setOnPreferenceClickListener(this);
		useCall.setOnPreferenceClickListener(this);
		useInquire.setOnPreferenceClickListener(this);

		// The title shows the formatted AppState.appVersion. A versionState of 'S' sets an
		// update-available summary, 'N' sets an up-to-date summary, and any other value leaves the
		// summary from the XML.
		useVer.setTitle("버전정보  " + AppState.formatVersion(AppState.appVersion));

		// 현재 최신버전이라는 Summary 표시
		if (AppState.versionState == 'S') {
			useVer.setSummary("업데이트 내용이 있습니다.");
		} else if (AppState.versionState == 'N') {
			useVer.setSummary("현재 최신 버전입니다.");
		}

		areaPrefs = getSharedPreferences("AreaName", Context.MODE_PRIVATE);

		new AlertMessageHandler();
		new SettingsCompleteHandler();
		new AreaLoadHandler();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent myintent;
		if (preference.getKey().equals("useDirectSearch")) {

		} else if (preference.getKey().equals("useDirectChange")) {
			myintent = new Intent(getBaseContext(),
					LockerRegistrationActivity.class);
			startActivity(myintent);
		} else if (preference.getKey().equals("useVer")) {
			myintent = new Intent(getBaseContext(), VersionActivity.class);
			startActivity(myintent);
		} else if (preference.getKey().equals("useHelp")) {
			myintent = new Intent(getBaseContext(), HelpActivity.class);
			startActivity(myintent);
		} else if (preference.getKey().equals("useCall")) {
			Intent in = new Intent(Intent.ACTION_DIAL);
			in.setData(Uri.parse("tel:15550100"));
			startActivity(in);
		} else if (preference.getKey().equals("useInquire")) {
            // 라커사물함 번호정보조회
            Intent intent = new Intent(getApplicationContext(),LockerInquire.class);
            startActivity(intent);
		}

		// Returning false leaves the click unconsumed, so the preference's own default handling
		// still runs after the launch.
		return false;
	}

	public void showAlert(String alertmsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertmsg);
		alertbox.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						return;
					}
				});

		alertbox.show();
		return;
	}

	/**
	 * Moves the chosen area to slot 0, shifts the displaced slots down, writes all six keys and
	 * mirrors slot 0 into AppState. With slots [A,B,C]: choosing C gives [C,A,B], choosing B gives
	 * [B,A,C], choosing new D gives [D,A,B] and drops C, and choosing A leaves the order
	 * unchanged.
	 */
	public void saveArea(String m_pref_name, String m_pref_code) // 지역이름, 지역코드
	{
		areaPrefs = getSharedPreferences("AreaName", Context.MODE_PRIVATE);
		prefsEditor = areaPrefs.edit();

		areaNameSlots[0] = areaPrefs.getString("areaName1", "");
		areaCodeSlots[0] = areaPrefs.getString("areaCode1", "");
		areaNameSlots[1] = areaPrefs.getString("areaName2", "");
		areaCodeSlots[1] = areaPrefs.getString("areaCode2", "");
		areaNameSlots[2] = areaPrefs.getString("areaName3", "");
		areaCodeSlots[2] = areaPrefs.getString("areaCode3", "");

		// 기저장된 지역코드
		if (areaCodeSlots[0].equals(m_pref_code)) {
			areaNameSlots[0] = m_pref_name;
			areaCodeSlots[0] = m_pref_code;
		} else if (areaCodeSlots[1].equals(m_pref_code)) {
			areaNameSlots[1] = areaNameSlots[0];
			areaCodeSlots[1] = areaCodeSlots[0];

			areaNameSlots[0] = m_pref_name;
			areaCodeSlots[0] = m_pref_code;
		} else if (areaCodeSlots[2].equals(m_pref_code)) {
			areaNameSlots[2] = areaNameSlots[1];
			areaCodeSlots[2] = areaCodeSlots[1];

			areaNameSlots[1] = areaNameSlots[0];
			areaCodeSlots[1] = areaCodeSlots[0];

			areaNameSlots[0] = m_pref_name;
			areaCodeSlots[0] = m_pref_code;
		} else { // 신규 지역코드
			areaNameSlots[2] = areaNameSlots[1];
			areaCodeSlots[2] = areaCodeSlots[1];

			areaNameSlots[1] = areaNameSlots[0];
			areaCodeSlots[1] = areaCodeSlots[0];

			areaNameSlots[0] = m_pref_name;
			areaCodeSlots[0] = m_pref_code;
		}

		prefsEditor.putString("areaName1", areaNameSlots[0]);
		prefsEditor.putString("areaCode1", areaCodeSlots[0]);
		prefsEditor.putString("areaName2", areaNameSlots[1]);
		prefsEditor.putString("areaCode2", areaCodeSlots[1]);
		prefsEditor.putString("areaName3", areaNameSlots[2]);
		prefsEditor.putString("areaCode3", areaCodeSlots[2]);

		// The write is committed synchronously before AppState is updated.
		prefsEditor.commit();

		// AppState tracks the most recent area, which is always slot 0 after the reorder.
		AppState.areaCode = areaCodeSlots[0];
		AppState.areaName = areaNameSlots[0];
	}

	/**
	 * Dismisses any progress dialog and then confirms that the alert settings are done.
	 */
	public class SettingsCompleteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Clearing the field after dismissing it keeps a later handler from dismissing the
			// same dialog again.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			showAlert("알림설정이 완료되었습니다.");
		}
	}

	/**
	 * Parsing has to come first, because showAreaDialog sizes its list from the areaCount that
	 * parseAreaList sets.
	 */
	public class AreaLoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			parseAreaList();
			showAreaDialog();
		}
	}

	/**
	 * The layout is a 3-character count at offset 5, then entries from offset 8. Each entry is a
	 * 2-character name length, the name, and an 11-character code. For example, with "04" and a
	 * 4-character name, the next entry starts at 8+2+4+11 = 25.
	 */
	public void parseAreaList() {
		try {
			// 지역 리스트: 이름-코드, ...

			// 총 지역 개수. ex: 010
			String countValue = responseParser.readText(5, 3).trim();
			// A non-numeric count throws here, before areaCount is reset, so the previously parsed
			// list stays in effect.
			int count = Integer.parseInt(countValue);

			// 이전에 가져온 지역리스트를 모두 재설정
			areaCount = 0;

			// 지역 이름과 지역 코드를 저장한다.
			int pos = 8;
			// A count above 1000 throws once i reaches 1000; the catch below keeps the entries
			// already read, and areaCount counts only those.
			for (int i = 0; i < count; i++) {
				String delimSizeS = responseParser.readText(pos, 2).trim(); // ex:04
				int delimSize = Integer.parseInt(delimSizeS); // 문자열의 사이즈
				pos += 2;

				String areaName = responseParser.readText(pos, delimSize)
						.trim();
				areaNames[i] = areaName;
				pos += delimSize;

				String areaCode = responseParser.readText(pos, 11).trim();
				pos += 11;

				areaCodes[i] = areaCode;
				// areaCount advances only after an entry's code is stored, so a failure partway
				// through an entry leaves that entry out of the count.
				areaCount = i + 1;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void showAreaDialog() {
		areaDialog = new Dialog(SettingsActivity.this);
		areaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		areaDialog.setContentView(R.layout.area_add_dialog);

		// Copying just the first areaCount names keeps entries from an earlier, longer list, and
		// unfilled nulls, out of the adapter.
		filteredNames = new String[areaCount];
		System.arraycopy(areaNames, 0, filteredNames, 0, areaCount);

		areaAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, filteredNames);

		// 지역명을 입력할 AutoCompleteTextView
		areaInput = (AutoCompleteTextView) areaDialog
				.findViewById(R.id.autoedit);
		areaInput.setAdapter(areaAdapter);

		areaInputView = (TextView) areaDialog
				.findViewById(R.id.textView_area_intput);
		confirmButton = (Button) areaDialog.findViewById(R.id.button_confirm);

		areaInputView.setTextColor(Color.BLACK);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Empty input raises an alert and leaves the dialog open.
					if (areaInput.getText().toString().equals("")) {
						showAlert("편의점 이름을 입력하세요");
						return;
					}

					// Matching is exact and compares against every name, so each match is saved in
					// turn. With duplicate names, the last match ends in slot 0. If nothing
					// matches, the dialog closes without saving.
					for (int i = 0; i < areaCount; i++) {
						if (filteredNames[i].equals(areaInput.getText()
								.toString())) {
							saveArea(areaNames[i], areaCodes[i]);
						}
					}

					areaDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		areaDialog.show();
	}

	/**
	 * Dismisses any progress dialog and then shows the text held in alertMessage.
	 */
	public class AlertMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			showAlert(alertMessage);
		}
	}

}
