/*
 * Runs the main screen after login: it shows the user's name, team and seat from AppState and
 * manages the user's one assigned locker. Network work goes through ServerThread, which sends one
 * Packet to the locker server over a new TCP socket. It then posts an empty message to one of
 * three Handlers. Results travel in the shared fields statusCode, statusMessage and
 * responsePacket, which the handlers read on the UI thread after the thread has set them. onCreate
 * requests locker info (0x41), and LockerInfoHandler parses the reply into index 0 of the locker
 * arrays, which the open request (0x13) sends back. The serverThread field allows only one request
 * at a time.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class hkMain extends Activity {
	Button logoutButton;
	Button seatButton;
	ImageView refreshButton;
	ImageView openButton;
	TextView nameText;
	TextView teamText;
	TextView seatText;
	TextView boxText;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	
	/**
	 * Written by ServerThread before it posts to a handler. Codes 252 to 254 are local connection
	 * or framing errors; any other value is the response's command code.
	 */
	int statusCode;
	String statusMessage;
	/**
	 * Parallel per-locker arrays filled by LockerInfoHandler. Only index 0 is ever filled, and only
	 * when exactly one locker is reported; until then the entries are null.
	 */
	public String[] lockerCodes = new String[10];
	public String[] areaNames = new String[10];
	public String[] lockerSizes = new String[10];
	public String[] endTimes = new String[10];
	public String[] lockerIds = new String[10];
	public String[] lockerDates = new String[10];
	public String[] lockerFlags = new String[10];
	public String[] startTimes = new String[10];
	public String[] lockerNumbers = new String[10];
	public String[] lockerKinds = new String[10];
	public String[] lockerMarks = new String[10];
	public String[] lockerStates = new String[10];
	/**
	 * Read from the three characters that follow the record, and only when exactly one locker is
	 * reported.
	 */
	public String lockerGrade;
	public String lockerStatus;
	public String lockerType;
	
	/**
	 * Created in onCreate on the UI thread, so their handleMessage runs there. ServerThread posts
	 * empty messages, and the data travels through fields.
	 */
	AlertHandler alertHandler = null;
	LockerInfoHandler lockerInfoHandler = null;
	LockerOpenHandler lockerOpenHandler = null;
	/**
	 * Non-null while a request is in flight. ServerThread clears it on each exit path: connect
	 * failure, finished read, or exception.
	 */
	volatile ServerThread serverThread = null;
	ProgressDialog progressDialog = null;
	/**
	 * Replaced at the start of each response read and parsed later by LockerInfoHandler.
	 */
	Packet responsePacket = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hk_main);
		
		// 설정값을 불러오기
		prefs = getSharedPreferences("login", Context.MODE_PRIVATE);

		// 저장하기 위해서는 SharedPreferences.Editor 가 필요함
		prefsEditor = prefs.edit();
		
		alertHandler = new AlertHandler();
		lockerInfoHandler = new LockerInfoHandler();
		lockerOpenHandler = new LockerOpenHandler();

		seatText = (TextView) findViewById(R.id.text_seat);
		boxText = (TextView) findViewById(R.id.text_box);
		LinearLayout centerLayout = (LinearLayout) findViewById(R.id.center_layout);
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
		
		logoutButton = (Button) findViewById(R.id.btn_logout);
		seatButton = (Button) findViewById(R.id.btn_seat);
		nameText = (TextView)findViewById(R.id.info_name);
		teamText = (TextView)findViewById(R.id.info_team);
		openButton = (ImageView) findViewById(R.id.btn_open);
		refreshButton = (ImageView) findViewById(R.id.refresh);
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh hands a 0xAB request to LoginManager with this activity.
				new LoginManager(hkMain.this).startRequest((byte)0xAB);
			}
		});
		
		try {
			getPackageManager().getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(hkMain.this);
				dialog.setTitle("로그아웃");
				dialog.setMessage("로그아웃 하시겠습니까?");
				dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears both the in-memory id and the saved one before opening Login.
						// finish() keeps Back from returning to this screen.
						AppState.userId = "";
						prefsEditor.putString("userID", "");
						prefsEditor.commit();
						Intent intent = new Intent(getApplicationContext(), Login.class);
						startActivity(intent);
						finish();
					}
				});
				dialog.setNegativeButton("아니요", null);
				dialog.show();
			}
		});
		openButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the locker code, id and flags at index 0. These are filled only after a
				// single-locker info response, the same case in which showLockerAvailable enables
				// this button.
				requestData((byte)0x13);
			}
		});
		seatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSeatView();
			}
		});

		
		// requestInfo only starts the background request. showUserInfo and updateSeatButton then
		// use AppState values that are already set.
		requestInfo();
		showUserInfo();
		updateSeatButton();
	}
	public void showUserInfo() {
		teamText.setText(AppState.userTeam);
		nameText.setText(AppState.userName);
	}
	public void updateSeatButton() {
		// "0000" means no seat. null or the literal "null" also means no seat but raises an alert.
		// Anything else is shown as the seat, and the button switches to lookup.
		if ("0000".equals(AppState.seatInfo)) {
			seatButton.setText("예약");
			seatText.setText("배정된 좌석이 없습니다.");
		} else if (AppState.seatInfo == null || AppState.seatInfo.equals("null")) {
			seatButton.setText("예약");
			seatText.setText("배정된 좌석이 없습니다.");
			AppState.showAlert("현재 로그인된 사용자 계정이 좌석배정 시스템과 연동되지 않습니다.\n\n관리자에게 문의하십시오.",
					hkMain.this);
		} else {
			seatButton.setText("조회");
			seatText.setText(AppState.seatInfo);
		}
	}
	
	public void openSeatView() {
		// This spinner stays up while seatView runs and is dismissed by onPause when this screen
		// is covered.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
		progressDialog.show();
		
		Intent intent = new Intent(getApplicationContext(),
				seatView.class);
		startActivityForResult(intent, 1000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1000 matches openSeatView. A resultCode of -1 is Activity.RESULT_OK, which
		// triggers a refresh through LoginManager.
		if ((requestCode == 1000) && (resultCode == -1)) {
			new LoginManager(this).startRequest((byte)0xAB);
		}
	}
	public void requestInfo() {
		requestData((byte)0x41);
	}
	public void showNoLocker() {
		boxText.setText("배정된 함이 없습니다.");
		openButton.setImageResource(R.drawable.img_key_pre);
		openButton.setEnabled(false);
	}
	public void showLockerAvailable() {
		openButton.setImageResource(R.drawable.img_key_f_pre);
		openButton.setEnabled(true);
	}
	/**
	 * Returns false only for command 0. Every other path returns true, including an exception or a
	 * request already in flight, so the result does not show whether a thread started.
	 */
	public boolean requestData(byte cmdLocker) {

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		try {
			statusCode = 0;
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();

			// When a request is already running, the new spinner is left showing. The running
			// request's handler dismisses it, because the handler reads the progressDialog field.
			if (serverThread != null) {
				return true;	// 이미 요청 진행 중
			}
			else {
				Packet packet = new Packet();
				if (cmdLocker == 0) {
					return false;
				}
				else if (cmdLocker == 0x41) {
					// The beacon major and minor go out only when a beacon is in range and
					// Bluetooth is on; otherwise both are sent empty.
					if (AppState.isBeaconInRange && AppState.isBluetoothOn) {
						packet.buildUserBeaconMessage(AppState.phoneNumber, AppState.beaconUuid, AppState.beaconMajor, AppState.beaconMinor, "", "H001", '1', 'Y', AppState.userId);
					}
					else 
						packet.buildUserBeaconMessage(AppState.phoneNumber, AppState.beaconUuid, "", "", "", "H001", '1', 'Y', AppState.userId);
				}
				else if (cmdLocker == 0x13) {
					packet.buildOpenRequestUserMessage("000000", 'N', lockerCodes[0], lockerIds[0], 'L', AppState.phoneNumber, 'I', lockerFlags[0], false, AppState.userId);
				}
				
				serverThread = new ServerThread(packet, cmdLocker);
				serverThread.start();
			}
			return true;
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Same dialog as AppState.showAlert, shown on this activity.
	 */
	public void showAlert(String alertmsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertmsg);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
	}
	
	public void showLockerSummary() {
		// Joins the area name and the 10-character date field, for example "AreaA 2020-01-01".
		boxText.setText(areaNames[0] + " " + lockerDates[0]);
	}

	/**
	 * Opens one socket per request, with a 20-second connect timeout and a 20-second read timeout.
	 */
	class ServerThread extends Thread {
		Packet packet;
		byte command = 0;
		public ServerThread(Packet packet, byte cmdLocker) {
			this.packet = packet;
			this.command = cmdLocker;
		}
		public void run() {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(AppState.lockerServerHost,
						AppState.lockerServerPort), 20 * 1000);
				socket.setSoTimeout(20000);
			} catch (Throwable e) {
				// A connect failure reports 254 and clears serverThread, so the send-and-read
				// block below is skipped.
				statusCode = 254;
				statusMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";

				alertHandler.sendMessage(alertHandler.obtainMessage());
				serverThread = null;
			}

			if (serverThread != null) {
				try {
					OutputStream outstream = socket.getOutputStream();
					outstream.flush();
					outstream.write(packet.getBuffer());

					InputStream instream = socket.getInputStream();
					// The 5000-byte buffer caps how much of a response can be read.
					byte chartemp[] = new byte[5000];
					byte startchar[] = null;

					int currlen = 0;
					int retlen = 0;
					responsePacket = new Packet();

					// Appends each read at currlen and re-feeds the whole accumulated buffer to
					// the codec. The loop stops on a complete frame, on end of stream (read
					// returns -1), or once the buffer is full, which forces retlen to -1.
					// Otherwise retlen is reset to 0 so the loop keeps reading.
					while (!responsePacket.hasFrame()) {
						if (retlen < 0)
							break;
						retlen = instream.read(chartemp, currlen,
								chartemp.length - currlen);
						if (retlen > 0) {
							currlen += retlen;
							responsePacket.receive(chartemp, currlen);
							if (currlen >= chartemp.length)
								retlen = -1;
							else
								retlen = 0;
						}
						// A read timeout throws from read, which sends control to the catch below
						// with code 252.
						Thread.sleep(10);
					}
					socket.close();
					// serverThread is cleared before a handler is posted, so code running in that
					// handler can start a new request.
					serverThread = null;

					// currlen of 0 means the server sent nothing before closing, which is reported
					// as 252.
					if (currlen > 0) {
						startchar = new byte[currlen];
						System.arraycopy(chartemp, 0, startchar, 0,
								startchar.length);

						// A nonzero command code shows the server's text. A zero code is routed by
						// the command sent, and any other command falls back to the alert.
						if (responsePacket.hasFrame()) {
							statusCode = responsePacket.getCommandCode();
							statusMessage = responsePacket.getText();
							if (statusCode != 0) {
								Log.i("mprivate", statusCode + "");
								alertHandler.sendMessage(alertHandler
										.obtainMessage());
							} else if (command == 0x41) {
								lockerInfoHandler.sendMessage(lockerInfoHandler
										.obtainMessage());
							} else if (command == 0x13) {
								lockerOpenHandler.sendMessage(lockerOpenHandler
										.obtainMessage());
							} else {
								alertHandler.sendMessage(alertHandler
										.obtainMessage());
							}
						} else {
							// Bytes arrived, but the codec never found a complete frame.
							statusCode = 253;
							statusMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";

							alertHandler.sendMessage(alertHandler
									.obtainMessage());
						}
					} else {
						statusCode = 252;
						statusMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
						alertHandler.sendMessage(alertHandler.obtainMessage());
					}
				} catch (Throwable e) {
					// Handles any write, read or timeout error, closing the socket quietly.
					serverThread = null;
					try { socket.close(); } catch (Throwable closeError) { }
					statusCode = 252;
					statusMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					alertHandler.sendMessage(alertHandler.obtainMessage());
				}

			}
		}
	}

	public class LockerInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// Response layout: locker count in 3 chars at offset 5, records from offset 8. With
			// zero lockers the open button is disabled; with more than one, records are not parsed,
			// so the button is disabled too.
			AppState.lockerCount = Integer.parseInt(responsePacket.readText(5, 3).trim());
			// Example: with a 6-byte area name, the record starts at 8, the name is read at 10 and
			// the code at 16. The mark is read at 99, position ends at 100, and status, grade and
			// type are read at 100, 101 and 102.
			int lockerCount = AppState.lockerCount;
			int position = 8;
			if (lockerCount == 0) {
				showNoLocker();
			}
			else if (lockerCount > 1) {
				openButton.setEnabled(false);
				AppState.showAlert("함이 여러개 배정되어 있습니다.\n관리자에게 문의바랍니다.", hkMain.this);
			}
			else {
				showLockerAvailable();
				int lenTemp = 0;

				for (int i = 0; i < AppState.lockerCount; i++) {
					try {
						// If the 2-character length does not parse, lenTemp keeps its value, which
						// starts at 0, and the area name is read as empty.
						lenTemp = Integer.parseInt(responsePacket.readText(position, 2).trim());
					} catch (Exception ex) {

					}
					areaNames[i] = responsePacket.readText(position += 2,
							lenTemp).trim();
					lockerCodes[i] = responsePacket.readText(
							position += lenTemp, 11).trim();
					lockerIds[i] = responsePacket.readText(position += 11, 3)
							.trim();
					lockerDates[i] = responsePacket.readText(position += 3, 10)
							.trim();
					startTimes[i] = responsePacket.readText(position += 10, 19)
							.trim();
					endTimes[i] = responsePacket
							.readText(position += 19, 19).trim();
					lockerSizes[i] = responsePacket.readText(position += 19, 12)
							.trim();
					lockerKinds[i] = responsePacket.readText(position += 12, 1)
							.trim();
					lockerNumbers[i] = responsePacket.readText(position += 1, 3)
							.trim();
					lockerFlags[i] = responsePacket.readText(position += 3, 4)
							.trim();
					lockerStates[i] = responsePacket.readText(position += 4, 1)
							.trim();
					lockerMarks[i] = responsePacket.readText(position += 1, 1)
							.trim();

					position += 1;
				}

				lockerStatus = responsePacket.readText(position, 1).trim();
				lockerGrade = responsePacket.readText(position += 1, 1).trim();
				lockerType = responsePacket.readText(position += 1, 1).trim();
				position += 1;
				
				showLockerSummary();
			}			
		}
	}

	public class LockerOpenHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Reached only when the server answers an open request (0x13) with command code 0. It
			// shows a fixed success message.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			AlertDialog.Builder alertbox = new AlertDialog.Builder(hkMain.this);
			alertbox.setMessage("사물함이 열렸습니다.");
			alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertbox.show();
		}
	}

	public class AlertHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Shows whatever message ServerThread left, whether a local error text or the server's
			// text.
			showAlert(statusMessage);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		// Dismisses any spinner when the screen leaves the foreground, including the one shown by
		// openSeatView.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
