/*
 * Runs the login flow over a plain TCP socket: startRequest builds a request packet and starts one
 * background thread, which sends it, reads until a full frame arrives and posts to one of three
 * handlers. A successful login reply has the name and team parsed and the credentials saved to the
 * "login" preferences, then chains a second request for seat information. A successful seat reply
 * opens the hkMain screen. Any nonzero reply code, connection failure or damaged frame goes to the
 * handler that blanks the stored credentials and shows the message in an alert. Results pass from
 * the worker to the handlers through the shared fields resultCode, resultMessage and packetBuffer.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LoginManager {
	
	/**
	 * Handles every failure path: it dismisses the spinner, blanks the saved ID and password, and
	 * shows resultMessage, whose OK button calls returnToLogin.
	 */
	public class LogoutHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			prefsEditor.putString("userID", "");
			prefsEditor.putString("userPW", "");
			prefsEditor.commit();
			
			showAlert(resultMessage);
		}
		
	};
	
	public class UserInfoHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {

			// Reply fields start at offset 5, and each is a two-character decimal length followed
			// by that many characters; with a length of "04" at 5..6 the name is read from 7..10
			// and the team's length starts at 11.
			int pos = 5;
			// 이름
			int username_size = Integer.parseInt(packetBuffer.readText(pos, 2).trim());
			pos += 2; AppState.userName = packetBuffer.readText(pos, username_size).trim();
			pos += username_size;

			// 직무&팀
			int userteam_size = Integer.parseInt(packetBuffer.readText(pos, 2).trim());
			pos += 2; AppState.userTeam = packetBuffer.readText(pos, userteam_size).trim();
			pos += userteam_size;

			// Credentials are saved only after a reply with code 0 to the login command.
			prefsEditor.putString("userID", AppState.userId);
			prefsEditor.putString("userPW", AppState.passwordHash);
			prefsEditor.commit();
			
			// connectThread was cleared before this message was posted, so startRequest does not
			// skip this chained seat request.
			startRequest((byte)0xAC);
		}
		
	};
	
	public class SeatInfoHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			int pos = 5;
			int seat_size = Integer.parseInt(packetBuffer.readText(pos, 2).trim());
			pos += 2; AppState.seatInfo = packetBuffer.readText(pos, seat_size).trim();
			pos += seat_size;
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The cast requires the context passed to the constructor to be an Activity; the
			// current screen is finished once hkMain is started.
			context.startActivity(new Intent(context, hkMain.class));
			((Activity)context).finish();
		}
		
	};
	
	/**
	 * Set while a request runs and cleared by the worker itself; startRequest returns early while
	 * it is non-null, and volatile makes the worker's writes visible to the UI thread.
	 */
	volatile ServerConnectThread connectThread = null;
	
	LogoutHandler alertHandler = null;
	UserInfoHandler userInfoHandler = null;
	SeatInfoHandler seatInfoHandler = null;
	
	Context context;
	ProgressDialog progressDialog = null;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Replaced by the worker on each request and read by the handlers after the worker posts its
	 * message.
	 */
	Packet packetBuffer = null;
	
	/**
	 * Written by the worker before every handler message: zero means success, and nonzero values
	 * come either from the reply or from local failures.
	 */
	int resultCode;
	String resultMessage;
	
	/**
	 * returnToLogin opens the Login screen only when this value is not "Login".
	 */
	private String loginName = "Empty";
	
	// Constructors
	public LoginManager(Context context) {
		
		// initialize
		this.context = context;
		
		// A Handler created with no arguments binds to the looper of the constructing thread, so
		// handleMessage runs on the thread that built this object.
		alertHandler = new LogoutHandler();	
		userInfoHandler = new UserInfoHandler();
		seatInfoHandler = new SeatInfoHandler();
		
		this.prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
	}
	
	public LoginManager(Context context, String screen) {
		
		// initialize
		this.context = context;
		
		alertHandler = new LogoutHandler();
		userInfoHandler = new UserInfoHandler();
		seatInfoHandler = new SeatInfoHandler();
		
		this.prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
		
		loginName = screen;
	}
	
	// Request login or seat information
	public boolean startRequest(byte cmd_locker) {
		
		// Dismisses a spinner left from the previous step, for example the login step when the
		// seat request is chained.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		try {
			
			resultCode = 0;
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();
			
			// 사용자 명과 명암 정보 얻기
				if(connectThread != null)
				{
					return true;
				}
				
				Packet packet = new Packet();
				
				if(cmd_locker == 0x00) return false;
				if(cmd_locker == (byte)0xAB) packet.buildLoginMessage(AppState.userId, AppState.passwordHash, AppState.phoneNumber); // 로그인정보요청
				else if(cmd_locker == (byte)0xAC) packet.buildUserPhoneMessage(AppState.userId, AppState.phoneNumber); // 좌석정보요청
				
				connectThread = new ServerConnectThread(packet, cmd_locker);
				connectThread.start();
				return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void showAlert(String alertmsg) {
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setMessage(alertmsg);
        alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		returnToLogin();
        	}
        });
        alertbox.show();	
	}
	
	
	/**
	 * Does nothing when loginName is "Login"; otherwise it starts Login and finishes the current
	 * activity.
	 */
	public void returnToLogin() {
		
		if(!loginName.equals("Login")) {
			context.startActivity(new Intent(context, Login.class));
			((Activity)context).finish();
		}
	}
	
	class ServerConnectThread extends Thread {
		
		byte command = 0x00;
		Packet packet;
		
		public ServerConnectThread(Packet packet, byte cmd_locker) {
			this.packet = packet;
			command = cmd_locker;
		}
		
		public void run() {
			
			Socket sock = new Socket();
			
    		try {
    			// Both the connect and each read wait up to 20000 ms; a read timeout throws and is
    			// reported as a lost connection.
    			sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
    			sock.setSoTimeout(20000);
			} catch (Throwable e) {
				
				resultCode = 0xFE;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				alertHandler.sendMessage(alertHandler.obtainMessage());
				
				// Clearing this field makes the check below skip the send after a failed connect.
				connectThread = null;
			}
			
			if(connectThread != null) {
				
				try {
					
					OutputStream outstream = sock.getOutputStream();
					
					outstream.flush();
					outstream.write(packet.getBuffer());

					InputStream instream = sock.getInputStream();

					byte[] buf = new byte[5000];
					byte[] resbuffer;

					int len = 0;
					int retlen = 0;

					packetBuffer = new Packet();

					while(true) {

						// Stops once packetBuffer holds a complete frame, at end of stream, or
						// after the 5000-byte buffer fills.
						if(packetBuffer.hasFrame() || retlen < 0) { break; }

						retlen = instream.read(buf, len, buf.length - len);

						if(retlen > 0) {
							len += retlen;

							// The whole received prefix is passed on each read, not only the new
							// bytes.
							packetBuffer.receive(buf, len);

							if(len >= buf.length) {
								retlen = -1;
							}
						}
						Thread.sleep(10);
					}
					
					sock.close();
					// Cleared before any handler is posted, so a handler can start the next
					// request.
					connectThread = null;

					// Receiving no bytes counts as a dropped connection (0xFC), while bytes
					// without a complete frame count as damaged data (0xFD).
					if(len > 0) {
				 	    
						resbuffer = new byte[len];
						System.arraycopy(buf, 0, resbuffer, 0, len);

				 	    // response
				 	    if(packetBuffer.hasFrame()) {
				 	    	
				 	    	resultCode = packetBuffer.getCommandCode();
				 	    	resultMessage = packetBuffer.getText();
				 	    	
				 	       	if(resultCode != 0) {
				 	       		
				 	       		Log.i("mprivate", ""+resultCode);
				 	       		
				 	       		alertHandler.sendMessage(alertHandler.obtainMessage());
				 	       		
				 	       	} else {
				 	       		
				 	       		// With a zero code the reply is routed by the command that was
				 	       		// sent, and an unknown command falls through to the alert.
				 	       		if(command == (byte)0xAB) {
				 	       			userInfoHandler.sendMessage(userInfoHandler.obtainMessage());
				 	       		} else if(command == (byte)0xAC) {
				 	       			seatInfoHandler.sendMessage(seatInfoHandler.obtainMessage());
				 	       		} else {
				 	       			alertHandler.sendMessage(alertHandler.obtainMessage());
				 	       		}
				 	       	}

				 	    } else {
				 	    	resultCode = 0xFD;
				 	    	resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
				 	    	alertHandler.sendMessage(alertHandler.obtainMessage());
				 	    }
					} else {
						resultCode = 0xFC;
			 	    	resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
			 	    	alertHandler.sendMessage(alertHandler.obtainMessage());
					}
				} catch (Throwable e) {
					// Any I/O or parsing error after connecting is also reported as a lost
					// connection with code 0xFC.
					connectThread = null;
					try { sock.close(); } catch (Throwable closeError) { }

					resultCode = 0xFC;
					resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					alertHandler.sendMessage(alertHandler.obtainMessage());
				}
			} 
		}
	}

}
