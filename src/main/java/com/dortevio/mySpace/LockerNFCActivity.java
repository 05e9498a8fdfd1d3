/*
 * Turns an NFC tag id into an open request, sends it over a raw socket on a background thread,
 * then reports the result on the main thread. onResume reads the tag id from the current intent,
 * which onNewIntent replaces, and requestOpen shows a spinner and starts ServerThread. The thread
 * stores resultCode and resultMessage in the activity's fields and signals OpenHandler or
 * ErrorHandler, which dismiss the spinner and show an alert. Only one ServerThread runs at a time,
 * and the field is cleared when run ends.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * NFC open: the id of the tag this screen is started or resumed with goes to the server (0x14),
 * which opens the locker the tag belongs to.
 */
public class LockerNFCActivity extends Activity {
	Button homeButton;
	Button previousButton;

	ErrorHandler errorHandler = null;
	OpenHandler openHandler = null;
	ServerThread serverThread = null;
	ProgressDialog progressDialog = null;

	int resultCode;
	String resultMessage;
	Packet responsePacket = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nfc);

		errorHandler = new ErrorHandler();
		openHandler = new OpenHandler();

		previousButton = (Button) findViewById(R.id.btn_previous);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		homeButton = (Button) findViewById(R.id.home_private);
		homeButton.setBackgroundResource(AppState.siteIconId);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), mLockerPrivateActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent is what lets onResume see the new tag; otherwise getIntent
		// would still return the first one.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		byte[] tagId = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (tagId != null) {
			// Each tag intent opens once, not again on every later resume.
			getIntent().removeExtra(NfcAdapter.EXTRA_ID);
			String nfcId = "";
			// Each byte becomes two uppercase hex digits, so the bytes 04 A1 B2 C3 give
			// "04A1B2C3".
			for (byte b : tagId) {
				nfcId += String.format("%02X", b);
			}
			requestOpen(nfcId);
		}
	}

	public void requestOpen(String nfcId) {
		// Any earlier spinner is dismissed so that only one is ever on screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("사물함을 여는 중입니다.");
		progressDialog.show();
		// While a request is in flight no second one is sent; the new spinner is dismissed by the
		// running request's handler.
		if (serverThread != null) {
			return;
		}
		Packet packet = new Packet();
		packet.buildNfcOpenMessage("000000", nfcId, 'L', AppState.phoneNumber, false);
		serverThread = new ServerThread(packet);
		serverThread.start();
	}

	class ServerThread extends Thread {
		Packet packet;

		public ServerThread(Packet packet) {
			this.packet = packet;
		}

		public void run() {
			Socket sock = new Socket();
			try {
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
				OutputStream outstream = sock.getOutputStream();
				outstream.write(packet.getBuffer());
				InputStream instream = sock.getInputStream();
				byte[] buf = new byte[5000];
				int len = 0, retlen = 0;
				responsePacket = new Packet();
				// Each read appends at offset len, and the whole accumulated buffer goes to
				// receive. This repeats until a full frame arrives, the stream ends or the 5000
				// bytes fill.
				while (!responsePacket.hasFrame() && retlen >= 0) {
					retlen = instream.read(buf, len, buf.length - len);
					if (retlen > 0) {
						len += retlen;
						responsePacket.receive(buf, len);
						if (len >= buf.length) retlen = -1;
					}
				}
				sock.close();
				if (responsePacket.hasFrame()) {
					resultCode = responsePacket.getCommandCode();
					resultMessage = responsePacket.getText();
					if (resultCode != 0) {
						errorHandler.sendMessage(errorHandler.obtainMessage());
					} else {
						openHandler.sendMessage(openHandler.obtainMessage());
					}
				} else {
					// 253 marks a reply that ended without a complete frame.
					resultCode = 253;
					resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}
			} catch (Throwable ex) {
				try { sock.close(); } catch (Throwable closeError) { }
				// 254 covers any failure, including a 20-second connect or read timeout.
				resultCode = 254;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());
			}
			// Cleared on every path, so the next tag can send again.
			serverThread = null;
		}
	}

	public class OpenHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			AppState.showAlert("사물함이 열렸습니다.", LockerNFCActivity.this);
		}
	}

	public class ErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			AppState.showAlert(resultMessage, LockerNFCActivity.this);
		}
	}
}
