/*
 * Runs a payment screen in two stages. It first asks the payment server to open a payment and
 * shows the security number it returns. It then polls the server for the result until the payment
 * succeeds or a five-minute countdown runs out. Each request runs on a SendThread that sends one
 * Packet over a new socket and stores the reply in shared fields (resultCode, errorMessage,
 * responsePacket, resultStatus, authCode). The thread then posts to one of three Handlers on the
 * main thread. The open request must succeed before polling, because the poll message carries the
 * authToken taken from the open reply.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class mAccountByPcActivity extends Activity implements View.OnClickListener{

	/**
	 * Taken from the launching Intent. When authProtocol is not 2, the value "C" sends
	 * inputCouplePhone instead of couplePhone.
	 */
	String reqType = "";
	String term = "";
	/**
	 * Holds the first character of the "TermType" extra, so that extra must be present and
	 * non-empty or onCreate throws.
	 */
	char termType = 'M';

	TextView secuNoView;
	TextView waitTimeView2;
	TextView waitMsgView;

	ErrorHandler errorHandler = null;
	PaymentDoneHandler doneHandler = null;
	PaymentStartHandler startHandler = null;
	/**
	 * A non-null value means a request is in flight, and requestPayment and checkPayment then
	 * return without sending. It is volatile because the UI thread sets it and SendThread clears
	 * it.
	 */
	volatile SendThread worker = null;


	String secuNo = "";
	String authToken = "";
	String authCode;
	/**
	 * Starts as "0000" and is overwritten by each poll reply; PaymentDoneHandler treats "0000" as
	 * paid.
	 */
	String resultStatus = "0000";
	int remainMinutes = 0;

	ProgressDialog progressDialog = null;


	int resultCode;

	String errorMessage;
	/**
	 * Written on SendThread before a handler is posted, then read by PaymentStartHandler on the
	 * main thread.
	 */
	Packet responsePacket = null;

	Button nextButton;
	Button homeButton;
	Button createButton;
	Button previousButton;

	int remainSeconds = 0;
	String remainTimeText = "";

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.accountbypc_activity);

	errorHandler = new ErrorHandler();

	doneHandler = new PaymentDoneHandler();
	startHandler = new PaymentStartHandler();

	reqType = getIntent().getStringExtra("ReqType");
	termType = getIntent().getStringExtra("TermType").charAt(0);
	term = getIntent().getStringExtra("Term");

	Log.i("mprivate","제어부 TermType : "+termType);

	createButton = (Button) findViewById(R.id.button_create);
	nextButton = (Button) findViewById(R.id.button_next);

	TextView textView = (TextView) findViewById(R.id.menu_name);

	TextView textView_msg1 = (TextView) findViewById(R.id.textview_msg1);
	TextView textView_msg2 = (TextView) findViewById(R.id.textview_msg2);

	secuNoView = (TextView) findViewById(R.id.textview_secu_no);
	TextView waitTimeView1 = (TextView) findViewById(R.id.textview_wait_time1);
	waitTimeView2 = (TextView) findViewById(R.id.textview_wait_time2);

	TextView waitMsgView1 = (TextView) findViewById(R.id.textview_wait_msg1);
	waitMsgView = (TextView) findViewById(R.id.textview_wait_msg2);

	createButton.setOnClickListener(this);
	nextButton.setOnClickListener(this);

	previousButton = (Button) findViewById(R.id.btn_previous);
	previousButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),LockerBoxSelectActivity.class);
			startActivity(intent);

			finish();
		}
	});

	homeButton = (Button) findViewById(R.id.home_private);
	homeButton.setBackgroundResource(AppState.siteIconId);
	homeButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),mLockerPrivateActivity.class);
			startActivity(intent);

			finish();
		}
	});

	createButton.setOnTouchListener(
			new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{

						createButton.setBackgroundResource(R.drawable.creation_hot);
					}

					// Returning false for every action leaves the event to the button, so its
					// click listener still fires; DOWN and UP only swap the image.
					if(event.getAction() != MotionEvent.ACTION_UP) return false;

						createButton.setBackgroundResource(R.drawable.creation);

					return false;
				}
			});

	// 다음 버튼 설정
	nextButton.setOnTouchListener(
			new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						nextButton.setBackgroundResource(R.drawable.next_hot);
					}
					// Same pattern as the create button: pressed image on DOWN, normal image on
					// UP, and the click is never consumed.
					if(event.getAction() != MotionEvent.ACTION_UP) return false;

						nextButton.setBackgroundResource(R.drawable.next);

					return false;
				}
			});

	// 타이머 설정
	long currentTime = System.currentTimeMillis();
	long endTime = System.currentTimeMillis();

	// Runs 300000 ms (5 minutes) with a tick every 1000 ms. It is not started here;
	// PaymentStartHandler starts it once the open request succeeds.
	timer = new CountDownTimer(300000,1000) {
		public void onTick(long millisUntilFinished) {
			// Example: millisUntilFinished 125400 gives 125 s, so 2 minutes and 5 seconds, shown
			// as "2:05".
			remainMinutes = (int)millisUntilFinished/1000/60;
			remainSeconds = (int)millisUntilFinished/1000%60;

			if (AppState.isPayOk == false) {
				remainTimeText = String.format("%d:%02d", remainMinutes, remainSeconds);
				waitMsgView.setText("[결제 진행 중]");
				waitTimeView2.setText(remainTimeText);

				// Polls on even seconds, about every 2 s; a tick that lands while a poll is still
				// running is skipped by the worker check.
				if (remainSeconds%2==0) checkPayment();
			}

			// The create button stays hidden while the countdown runs and reappears only in
			// onFinish, so a new payment can be opened only after a timeout.
			createButton.setVisibility(View.GONE);
		}

		public void onFinish() {
			waitTimeView2.setText("0:00");
			createButton.setVisibility(View.VISIBLE);
		}
	};

	waitMsgView.setText("[결제 대기 중]");
	// Both buttons start hidden and the open request is sent immediately.
	nextButton.setVisibility(View.GONE);
	createButton.setVisibility(View.GONE);

	requestPayment();
}

public void onClick(View v) {
	if (v.getId() == R.id.button_create) {
		requestPayment();
	} else if (v.getId() == R.id.button_next) {
		finish();
	}
}


    public CountDownTimer timer;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks so no further polls start after the screen is gone.
        timer.cancel();
        Log.i("제어부 결제","onDestroy");

        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

public void showAlert(String alertmsg) {
	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
          alertbox.setMessage(alertmsg);         
          alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
          });

    alertbox.show();
}

	@Override
	public void onResume(){

		super.onResume();
		AppState.fromAccountSelType = false;
	}

	/**
	 * Always returns true. It resets resultCode and sends an open request tagged 'W' unless a
	 * worker is already running. The amount is AppState.payAmount as a decimal string.
	 */
	private boolean requestPayment() {
	if (progressDialog != null) progressDialog.dismiss();

	String mAmount ="" + AppState.payAmount;

	try {
		resultCode = 0;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("결제 정보를 생성중입니다.");

		if (worker != null) return true;

		Packet packet;
		packet = new Packet();

		Log.i("mprivate","인증프로토콜 : "+AppState.authProtocol);

		// Protocol 2 sends the box as "000" with flags N,S,N; every other protocol sends
		// AppState.boxNo with flags Y,N,Y.
		if (AppState.authProtocol == 2) {
			packet.buildOpenRequestMessage(
					AppState.areaCode,
					"000",
					mAmount,
					AppState.phoneNumber,
					'N',
					'S',
					'N',
					reqType,
					AppState.couplePhone,
					termType,
					term,
					AppState.password);
		} else {
			if (reqType.equals("C")) {
				packet.buildOpenRequestMessage(
						AppState.areaCode,
						AppState.boxNo,
						mAmount,
						AppState.phoneNumber,
						'Y',
						'N',
						'Y',
						reqType,
						AppState.inputCouplePhone,
						termType,
						term,
						AppState.password);
			} else {
				packet.buildOpenRequestMessage(
						AppState.areaCode,
						AppState.boxNo,
						mAmount,
						AppState.phoneNumber,
						'Y',
						'N',
						'Y',
						reqType,
						AppState.couplePhone,
						termType,
						term,
						AppState.password);
			}
		}


		worker = new SendThread(packet,(byte)'W');
		worker.start();

	} catch (Throwable ex) {
		ex.printStackTrace();
	}

		return true;
	}

/**
 * Always returns true. It sends a result query tagged '8' that carries authToken, the areaCode and
 * the phone number, unless a worker is already running.
 */
public boolean checkPayment() {
	if (progressDialog != null) progressDialog.dismiss();

	try {
		resultCode = 0;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("결제 결과를 확인하는 중입니다.");

		if (worker != null) return true;

		Packet packet;
		packet = new Packet();
		packet.buildOrderPhoneMessage(authToken,AppState.phoneNumber,AppState.areaCode);
		worker = new SendThread(packet,(byte)'8');
		worker.start();

	} catch (Throwable ex) {
		ex.printStackTrace();
	}

	return true;
}

/**
 * Performs a single request/reply exchange per thread. The cmd byte decides which handler receives
 * a successful reply.
 */
class SendThread extends Thread {
	Packet packet;
	byte cmd = 0;

	public SendThread(Packet pk, byte cmd_locker) {
		packet = pk;
		cmd = cmd_locker;
	}

	public void run() {
		Socket sock = new Socket();
		try {
			// Connects to payServerHost on lockerServerPort with a 20 s connect timeout. The 20 s
			// read timeout means a silent server surfaces as code 252 through the catch below.
			sock.connect(new InetSocketAddress(AppState.payServerHost, AppState.lockerServerPort),20000);
			sock.setSoTimeout(20000);

		} catch (Throwable ex) {
			// Code 254 means the connection failed. Clearing worker here also makes the check
			// below skip the exchange.
			resultCode = 254;
			errorMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
			errorHandler.sendMessage(errorHandler.obtainMessage());
			worker = null;
		}

		if (worker != null) {
			try {
				OutputStream outstream = sock.getOutputStream();
				outstream.write(packet.getBuffer());
				outstream.flush();

				InputStream instream = sock.getInputStream();

				// The whole reply must fit in 5000 bytes.
				byte[] buf = new byte[5000];
				int len = 0;
				int retlen = 0;

				responsePacket = new Packet();

				// Reads until the Packet reports a complete frame, the stream ends (-1), or the
				// buffer fills (forced to -1). Each call to receive gets the whole prefix
				// accumulated so far.
				while(!responsePacket.hasFrame() && retlen >= 0) {
					retlen = instream.read(buf,len,buf.length - len);
					if (retlen > 0) {
						len += retlen;
						responsePacket.receive(buf,len);
						if (len >= buf.length) retlen = -1;
					}

					Thread.sleep(10);
				}

				sock.close();
				// Cleared before posting, so the handler or the next tick can start another
				// request.
				worker = null;

				// Outcomes: no bytes gives 252, bytes without a complete frame give 253, and a
				// non-zero command code shows the packet's own text. Zero is routed by cmd.
				if (len > 0) {
					byte[] nbuf = new byte[len];
					System.arraycopy(buf, 0, nbuf, 0, nbuf.length);

					if (responsePacket.hasFrame()) {
						resultCode = responsePacket.getCommandCode();
						errorMessage = responsePacket.getText();

						if (resultCode == 0) {
							// '8': payment result check, 'W': payment creation
							if (cmd == (byte)'8') {
								// The status comes from a header field and the auth code from a
								// length-prefixed field of the poll reply.
								resultStatus = responsePacket.getHeaderField('8');
								authCode = responsePacket.getLengthPrefixedField('8');
								doneHandler.sendMessage(doneHandler.obtainMessage());
							} else if (cmd == (byte)'W') {
								startHandler.sendMessage(startHandler.obtainMessage());
							}
						} else {
							errorHandler.sendMessage(errorHandler.obtainMessage());
						}
					} else {
						resultCode = 253;
						errorMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
						errorHandler.sendMessage(errorHandler.obtainMessage());
					}
				} else {
					resultCode = 252;
					errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}
			} catch (Throwable ex) {
				worker = null;
				try { sock.close(); } catch (Throwable closeError) { }
				resultCode = 252;
				errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
				errorHandler.sendMessage(errorHandler.obtainMessage());
			}

		}
	}
}

	/**
	 * Created in onCreate, so it runs on the main thread and can touch the dialog and views.
	 */
	public class ErrorHandler extends Handler {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// A screen closed while its request ran has no window left for the alert.
			if (!isFinishing())
				showAlert(errorMessage);

		}
	}

	public class PaymentDoneHandler extends Handler {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Success sets the paid flags, stops polling and closes the screen. Any other status
			// leaves the timer running, so polling continues until the countdown ends.
			if (resultStatus.equals("0000")) {
				waitMsgView.setText("[결제 완료]");
				nextButton.setVisibility(View.GONE);

				AppState.isPaid = true;
				AppState.isPayOk = true;

				AppState.fromAccountSelType = false;

				timer.cancel();

				finish();

			} else {
				AppState.isPaid = false;
				nextButton.setVisibility(View.GONE);
			}
		}
	}

	public class PaymentStartHandler extends Handler {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Both values are read from fixed positions in the open reply. authToken must be
			// stored here because every later checkPayment sends it.
			secuNo = responsePacket.readText(5,4).trim();
			authToken = responsePacket.readText(9,10).trim();

			secuNoView.setText(secuNo);

			waitMsgView.setText("[결제 진행중]");
			createButton.setVisibility(View.GONE);
			// Starts polling. After a retry via the create button, start() restarts the countdown
			// from 5:00.
			timer.start();
		}
	}
}
