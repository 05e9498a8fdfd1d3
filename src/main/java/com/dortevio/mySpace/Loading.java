/*
 * Acts as the splash screen. It restores saved login and area data into AppState, asks for
 * permission, starts the beacon service, and checks the app version with the server before login.
 * A granted permission leads to requestVersionCheck, which shows a spinner and runs
 * ServerConnectThread. That thread sends the packet over a socket, reads until a full frame
 * arrives, and posts to ErrorHandler or VersionCheckHandler. Those handlers run on the UI thread
 * because they were created there. Results pass between threads through the fields errorCode,
 * errorMessage and response. A current version leads, after one second, to automatic login or the
 * Login screen.
 */
package com.dortevio.mySpace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

public class Loading extends Activity {
	
	/**
	 * Static and set just before a request. The worker thread compares it with 0x36 to decide that
	 * a successful reply goes to the version handler.
	 */
	public static byte command = 0x00;

	int errorCode;
	String errorMessage;
	
	ErrorHandler errorHandler = null;
	/**
	 * Written by both the UI thread and the worker. The worker clears it when it finishes or
	 * fails, and reads it after the connect step to tell whether the connection succeeded.
	 */
	volatile ServerConnectThread connectThread = null;
	VersionCheckHandler versionHandler = null;
	SharedPreferences loginPrefs;
	SharedPreferences areaPrefs;
	
	PermissionListener permissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			
			Log.i("appdebug", "비콘 실행" + AppState.isBeaconServiceRunning);
			// The service is started only if it is not already running. isStartRequested must be
			// set first, or the service's onCreate asks to stop.
			if(AppState.isBeaconServiceRunning == false) {
				
				AppState.isStartRequested = true;
				startService(new Intent(Loading.this, BeaconServiceUser.class));	
			}
			requestVersionCheck();
		}
		
		@Override
		public void onPermissionDenied(ArrayList<String> arrayList) {
			Toast.makeText(getApplicationContext(), "권한 거절", Toast.LENGTH_SHORT).show();
		}
	};
	
	ProgressDialog progressDialog = null;
	Packet response = null;
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro_activity);
		PreferenceManager.setDefaultValues(this, R.xml.mlockeruser_setting, false);
		
		errorHandler = new ErrorHandler();
		versionHandler = new VersionCheckHandler();
		
		loginPrefs = getSharedPreferences("login", Context.MODE_PRIVATE);
		loginPrefs.edit();
		AppState.userId = loginPrefs.getString("userID", "");
		AppState.passwordHash = loginPrefs.getString("userPW", "");
		
		areaPrefs = getSharedPreferences("area_registration", Context.MODE_PRIVATE);
		areaPrefs.edit();
		AppState.isAreaRegistered = areaPrefs.getBoolean("area_registration", false);
		AppState.siteName = areaPrefs.getString("sitename", "");
		AppState.siteCode = areaPrefs.getString("sitecode", "");
		AppState.groupName = areaPrefs.getString("groupname", "");
		AppState.groupCode = areaPrefs.getString("groupcode", "");
		AppState.appVersion = AppState.getVersionCode(this) + "";
		// getIdentifier returns 0 when no drawable is named after the lower-cased site code, for
		// example when no area is registered.
		AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(),"drawable", getPackageName());
		
		
		// The flow continues only through onPermissionGranted. On denial a toast appears and the
		// splash screen stays.
		TedPermission.with(this)
		.setPermissionListener(permissionListener)
		.setDeniedMessage("권한을 거절하실 경우 이용에 제한이 있습니다.")
		.setPermissions(new String[]{Manifest.permission.INTERNET})
		.check();
	}
	
	public void proceedAfterSplash() {
		// This is called from VersionCheckHandler on the main thread, so this Handler posts back
		// to the main looper after the 1000 ms delay.
		new Handler() {
			@Override
			public void handleMessage(Message msag) {
				AppState.isAppLaunched = true;
				// An empty stored ID (the preference default) means no saved login, so the Login
				// screen opens. Otherwise a login request goes out with the saved credentials.
				if(!AppState.userId.equals("")) {					
					new LoginManager(Loading.this).startRequest((byte)0xAB);

				} else {
					startActivity(new Intent(getApplicationContext(), Login.class));
					finish();					
				}
			}
		}.sendEmptyMessageDelayed(0, 1000);
	}
	
	public void requestVersionCheck() {
		Packet packet = new Packet();
		// Set before the thread starts so the reply is routed to VersionCheckHandler.
		command = 0x36;
		packet.buildVersionMessage('L', AppState.appVersion, 'A', "001");
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("버전 정보를 확인하는 중입니다.");
		progressDialog.show();
		connectThread = new ServerConnectThread(packet);
		connectThread.start();
	}
	
	
	public void showAlert(String alertmsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertmsg);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alertbox.show();
	}

	class ServerConnectThread extends Thread {
		Packet packet;
		
		public ServerConnectThread(Packet packet) { this.packet = packet; }
		
		
		public void run() {
			// 서버 접속
			Socket sock = new Socket();
			
			try {
				// Both the connect and read timeouts are 20 s. A connect failure posts error 254
				// and clears connectThread, so the send step below is skipped.
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			} catch(Throwable ex) {
				errorCode = 254;
				errorMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());
				connectThread = null;
			}
			
			if(connectThread != null) {
				try {
					// 서버에 메시지를 전송
					OutputStream outstream = sock.getOutputStream();
					outstream.flush();
					outstream.write(packet.getBuffer());
					InputStream instream = sock.getInputStream();
					byte[] buf = new byte[5000];
					int len = 0, retlen = 0;
					response = new Packet();
					
					// Reads append at offset len into a 5000-byte buffer, and receive sees all
					// bytes so far. The loop stops on a complete frame, at end of stream (read
					// returns -1), or when the buffer fills. Example: reads of 3000 and then 2000
					// bytes reach len 5000 and force retlen to -1.
					while(!response.hasFrame()  && retlen >= 0) {
						retlen = instream.read(buf, len, buf.length - len);
						if(retlen > 0) {
							len += retlen;
							response.receive(buf, len);
							if(len >= buf.length) {
								retlen = -1;
							}
						}
						sleep(10);
					}
					sock.close();
					connectThread = null;
					if(len > 0) {
						byte[] responseMsg = new byte[len];
						System.arraycopy(buf, 0, responseMsg, 0, len);
						
						if(response.hasFrame()) {
							// The reply's command code doubles as the error code. Any nonzero
							// value shows the server's own text as the alert.
							errorCode = response.getCommandCode();
							errorMessage = response.getText();
							if(errorCode != 0) {
	                			errorHandler.sendMessage(errorHandler.obtainMessage());
							} else if(command == 0x36) {
								versionHandler.sendMessage(versionHandler.obtainMessage());
							}
						} else {
							// Error codes: 253 means data arrived but no full frame, and 252 means
							// nothing arrived or an I/O error occurred.
							errorCode = 253;
							errorMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
							errorHandler.sendMessage(errorHandler.obtainMessage());
						}
					} else {
						errorCode = 252;
						errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
						errorHandler.sendMessage(errorHandler.obtainMessage());
					}
				} catch(Throwable ex) {
					connectThread = null;
					try { sock.close(); } catch (Throwable closeError) { }
					errorCode = 252;
					errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}
			}
		}
	}
	
	
	public class ErrorHandler extends Handler {
		public void handleMessage(Message msg) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// showAlert's OK button does nothing, so after an error the user stays on the splash
			// screen.
			showAlert(errorMessage);
		}
	}
	
	public class VersionCheckHandler extends Handler {
		public void handleMessage(Message msg) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// The reply has fixed offsets: 5 holds one state char, 6–10 the latest version, 11–13
			// a three-digit URL length, and the URL starts at 14. Example: a length field of "025"
			// reads 25 chars from offset 14.
			AppState.versionState = response.readText(5, 1).trim().charAt(0);
			AppState.latestVersion = response.readText(6, 5).trim();
			int urllen = Integer.parseInt(response.readText(11, 3).trim());
			final String url = response.readText(14,  urllen).trim();
			
			// State 'F' forces an update. The dialog cannot be cancelled, and its only button
			// opens the URL and closes this activity, so the app never proceeds.
			if(AppState.versionState == 'F') {

				// outdated app version: offer the download link
				AlertDialog.Builder alertbox = new AlertDialog.Builder(Loading.this, R.style.AlertDialog);
				alertbox.setMessage("앱이 최신버전이 아닙니다.");
				
				alertbox.setPositiveButton("다운로드", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						finish();
					}
				});
				alertbox.setCancelable(false);
				alertbox.show();
				return;
			} else {
				proceedAfterSplash();
			}
		}
	}
}
