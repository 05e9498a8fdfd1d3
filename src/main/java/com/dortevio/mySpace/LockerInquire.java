/*
 * Lets the user write a titled inquiry and send it to the locker server over a TCP socket, then
 * shows the outcome. A confirm dialog on the send button checks that title and body are not blank
 * and calls sendPacket, which shows a spinner and starts one SendThread. The worker thread writes
 * the packet, reads until a full response frame arrives, stores resultCode and resultMessage in
 * the activity, then posts to SuccessHandler or ErrorHandler. Those handlers run on the UI thread,
 * close the spinner and show the result; the sendThread field doubles as the "request in flight"
 * flag.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LockerInquire extends Activity {
	Button      sendButton;
	Button      prevButton;
	EditText    titleText;
	EditText    contentText;
	LinearLayout mainLayout;
	
	AlertDialog.Builder confirmDialog;
	AlertDialog.Builder resultDialog;

	{
		new Handler();
	}
    ErrorHandler  errorHandler = null;
    SuccessHandler successHandler = null;
    /**
     * Written by both the UI thread and the worker, hence volatile; the worker clears it once it
     * is finished or has failed.
     */
    volatile SendThread     sendThread = null;
    ProgressDialog progressDialog = null;
    
    /**
     * Set by the worker before it posts to a handler, so the handler reads the values for that
     * request: 254 means the connect failed, 253 a response with no complete frame, 252 no bytes
     * or an I/O error, and anything else comes from the server's response.
     */
    int       resultCode;
	String    resultMessage;
	Packet    responsePacket = null;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inquire);
        
        // Both handlers are built here on the UI thread, so messages the worker posts to them are
        // handled on the main looper, where touching dialogs is allowed.
        successHandler = new SuccessHandler();
        errorHandler = new ErrorHandler();
        confirmDialog = new AlertDialog.Builder(this);
		resultDialog = new AlertDialog.Builder(this);
        
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        
        mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = 
					(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(),0);
			}
		});

        sendButton = (Button)findViewById(R.id.btn_send);
        prevButton = (Button)findViewById(R.id.btn_previous);
        
        titleText = (EditText)findViewById(R.id.title);
        contentText = (EditText)findViewById(R.id.text);
        
        prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDialog.setTitle("문의 전송");
				confirmDialog
				.setMessage("작성하신 내용을 전송하시겠습니까?");
				confirmDialog.setPositiveButton("예",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Titles or bodies made only of spaces count as empty because of
							// trim(), so nothing is sent for them.
							if (titleText.getText().toString().trim().equals(""))
								showAlert("제목을 입력해주세요.");
							else if (contentText.getText().toString()
									.trim().equals(""))
								showAlert("내용을 입력해주세요.");
							else
								sendPacket((byte) -83);

						}
					});
				confirmDialog.setNegativeButton("아니오", null);
				confirmDialog.show();
			}
		});
    }

    /**
     * Always replaces any open spinner with a new one before checking the inputs. Returns false
     * only for command 0, and returns true without starting anything while a previous SendThread
     * is still set.
     */
    public boolean sendPacket(byte cmdcode) {
		if (progressDialog != null)
			progressDialog.dismiss();
		try {
			resultCode = 0;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("데이터를 전송하는 중입니다.");
            progressDialog.show();

            if (sendThread != null)
            	return true;
            Packet packet = new Packet();
            if (cmdcode == (byte)0)
                return false;
      
            // Only this command fills the packet body, using the trimmed title and content plus
            // AppState.phoneNumber.
            if (cmdcode == -83) {
                packet.buildSmsMessage(AppState.phoneNumber, "A",
                        titleText.getText().toString().trim(),
                        contentText.getText().toString().trim());
            }

            sendThread = new SendThread(packet, cmdcode);
            sendThread.start();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return true;
	}
    
    public class ErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			showAlert(resultMessage);
		}
	}

	public class SuccessHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			resultDialog.setMessage("정상적으로 전송하였습니다.");
			resultDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			resultDialog.show();
		}
	}

    class SendThread extends Thread {
		Packet packet;
		byte   command = 0;

		public SendThread(Packet packet, byte cmdcode) {
			this.packet = packet;
			this.command = cmdcode;
		}
		/**
		 * Runs off the UI thread: a connect or read can block for up to 20 seconds each because of
		 * the connect timeout and setSoTimeout.
		 */
		public void run() {
			byte[]    buf = new byte[5000];
			int retlen, len = 0;
			InputStream  instream;
			OutputStream outstream;
			
			Socket sock = new Socket();
			try {
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			} catch (Throwable ex) {
				resultCode = 254;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());
				// Clearing the flag here makes the check below skip the send, so a failed connect
				// posts exactly one error.
				sendThread = null;
			}
			if (sendThread != null) {
				try {
					 outstream = (OutputStream)sock.getOutputStream();
					 outstream.flush();
					 outstream.write(packet.getBuffer());
	
					 // daemon으로부터 응답을 받는다.
					 instream = (InputStream)sock.getInputStream();														
					 retlen = 0;
					 len = 0;
					 responsePacket = new Packet();
					 // The buffer accumulates the whole response and receive() is handed the full
					 // prefix each time. For example, chunks of 30 and then 10 bytes call
					 // receive(buf, 30) and then receive(buf, 40). The loop stops when a frame is
					 // complete or read returns -1 at end of stream.
					 while (!responsePacket.hasFrame() && retlen >= 0) {
						retlen = instream.read(buf, len, buf.length - len);
						if (retlen > 0) {
							len += retlen;
							responsePacket.receive(buf, len);
							// A full buffer ends the loop even without a complete frame,
							// which then counts as corrupt data.
							if (len >= buf.length) retlen = -1;
						}
						Thread.sleep(10);
					 }
					 sock.close();
					 sendThread = null;
		
					 // A stream that closed before sending any byte leaves len at 0 and is
					 // reported as a lost connection.
					 if (len > 0) {
						 byte[] receivedBuffer = new byte[len];
						 System.arraycopy(buf, 0, receivedBuffer, 0, len);
	
						 if (responsePacket.hasFrame()) {
							 resultCode = responsePacket.getCommandCode();
							 resultMessage = responsePacket.getText();
	
							 // A frame with a nonzero command code is treated as a server error,
							 // and its text becomes the alert message.
							 if (resultCode != 0) {
								 Log.i("mprivate", "" + resultCode);
								 errorHandler.sendMessage(errorHandler.obtainMessage());
							}
							else if (command == -83) {
								successHandler.sendMessage(successHandler.obtainMessage());
							}
							else {
								 errorHandler.sendMessage(errorHandler.obtainMessage());
							}
						 }
						 else {
							 resultCode = 253;
							 resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
							 errorHandler.sendMessage(errorHandler.obtainMessage());
						 }
					 }
					 else {
						 resultCode = 252;
						 resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
						 errorHandler.sendMessage(errorHandler.obtainMessage());
					 }
				}
				catch (Throwable ex) {
					// Covers write failures, read timeouts and any throw from Packet; the socket
					// is closed quietly so the original error is the one reported.
					sendThread = null;
					try { sock.close(); } catch (Throwable closeError) { }
					resultCode = 252;
					resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}
			}
		}
    }
    

    /**
     * Shows a dialog whose OK button only closes the dialog and keeps the activity open, unlike
     * the success dialog, which finishes it.
     */
    public void showAlert(String message) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		alertBox.setMessage(message);
		alertBox.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertBox.show();
	}
	
}
