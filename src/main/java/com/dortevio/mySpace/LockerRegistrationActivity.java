/*
 * Lets the user pick a site and a group from lists fetched from a locker server, then saves the
 * choice to shared preferences and moves on to mLockerPrivateActivity. onCreate sends command 67,
 * whose reply fills the site spinner; choosing a site sends 68, whose reply fills the group
 * spinner; choosing a group sends -84, whose reply sets the guide text. Each request runs on a
 * ServerThread that writes one packet, reads one reply and posts it to the Handler matching the
 * command code, or to ErrorHandler with the shared resultCode and resultMessage. A second beacon
 * path runs startBeaconSearch, then ScanTimerThread, then LookupHandler, which sends 99, or
 * NoResultHandler, which offers a rescan.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.altbeacon.beacon.BeaconManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class LockerRegistrationActivity extends Activity implements OnClickListener {

	LinearLayout mainLayout;

	SharedPreferences prefs;
	TextView guideText;
	Spinner groupSpiner, areaSpiner;
	Button registBtn, skipBtn;

	/**
	 * Parallel arrays: groupcode[i] and groupname1[i] describe spinner position i.
	 * GroupListHandler caps groupcnt at their length of 100.
	 */
	String[] groupcode = new String[100];
	int groupcnt = 0;
	String[] groupname1 = new String[100];

	/**
	 * Same layout as the group arrays, filled by SiteListHandler, with sitecnt entries valid.
	 */
	String[] sitecode = new String[100];
	int sitecnt = 0;
	String[] sitename = new String[100];

	/**
	 * Backing list of groupSpinnerArrayAdapter, so adapter calls such as clear() also change this
	 * list.
	 */
	ArrayList<String> _grouList = new ArrayList<String>();

	ArrayList<String> _siteList = new ArrayList<String>();

	ArrayAdapter<String> groupSpinnerArrayAdapter;
	ArrayAdapter<String> areaSpinnerArrayAdapter;

	/**
	 * Last spinner positions chosen, used as indexes into the parallel arrays.
	 */
	int groupIdx = 0;
	int siteIdx = 0;

	SharedPreferences.Editor prefsEditor;

	/**
	 * Written by ServerThread before it posts to ErrorHandler, then read there on the main thread.
	 * The reply's command code is stored here, 0 meaning success; 252, 253 and 254 are set locally
	 * for connection and frame failures.
	 */
	int resultCode;
	String resultMessage;
	
	LookupHandler lookupHandler = null;
	NoResultHandler noResultHandler = null;
	ErrorHandler errorHandler = null;

	SiteNameHandler siteNameHandler = null;

	GroupListHandler groupListHandler = null;

	RegisterResultHandler registerResultHandler = null;

	SiteListHandler siteListHandler = null;
	
	String selectedGroupCode = "";
	String selectedGroupName = "";
	String extraInfo = "";

	/**
	 * Set from the reply by RegisterResultHandler; only "Y" counts as registered, and a failed
	 * read keeps the previous value.
	 */
	String registerFlag = "";
	RegistrationDoneHandler registrationDoneHandler = null;
	
	String selectedSiteCode = "";
	String selectedSiteName = "";

	/**
	 * Non-null while a request is in flight. It is set on the main thread in sendCommand and
	 * cleared by the worker thread, hence volatile.
	 */
	volatile ServerThread serverThread = null;
	ScanTimerThread scanThread;

	/**
	 * Passed to buildStatusMessage for command 67.
	 */
	char lockerState = '1';

	ProgressDialog progressDialog = null;

	/**
	 * The reply most recently taken by a list, guide or register handler.
	 */
	Packet responsePacket = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_registration);

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// Tapping the background hides the soft keyboard.
		mainLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);

			}
		});

		TextView menuName = (TextView) findViewById(R.id.menu_name);
		TextView infomsg = (TextView) findViewById(R.id.info_msg);

		TextView groupname = (TextView) findViewById(R.id.tv_groupname);
		TextView areaname = (TextView) findViewById(R.id.tv_areaname);

		guideText = (TextView) findViewById(R.id.tv_reg_guide_msg);

		registBtn = (Button) findViewById(R.id.btn_registration);
		skipBtn = (Button) findViewById(R.id.btn_skip);
		// Hidden, but its click listener is still registered below.
		skipBtn.setVisibility(View.GONE);

		groupSpiner = (Spinner) findViewById(R.id.spiner_groupname);
		areaSpiner = (Spinner) findViewById(R.id.spiner_areaname);

		// Both adapters wrap the lists above, so the handlers refill a spinner by changing its
		// list and notifying the adapter.
		areaSpinnerArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.custom_spinner_item, _siteList);

		groupSpinnerArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.custom_spinner_dropdown, _grouList);

		areaSpiner.setAdapter(areaSpinnerArrayAdapter);
		groupSpiner.setAdapter(groupSpinnerArrayAdapter);

		groupSpinnerArrayAdapter
				.setDropDownViewResource(R.layout.custom_spinner_dropdown);

		areaSpinnerArrayAdapter
				.setDropDownViewResource(R.layout.custom_spinner_dropdown);

		registBtn.setOnClickListener(this);
		skipBtn.setOnClickListener(this);

		errorHandler = new ErrorHandler();
		siteListHandler = new SiteListHandler();
		groupListHandler = new GroupListHandler();
		registrationDoneHandler = new RegistrationDoneHandler();
		registerResultHandler = new RegisterResultHandler();
		lookupHandler = new LookupHandler();
		noResultHandler = new NoResultHandler();
		siteNameHandler = new SiteNameHandler();

		// A site choice publishes the entry at the same index of the site arrays to AppState, then
		// requests that site's group list with 68. For example, position 2 reads sitecode[2] and
		// sitename[2].
		areaSpiner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				siteIdx = areaSpiner.getSelectedItemPosition();

				selectedSiteCode = sitecode[siteIdx];
				selectedSiteName = sitename[siteIdx];

				AppState.siteName = selectedSiteName;
				AppState.siteCode = selectedSiteCode;

				sendCommand((byte) 68);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		// A group choice publishes the group to AppState and sends -84, built from
		// AppState.siteCode and AppState.groupCode, to fetch the guide message.
		groupSpiner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				groupIdx = groupSpiner.getSelectedItemPosition();

				selectedGroupCode = groupcode[groupIdx];
				selectedGroupName = groupname1[groupIdx];

				AppState.groupCode = selectedGroupCode;
				AppState.groupName = selectedGroupName;

				sendCommand((byte) -84);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// This preference file stores the area_registration flag and the chosen site and group
		// names and codes.
		prefs = getSharedPreferences("area_registration", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// Starts the chain: the 67 reply leads to the site list, then to the group list, then to
		// the guide text.
		sendCommand((byte) 67);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home_private) {

			startActivity(new Intent(getApplicationContext(),
					mLockerPrivateActivity.class));

			finish();
		} else if (v.getId() == R.id.btn_skip) {

			// Skip marks registration done without storing any site or group.
			prefsEditor.putBoolean("area_registration", true);
			prefsEditor.commit();

			startActivity(new Intent(getApplicationContext(),
					mLockerPrivateActivity.class));

			finish();

		} else if (v.getId() == R.id.btn_registration) {
			// Saves the spinner selection as made, with no server call.
			AppState.siteName = selectedSiteName;
			AppState.siteCode = selectedSiteCode;
			AppState.groupName = selectedGroupName;
			AppState.groupCode = selectedGroupCode;
			
			// The icon is the drawable named by the lowercased site code; getIdentifier returns 0
			// when no such drawable exists.
			AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(), "drawable", getPackageName());			

			prefsEditor.putBoolean("area_registration", true);
			prefsEditor.putString("sitename", AppState.siteName);
			prefsEditor.putString("sitecode", AppState.siteCode);

			prefsEditor.putString("groupname", AppState.groupName);
			prefsEditor.putString("groupcode", AppState.groupCode);

			prefsEditor.commit();

			startActivity(new Intent(getApplicationContext(),
					mLockerPrivateActivity.class));

			finish();

		} 

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public void showAlert(String alertmsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertmsg);
		// The OK button only closes the dialog.
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		alertbox.show();
	}

	/**
	 * Returns false only for code 0 and true otherwise, even after an exception.
	 */
	public boolean sendCommand(byte cmd_locker) {
		// Any earlier dialog is replaced, so at most one progress dialog is held in the field.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		try {
			resultCode = 0;

			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();

			// While another request runs, none is started. The dialog just shown stays until that
			// request's handler dismisses it.
			if (serverThread != null) {
				return true;
			}

			// 67 builds a status packet, 68 a site-code packet, 99 a beacon and phone packet, 100
			// a site and phone packet, and -84 a type "G" packet. Any other nonzero code sends the
			// Packet as constructed, without a build call.
			Packet packet = new Packet();

			if (cmd_locker == 0) {
				return false;
			} else if (cmd_locker == 67) {
				packet.buildStatusMessage(lockerState, 'Y');
			} else if (cmd_locker == 68) {
				packet.buildSiteCodeMessage(selectedSiteCode);
			} else if (cmd_locker == 99) {
				Log.i("mprivate", selectedSiteCode);
				packet.buildBeaconPhoneIdMessage(selectedSiteCode,
						AppState.phoneNumber, AppState.beaconUuid,
						AppState.beaconMajor, AppState.beaconMinor, extraInfo);
			} else if (cmd_locker == 100) {
				packet.buildSitePhoneMessage(selectedSiteCode,
						AppState.phoneNumber);
			} else if (cmd_locker == -84) {
				packet.buildTypeSiteMessage("G", AppState.siteCode,
						AppState.groupCode, "");
			} 

			// Assigned before start(), so a sendCommand arriving during the request sees it
			// non-null.
			serverThread = new ServerThread(packet, cmd_locker);
			serverThread.start();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Performs one request and one reply on a new socket. The results go to the main thread
	 * through the shared fields resultCode and resultMessage, and the reply packet in the message.
	 */
	class ServerThread extends Thread {
		/**
		 * Decides which Handler receives a successful reply.
		 */
		byte commandCode = 0;

		Packet packet;

		public ServerThread(Packet packet, byte cmd_locker) {
			this.packet = packet;
			commandCode = cmd_locker;
		}

		public void run() {
			Socket sock = new Socket();

			try {
				// A 20-second limit applies to connecting; setSoTimeout gives each read the same
				// limit.
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			} catch (Throwable ex) {
				// serverThread is cleared here so the check below ends the thread after the error
				// has been posted.
				resultCode = 254;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());
				serverThread = null;
			}

			if (serverThread == null) {
				return;
			}
			// to send data to the server
			try {
				OutputStream outstream = sock.getOutputStream();
				outstream.flush();
				outstream.write(packet.getBuffer());

				InputStream instream = sock.getInputStream();

				// A reply longer than 5000 bytes is cut off at the buffer size.
				byte[] buf = new byte[5000];
				int len = 0;
				int retlen = 0;

				// Each request reads into its own packet, handed to its handler with the message,
				// so a reply to a later request cannot replace it before the handler runs.
				Packet reply = new Packet();

				// read until a full frame arrives, the stream ends or the buffer is full
				while (true) {
					// The loop stops on a complete frame, at end of stream (read returns -1), or
					// when the buffer is full. For example, once len reaches 5000, retlen is
					// forced to -1 and the next pass breaks.
					if (reply.hasFrame()) {
						break;
					}

					if (retlen < 0) {
						break;
					}

					retlen = instream.read(buf, len, buf.length - len);

					if (retlen > 0) {
						len += retlen;
						// receive is given the whole buffer filled so far, from offset 0 to len,
						// on each pass.
						reply.receive(buf, len);

						if (len >= buf.length) {
							retlen = -1;
						}
					}

					Thread.sleep(10);
				}

				sock.close();
				// Cleared before any handler is posted, so a handler that calls sendCommand, such
				// as RegisterResultHandler sending 99, can start a new request.
				serverThread = null;

				if (len > 0) {
					byte[] res = new byte[len];
					System.arraycopy(buf, 0, res, 0, res.length);

					if (reply.hasFrame()) {
						// A nonzero command code in the reply is treated as a server error, and
						// the reply text becomes the alert message.
						resultCode = reply.getCommandCode();
						resultMessage = reply.getText();

						if (resultCode != 0) {
							Log.i("mprivate", "" + resultCode);
							errorHandler.sendMessage(errorHandler
									.obtainMessage());
						} else {
							// 67 goes to the site list, 68 to the group list, 99 to
							// RegistrationDoneHandler, 100 to RegisterResultHandler and -84 to the
							// guide text. Any other code shows the error alert with an empty
							// result.
							if (commandCode == 67) {
								siteListHandler.sendMessage(siteListHandler
										.obtainMessage(0, reply));
							}
							
							else if (commandCode == 68) {
								groupListHandler.sendMessage(groupListHandler
										.obtainMessage(0, reply));
							} else if (commandCode == 99) {
								registrationDoneHandler
										.sendMessage(registrationDoneHandler
												.obtainMessage(0, reply));
							} else if (commandCode == 100) {
								registerResultHandler
										.sendMessage(registerResultHandler
												.obtainMessage(0, reply));
							} else if (commandCode == -84) {
								siteNameHandler.sendMessage(siteNameHandler
										.obtainMessage(0, reply));
							} 
							else {
								errorHandler.sendMessage(errorHandler
										.obtainMessage());
							}

						}

					} else {
						// Bytes arrived, but they never formed a complete frame.
						resultCode = 253;
						resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
						errorHandler.sendMessage(errorHandler.obtainMessage());
					}
				} else {
					// The stream ended before any byte arrived.
					resultCode = 252;
					resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}

			} catch (Throwable ex) {
				// Read timeouts and other I/O failures end here with the same code and message as
				// a lost connection.
				serverThread = null;
				try { sock.close(); } catch (Throwable closeError) { }
				resultCode = 252;
				resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
				errorHandler.sendMessage(errorHandler.obtainMessage());
			}
		}
	}

	/**
	 * Shows whatever message the worker stored in resultMessage just before posting.
	 */
	public class ErrorHandler extends Handler {
		public void handleMessage(Message message) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			showAlert(resultMessage);
		}
	}

	/**
	 * Runs when the scan found a beacon, then sends the beacon and phone registration (99).
	 */
	public class LookupHandler extends Handler {
		public void handleMessage(Message message) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			sendCommand((byte) 99);
		}
	}

	public void startBeaconSearch() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("비콘을 검색 중입니다.");
		progressDialog.show();

		// The limit of 3 makes ScanTimerThread give up after about three seconds.
		scanThread = new ScanTimerThread(3);
		scanThread.start();
	}

	private class ScanTimerThread extends Thread {
		/**
		 * Advances only when a full sleep completes, so an interrupted sleep does not count.
		 */
		private int elapsedSeconds = 0;
		private int limitSeconds = 0;

		public ScanTimerThread(int seconds) {
			limitSeconds = seconds;
		}

		public void run() {
			while (true) {
				// Polls once a second. With a limit of 3, the scan gives up after about three
				// seconds unless AppState.isBeaconInRange turns true sooner.
				if (AppState.isBeaconInRange || elapsedSeconds == limitSeconds) {
					break;
				}

				try {
					Thread.sleep(1000);
					elapsedSeconds++;
				} catch (Exception ex) {
				}
			}

			// Exactly one of the two handlers is notified, which dismisses the scanning dialog.
			if (AppState.isBeaconInRange) {
				lookupHandler.sendMessage(lookupHandler.obtainMessage());
				scanThread = null;
			} else {
				noResultHandler.sendMessage(noResultHandler.obtainMessage());
				scanThread = null;
			}
		}
	}

	public class NoResultHandler extends Handler {
		public void handleMessage(Message message) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			AlertDialog.Builder alertbox = new AlertDialog.Builder(
					LockerRegistrationActivity.this);
			alertbox.setMessage("검색되는 비콘이 없습니다. \n다시 검색하시겠습니까?");
			// Confirm restarts the three-second scan; cancel just closes the dialog.
			alertbox.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startBeaconSearch();
						}
					});
			alertbox.setNegativeButton("취소",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertbox.show();

		}
	}

	public class GroupListHandler extends Handler {
		public void handleMessage(Message message) {
			// The reply travels in message.obj, so the handler reads the packet of its own
			// request.
			responsePacket = (Packet) message.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// All 100 slots are blanked so names from a previous list do not remain past the new
			// count.
			for (int i = 0; i < 100; i++) {
				groupname1[i] = "";
				groupcode[i] = "";
			}

			// count (3), then per entry: name length (2), name, code (4)
			int pos = 5;
			// A count of "002" followed by a first entry "04", a four-character name and a
			// four-character code puts the second entry at 5 + 3 + 2 + 4 + 4 = 18. A count of
			// "120" is capped to 100.
			groupcnt = Integer.parseInt(responsePacket.readText(pos, 3).trim());
			groupcnt = Math.min(groupcnt, Math.min(groupcode.length, groupname1.length));
			pos += 3;

			for (int i = 0; i < groupcnt; i++) {
				int len = Integer.parseInt(responsePacket.readText(pos, 2)
						.trim());
				pos += 2;

				groupname1[i] = responsePacket.readText(pos, len).trim();
				pos += len;

				groupcode[i] = responsePacket.readText(pos, 4).trim();
				pos += 4;
			}

			// clear() empties _grouList as well, so the loop below rebuilds it from index 0.
			groupSpinnerArrayAdapter.clear();
			groupSpinnerArrayAdapter.notifyDataSetInvalidated();

			for (int i = 0; i < groupcnt; i++) {
				_grouList.add(groupname1[i]);
			}

			groupSpinnerArrayAdapter.notifyDataSetChanged();

			// Spinner positions equal array indices because the list is filled in array order. A name
			// not in the list (none saved, or another site's group) selects the first entry.
			groupSpiner.setSelection(Math.max(0, _grouList.indexOf(AppState.groupName)));

		}
	}


	public class SiteListHandler extends Handler {
		public void handleMessage(Message message) {
			// Same format and capping as GroupListHandler, applied to the site arrays.
			responsePacket = (Packet) message.obj;
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			for (int i = 0; i < 100; i++) {
				sitename[i] = "";
				sitecode[i] = "";
			}

			// count (3), then per entry: name length (2), name, code (4)
			int pos = 5;
			sitecnt = Integer.parseInt(responsePacket.readText(pos, 3).trim());
			sitecnt = Math.min(sitecnt, Math.min(sitecode.length, sitename.length));
			pos += 3;

			for (int i = 0; i < sitecnt; i++) {
				int len = Integer.parseInt(responsePacket.readText(pos, 2)
						.trim());
				pos += 2;

				sitename[i] = responsePacket.readText(pos, len).trim();
				pos += len;

				sitecode[i] = responsePacket.readText(pos, 4).trim();
				pos += 4;
			}



			// Rebuilds _siteList in array order, so spinner positions match sitecode and sitename
			// indexes.
			areaSpinnerArrayAdapter.clear();
			areaSpinnerArrayAdapter.notifyDataSetInvalidated();

			for (int i = 0; i < sitecnt; i++) {
				_siteList.add(sitename[i]);
			}

			areaSpinnerArrayAdapter.notifyDataSetChanged();

			// Selects the saved site name when present, otherwise the first site.
			areaSpiner.setSelection(Math.max(0, _siteList.indexOf(AppState.siteName)));

		}
	}

	public class SiteNameHandler extends Handler {
		public void handleMessage(Message message) {
			responsePacket = (Packet) message.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// The body is a two-digit length, then that many characters of guide text; for
			// example, "12" reads the next 12 characters.
			int pos = 5;
			int len = Integer.parseInt(responsePacket.readText(pos, 2).trim());
			pos += 2;

			AppState.guideMessage = responsePacket.readText(pos, len).trim();
			pos += len;

			guideText.setText(AppState.guideMessage);

		}
	}

	public class RegisterResultHandler extends Handler {
		public void handleMessage(Message message) {
			responsePacket = (Packet) message.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				// The flag is the single character at offset 5; an exception during the read is
				// swallowed.
				registerFlag = responsePacket.readText(5, 1).trim();
			} catch (Exception e) {
			}

			if (registerFlag.equals("Y")) {
				// On "Y" the selection is published, saved and the next screen opened, as the
				// registration button does.
				AppState.siteName = selectedSiteName;
				AppState.siteCode = selectedSiteCode;
				AppState.groupName = selectedGroupName;
				AppState.groupCode = selectedGroupCode;
				
				AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(), "drawable", getPackageName());

				prefsEditor.putBoolean("area_registration", true);
				prefsEditor.putString("sitename", AppState.siteName);
				prefsEditor.putString("sitecode", AppState.siteCode);

				prefsEditor.putString("groupname", AppState.groupName);
				prefsEditor.putString("groupcode", AppState.groupCode);

				prefsEditor.commit();

				startActivity(new Intent(getApplicationContext(),
						mLockerPrivateActivity.class));

				finish();

			} else { // 등록 되지 않았다면 다시 비콘스캔을 요청한다.
				// When not registered, Bluetooth is checked first. Otherwise the rescan prompt is
				// shown if AppState.isBeaconInRange is false, or 99 is sent if it is true.
				if (!AppState.isBluetoothOn) {
					checkBluetooth();
				} else {
					if (!AppState.isBeaconInRange) {
						noResultHandler.sendMessage(noResultHandler
								.obtainMessage());
					} else {
						sendCommand((byte) 99);
					}
				}
			}

		}
	}

	/**
	 * Reached only for a 99 reply with result code 0. It saves the current selection without
	 * reading the reply packet.
	 */
	public class RegistrationDoneHandler extends Handler {
		public void handleMessage(Message message) {
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			
			AppState.siteName = selectedSiteName;
			AppState.siteCode = selectedSiteCode;
			AppState.groupName = selectedGroupName;
			AppState.groupCode = selectedGroupCode;
			
			AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(), "drawable", getPackageName());

			prefsEditor.putBoolean("area_registration", true);
			prefsEditor.putString("sitename", AppState.siteName);
			prefsEditor.putString("sitecode", AppState.siteCode);

			prefsEditor.putString("groupname", AppState.groupName);
			prefsEditor.putString("groupcode", AppState.groupCode);

			prefsEditor.commit();

			startActivity(new Intent(getApplicationContext(),
					mLockerPrivateActivity.class));

			finish();

		}
	}
	
	/**
	 * Marks Bluetooth as checked. An available adapter sets isBluetoothOn; otherwise the system
	 * enable dialog is launched with request code 1.
	 */
	public void checkBluetooth() {
		
		AppState.isBluetoothChecked = true;
		
		try {
			if (BeaconManager.getInstanceForApplication(this).checkAvailability()) {
				AppState.isBluetoothOn = true;
			} else {
				startActivityForResult(
						new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
			}
		} catch (RuntimeException localRuntimeException) {
			AppState.isBluetoothOn = false;
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
			localBuilder.setTitle("블루투스 LE를 사용할 수 없습니다.");
			localBuilder.setMessage("죄송합니다. 이장치는 Bluetooth LE를 지원하지 않습니다.");
			localBuilder.setPositiveButton(android.R.string.ok, null);
			localBuilder
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
						}
					});
			localBuilder.show();
		}
	}
	
}
