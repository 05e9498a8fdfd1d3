/*
 * Lists the parcels waiting in a locker area for the user's phone number and lets the user open
 * the box with a six-digit SMS code, or pay the outstanding fees first. Every server exchange
 * starts from sendRequest or one of the two payment starters: each shows a progress dialog and
 * starts one SocketThread, which sends a Packet over TCP, reads one framed reply and posts it to a
 * Handler chosen by the command byte. That handler runs on the main thread, dismisses the dialog,
 * updates the views or chains the next request. State is shared through AppState statics, the
 * "area_registration" preferences and the payment fields saved across recreation. Command 76 fills
 * the area spinner, an area selection sends 50 for the item list, and confirm then sends 57, 19 or
 * 97.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class LockerDeliveryFindActivity  extends Activity implements View.OnClickListener {

	/**
	 * Number of valid entries in areaCodes and areaNames, capped at 100 by AreaListHandler;
	 * spinner positions index both arrays directly.
	 */
	int areaCount =0;
	String[] areaCodes = new String[100];
	String[] areaNames = new String[100];

	/**
	 * Backing list of spinnerAdapter; position n holds areaNames[n], so the spinner index and the
	 * area arrays stay aligned.
	 */
	ArrayList<String> spinnerItems;
	public ArrayList<DeliveryItem> items;
	ArrayAdapter<String> spinnerAdapter;
	public DeliveryListAdapter listAdapter;
	
	ProgressDialog progressDialog;

	/**
	 * Written by the socket thread just before it posts to a handler, and read by MessageHandler;
	 * 252, 253 and 254 are set locally by the thread, while other nonzero values come from
	 * reply.getCommandCode().
	 */
	int resultCode;
	String resultMessage;
	/**
	 * Reassigned from msg.obj by each parsing handler, so it always holds the reply that handler
	 * is working on.
	 */
	com.dortevio.mySpace.Packet responsePacket;

	public DeliveryItem item;
	LinearLayout mainLayout;
	public Button confirmButton;
	Button previousButton, homeButton;
	Spinner groupSpinner;
	public TextView itemFeeView, authInfoView ,authMsgView;
	public EditText authInput;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	int selectedIndex = 0;
	/**
	 * 1 when refreshItemView found a total fee above zero, which makes the confirm button start
	 * payment (command 97) instead of checking a code; 0 otherwise.
	 */
	public int payRequired = 0;
	
	/**
	 * itemStatuses, itemDates, itemFees and itemNumbers are parallel arrays filled by
	 * ItemListHandler; only the first itemCount entries are meaningful and the rest are reset to
	 * "".
	 */
	public String[] itemStatuses =  new String[100];
	
	/**
	 * Non-null while a request is in flight; the main thread checks it before starting a request
	 * and the worker clears it, so a second request is not sent until the first finishes.
	 */
	volatile SocketThread socketThread;
	DeliveryOpenHandler deliveryHandler = null;

	public String authCode = "";
	
	public String[] itemDates = new String[100];
	MessageHandler messageHandler = null;
	public String[] itemFees = new String[100];
	DismissHandler dismissHandler = null;
	AreaListHandler areaListHandler = null;	
	ItemListHandler itemListHandler = null;
	AccountListHandler accountListHandler = null;
	DeliveryOpenedHandler deliveryOpenedHandler = null;
	
	public  int payAmount = 0;
	PaymentQueryHandler paymentQueryHandler = null;
	PayWebHandler payWebHandler = null;
	
	public String[] itemNumbers = new String[100];
	public int itemCount = 0;
	/**
	 * Set when the activity is reached through the payment return URI, so that the next onResume
	 * queries the payment result instead of reloading items.
	 */
	boolean fromPayWeb = false;
	/**
	 * Takes 1 in startPaymentRequest, 2 after PayWebHandler opens the payment page, 3 while a
	 * result is queried or confirmed, and 0 after a failed query; the worker only routes replies
	 * to 55 and 56 while it holds 1 or 3.
	 */
	int payStatus = 0;
	String orderId = "";
	/**
	 * The default "0000" is the value PaymentQueryHandler treats as success.
	 */
	String payResultCode = "0000";
	String payResultText = "";
	String payUrl = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_delivery_find);
		Log.i("mrpivate","test0");
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, or the payment step
			// is lost when the activity is recreated.
			payStatus = savedInstanceState.getInt("m_nPayStatus");
			fromPayWeb = savedInstanceState.getBoolean("m_bFromPayWeb");
			orderId = savedInstanceState.getString("m_strOrderId");
			payAmount = savedInstanceState.getInt("mPayAmount");
		}
		
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// Tapping any blank part of the layout hides the soft keyboard opened by the code input.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
			}
		});
		
		prefs = getSharedPreferences("area_registration", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		items = new ArrayList<DeliveryItem>();
		// The adapter wraps the items list itself, so handlers change items and then call
		// notifyDataSetChanged rather than replacing the list.
		listAdapter = new DeliveryListAdapter(this, android.R.layout.simple_list_item_1, items);
		ListView custom_list = (ListView) findViewById(R.id.list_view_delivery);
		
		custom_list.setDivider(new ColorDrawable(Color.rgb(189,189,189)));
		custom_list.setDividerHeight(2);
		custom_list.setAdapter(listAdapter);
		
		// All handlers are created here on the main thread, so they post to its looper; they must
		// exist before the first sendRequest because the worker thread posts to them.
		deliveryHandler = new DeliveryOpenHandler();
		messageHandler = new MessageHandler();
		deliveryOpenedHandler =  new DeliveryOpenedHandler();
		dismissHandler = new DismissHandler();
		itemListHandler = new ItemListHandler();
		areaListHandler = new AreaListHandler();
		payWebHandler = new PayWebHandler();
		paymentQueryHandler = new PaymentQueryHandler();
		accountListHandler = new AccountListHandler();
				
		authMsgView = (TextView)findViewById(R.id.textView_auth_msg);
		
		authInfoView = (TextView)findViewById(R.id.textView_auth_info);
		authInput = (EditText)findViewById(R.id.editText_auth_input);
		itemFeeView = (TextView)findViewById(R.id.textView_delivery_item_fee);
		TextView tv_groupname = (TextView)findViewById(R.id.tv_groupname);
		
		confirmButton = (Button)findViewById(R.id.button_confirm);		
		confirmButton.setOnClickListener(this);
		
		// The message, code prompt, input and button stay hidden until refreshItemView picks the
		// no-item, payment or code-entry state.
		authMsgView.setVisibility(View.GONE);
		authMsgView.invalidate();
		confirmButton.setVisibility(View.GONE);
		confirmButton.invalidate();
		authInfoView.setVisibility(View.GONE);
		authInfoView.invalidate();
		authInput.setVisibility(View.GONE);
		authInput.invalidate();
		
		homeButton = (Button)findViewById(R.id.home_private);		
		homeButton.setOnClickListener(this);
		// Uses whatever icon id AppState holds at creation; loadPrefs recomputes it on every
		// resume.
		homeButton.setBackgroundResource(com.dortevio.mySpace.AppState.siteIconId);	

		previousButton = (Button)findViewById(R.id.btn_previous);		
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		
		groupSpinner = (Spinner)findViewById(R.id.spiner_groupname);
		spinnerItems = new ArrayList<String>();
		spinnerAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, spinnerItems);
	    groupSpinner.setAdapter(spinnerAdapter);
	    spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
	    
	    groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  
            @Override  
            public void onItemSelected(AdapterView<?> adapterView, View arg1, int arg2, long arg3) {  
            	// The spinner position indexes the area arrays, e.g. position 2 stores
            	// areaCodes[2] and areaNames[2] into AppState, and the item list for that area is
            	// then requested with command 50.
            	selectedIndex = groupSpinner.getSelectedItemPosition();
            	com.dortevio.mySpace.AppState.areaCode = areaCodes[selectedIndex];
            	com.dortevio.mySpace.AppState.areaName = areaNames[selectedIndex];
            	sendRequest((byte) 50);
            }  
            @Override  
            public void onNothingSelected(AdapterView<?> arg0) {  
            }     
        	});
	    
		fromPayWeb = false;
		// A URI with scheme "private" and host "mlockerpay_delivery" is the return address
		// PayWebHandler appends to the payment URL; its "oid" parameter becomes orderId.
		if (getIntent() != null) {
			Uri intentUri = getIntent().getData();
	        if (intentUri != null) {
		        String scheme = intentUri.getScheme();
		        String host = intentUri.getHost();
		        if (scheme.equals("private")) {
		        	if (host.equals("mlockerpay_delivery")) {
		        		Log.i("log_store", "m_bFromPayWeb");
		        		orderId = intentUri.getQueryParameter("oid");
		        		fromPayWeb = true;
		        	}
		        }
	        }
		}
		
		// The area list comes first; AreaListHandler fills the spinner that drives the item
		// requests.
		sendRequest((byte) 76);
		
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("m_nPayStatus", payStatus);
		savedInstanceState.putBoolean("m_bFromPayWeb", fromPayWeb);
		savedInstanceState.putString("m_strOrderId", orderId);
		savedInstanceState.putInt("mPayAmount", payAmount);
	}	
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home_private)
		{

			Intent mainPage = new Intent(getApplicationContext(), mLockerPrivateActivity.class);
			startActivity(mainPage);
			finish();
		}
		else if (v.getId() == R.id.button_confirm) {
			authCode = authInput.getText().toString();
			// Without a fee the code must be exactly six characters, so "12345" is rejected; when
			// payment is required the input is hidden and its length is ignored.
			if (authCode.length() != 6 && payRequired != 1) {
				showAlert("인증번호가 잘못되었습니다. \n인증번호 6자리를 확인후 다시 입력해주세요.");
			}
			else {
				if (payRequired == 1) {
					//결제하기
					sendRequest((byte) 97);
				}
				else {

					// With the beacon in range and Bluetooth on, command 57 lets
					// DeliveryOpenHandler compare the beacon's area before opening; otherwise the
					// user is warned and confirming sends the open command 19 directly.
					if(AppState.isBeaconInRange && AppState.isBluetoothOn)
					{
						sendRequest((byte) 57);
					}
					else
					{
						AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
						alertbox.setMessage("택배함 앞이 아닌 곳에서 열기할 경우 분실 책임은 개인에게 있습니다. \n그래도 열겠습니까?");
						alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								sendRequest((byte) 19);
							}
						});
						alertbox.setNegativeButton("취소",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {}
						});
						alertbox.show();
					}
				}
				
			}
		}
	}
	
    /**
     * Copies the saved registration into AppState; missing keys become "", except the phone
     * number, which keeps the current AppState value. getIdentifier returns 0 when no drawable is
     * named after the lowercased site code.
     */
    public void loadPrefs(){		
		com.dortevio.mySpace.AppState.siteName = prefs.getString("sitename", "");        
		com.dortevio.mySpace.AppState.siteCode = prefs.getString("sitecode", "");
        com.dortevio.mySpace.AppState.groupName = prefs.getString("groupname", "");
		com.dortevio.mySpace.AppState.groupCode = prefs.getString("groupcode", "");
        com.dortevio.mySpace.AppState.phoneNumber = prefs.getString("myphonenum", com.dortevio.mySpace.AppState.phoneNumber);

		com.dortevio.mySpace.AppState.areaCode = prefs.getString("areacode", "");
        com.dortevio.mySpace.AppState.areaName = prefs.getString("areaname", "");
        
        com.dortevio.mySpace.AppState.boxNo = prefs.getString("boxno", "");
        com.dortevio.mySpace.AppState.couplePhone = prefs.getString("couplephone", "");

        com.dortevio.mySpace.AppState.siteIconId = this.getResources().getIdentifier(com.dortevio.mySpace.AppState.siteCode.toLowerCase(),"drawable", this.getPackageName());
        com.dortevio.mySpace.AppState.appVersion = "" + com.dortevio.mySpace.AppState.getVersionCode(this);
	}
    
    /**
     * Writes the same AppState fields back under the keys loadPrefs reads; commit writes
     * synchronously before the next screen is started.
     */
    public void savePrefs(){
		prefsEditor.putString("sitename",com.dortevio.mySpace.AppState.siteName);        
		prefsEditor.putString("sitecode",com.dortevio.mySpace.AppState.siteCode);
		prefsEditor.putString("groupname",com.dortevio.mySpace.AppState.groupName);
		prefsEditor.putString("groupcode",com.dortevio.mySpace.AppState.groupCode);
		prefsEditor.putString("myphonenum",com.dortevio.mySpace.AppState.phoneNumber);
		prefsEditor.putString("areacode",com.dortevio.mySpace.AppState.areaCode);
		prefsEditor.putString("areaname",com.dortevio.mySpace.AppState.areaName);
		prefsEditor.putString("boxno",com.dortevio.mySpace.AppState.boxNo);
		prefsEditor.putString("couplephone",com.dortevio.mySpace.AppState.couplePhone);
		prefsEditor.commit();
    }	
    
	@Override
	public void onResume() {		
		super.onResume();
		
		loadPrefs();
		
		if (com.dortevio.mySpace.AppState.isPayOk == false && com.dortevio.mySpace.AppState.fromAccountSelType == true) {
			if (com.dortevio.mySpace.AppState.accountSelType == 1) {
				startPaymentRequest();
			}
			else if (com.dortevio.mySpace.AppState.accountSelType == 2) {
				// The amount comes from refreshItemView, which stored the sum of the item fees in
				// payAmount.
				com.dortevio.mySpace.AppState.payAmount = payAmount; 
	    		com.dortevio.mySpace.AppState.authProtocol = 2;
        		Intent deliveryPage = new Intent(this, mAccountByPcActivity.class);
        		deliveryPage.putExtra("ReqType", "");
        		deliveryPage.putExtra("TermType", "T");
        		deliveryPage.putExtra("Term", "");
        		startActivity(deliveryPage);				
			}
		}
		else {
			if (com.dortevio.mySpace.AppState.isPaid == true && com.dortevio.mySpace.AppState.accountSelType == 2) {
				com.dortevio.mySpace.AppState.isPaid = false;				
				showPayResult();				
			}
			else {
				if (payStatus == 2  || fromPayWeb) { //웹 결제창에서 넘어온 경우
					Log.i("log", "OnResume m_bFromPayWeb");
					// Clearing the flag and moving to 3 keeps the next resume from querying again,
					// and the worker only accepts the command 56 reply while payStatus is 3.
					fromPayWeb = false;
					payStatus = 3;
					startPaymentQuery();			
				}
				else
					sendRequest((byte) 50);        	
			}
		}
	}
	
	/**
	 * Sends command 56 with the order id, phone number and area code; if another request is still
	 * in flight, only the dialog is shown and no query is sent.
	 */
	private boolean startPaymentQuery() {
		Log.i("log_결제", "결제결과 조회");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		try {
			resultCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("결제 결과를 확인하는 중입니다.");
			progressDialog.show();
			
			if (socketThread != null) {
				return true;
			}
			
			Packet packet = new Packet();  
			packet.buildOrderPhoneMessage(orderId, com.dortevio.mySpace.AppState.phoneNumber, com.dortevio.mySpace.AppState.areaCode);
			socketThread = new SocketThread(packet, (byte) 56);
			socketThread.start();
		}
		catch (Throwable tx) {
			tx.printStackTrace();
		}
		return true;
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			Uri inittentUri = intent.getData();
	        if (inittentUri != null) {
	        	Log.i("log_store", "onNewIntent");
	        	String scheme = inittentUri.getScheme();
	        	String host = inittentUri.getHost();
		        if (scheme.equals("private")) {
		        	if (host.equals("mlockerpay_delivery")) {
		        		orderId = inittentUri.getQueryParameter("oid");
		        		fromPayWeb = true;
		        	}
		        }
	        }
		}
	
	    return;
	}
	
	public void showPayResult() {
		
		if (com.dortevio.mySpace.AppState.isPayOk) {
			payStatus = 3;
			showAlert("결제 완료하였습니다.");
		}
		else {
			showAlert("결제 실패하였습니다.");
		}
		if (payStatus == 3) {
			sendRequest((byte) 50);
		}
	}
	
	/**
	 * Clears isPayOk and sets payStatus to 1 before sending command 55, because the worker routes
	 * the reply to PayWebHandler only in that state.
	 */
	private boolean startPaymentRequest() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		try {
			resultCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("결제 정보를 생성하는 중입니다.");
			progressDialog.show();
			com.dortevio.mySpace.AppState.isPayOk = false;
			payStatus = 1;	// payment request
			if (socketThread == null) {
				Packet packet = new Packet();  
				// Only the area code, payAmount and phone number vary; every other argument is
				// fixed.
				packet.buildOpenRequestRecommendMessage(com.dortevio.mySpace.AppState.areaCode, "000", payAmount, com.dortevio.mySpace.AppState.phoneNumber, false, 'S','N',"X", "01000000000", 'T', "000", "0000", "");		

				socketThread = new SocketThread(packet, (byte) 55);
				socketThread.start();
			}
		}
		catch (Throwable tx) {
			tx.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Adds up the item fees, stores the sum in payAmount and picks one of three states: no items,
	 * a fee to pay, or SMS code entry. For fees "1500" and "0" the total is 1500, so the payment
	 * button is shown and payRequired becomes 1.
	 */
	public void refreshItemView() {
		int totalFee = 0;
		for (int n=0; n < itemCount; n++) {
			totalFee += Integer.parseInt(itemFees[n]);
		}
		
		String money = "" + totalFee;
		payAmount = totalFee;
				
		// With no items nothing can be confirmed, so only the message is shown.
		if (itemCount == 0) //아이템이 없으면
			{
			authMsgView.setText("배달된 물품이 없습니다.");
			authMsgView.setTextColor(Color.BLUE);
				authMsgView.setVisibility(View.VISIBLE);
				authMsgView.invalidate();
			
			authInfoView.setVisibility(View.GONE);
			authInfoView.invalidate();
			authInput.setVisibility(View.GONE);
			authInput.invalidate();
			confirmButton.setVisibility(View.GONE);
			confirmButton.invalidate();
			authInfoView.setVisibility(View.GONE);
			authInfoView.invalidate();
			authInput.setVisibility(View.GONE);
			authInput.invalidate();
		}
		else if (totalFee > 0) { //사용료가 있으면 결제 버튼을 보여준다.
			authMsgView.setText("결제금액은 " + com.dortevio.mySpace.AppState.formatMoney(money) + " 원입니다");
			
			authMsgView.setTextColor(Color.RED);
			authMsgView.setVisibility(View.VISIBLE);
			authMsgView.invalidate();
			
			authInfoView.setVisibility(View.GONE);
			authInfoView.invalidate();
			authInput.setVisibility(View.GONE);
			authInput.invalidate();
			
			confirmButton.setBackgroundResource(R.drawable.btn_payment);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.invalidate();
			// ItemListHandler reads payRequired right after this call to choose the column title
			// and what the list's third column shows.
			payRequired = 1;
		}
		else {
			authMsgView.setText("SMS 인증번호를 입력하십시오");
			authMsgView.setTextColor(Color.BLACK);
			authMsgView.setVisibility(View.VISIBLE);
			authMsgView.invalidate();
			
			authInfoView.setVisibility(View.VISIBLE);
			authInfoView.invalidate();
			authInput.setVisibility(View.VISIBLE);
			authInput.invalidate();
			
			confirmButton.setBackgroundResource(R.drawable.btn_ok);
			
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.invalidate();
			payRequired = 0;
		}
				
	}
		
	public void showAlert(String alertMessage) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertMessage);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
		alertbox.show();
		
	}
	
	/**
	 * Always replaces the progress dialog, then returns early if a request is still running; the
	 * running request's handler later dismisses the new dialog. Command 0 returns false before any
	 * packet is built.
	 */
	public boolean sendRequest(byte commandCode) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		try {
			resultCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();
			
			if (socketThread != null) {
				return true;
			}
			
			Packet packet = new Packet();  
			
			if (commandCode == 0) {
				return false;
			}
			if(commandCode == 19){
				packet.buildBoxOpenMessage("000000", 'Y', com.dortevio.mySpace.AppState.areaCode, "000", 'U', com.dortevio.mySpace.AppState.phoneNumber, 'I', authCode, true);
			}
			else if(commandCode == 57){
				packet.buildBeaconUuidMessage(com.dortevio.mySpace.AppState.beaconUuid,com.dortevio.mySpace.AppState.beaconMajor, com.dortevio.mySpace.AppState.beaconMinor);
			}
			else if (commandCode == 52) {
				packet.buildEmptyMessage();
			}
			else if (commandCode == 50) {
				packet.buildAuthCodeMessage('U', com.dortevio.mySpace.AppState.areaCode, com.dortevio.mySpace.AppState.phoneNumber, "000000");
			}
			else if (commandCode == 76) {
				packet.buildGroupSiteMessage(com.dortevio.mySpace.AppState.groupCode, com.dortevio.mySpace.AppState.siteCode);
			}
			else if (commandCode == 97) {//결제하기
				packet.buildAreaCodeMessage(com.dortevio.mySpace.AppState.areaCode);
			}
			// The command byte travels with the thread and decides which handler gets the reply.
			socketThread = new SocketThread(packet, commandCode);
			socketThread.start();
		}
		catch (Throwable tx) {
			tx.printStackTrace();
		}		
		return true;
	}	
	
	/**
	 * One thread per request: it connects with a 20 s connect timeout and a 20 s read timeout,
	 * exchanges one packet and reports through exactly one handler message.
	 */
	class SocketThread extends Thread {
		byte command = 0;
		Packet packet;
		public SocketThread(Packet p, byte command) {
			this.packet = p;
			this.command = command;
		}

		public void run() {
			Socket sock = new Socket();
			try {				
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			}
			catch (Throwable tx) {
				// On connection failure socketThread is cleared, which makes the check below skip
				// the send; the failure is reported with code 254.
				resultCode = 254;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				messageHandler.sendMessage(messageHandler.obtainMessage());				
				socketThread = null;
			}
			
			if (socketThread != null) {
				
				try {
					OutputStream outstream = sock.getOutputStream();
					outstream.write(packet.getBuffer());
					outstream.flush();
					
					InputStream instream = sock.getInputStream();
					//결과를 받는다.
				    byte[] buf = new byte[5000];
					int len = 0;
					int retlen = 0;
					
					// Each request reads into its own packet, handed to its handler with the message,
					// so a reply to a later request cannot replace it before the handler runs.
					Packet reply = new Packet();
					while(!reply.hasFrame() && retlen >= 0) {
						retlen = instream.read(buf, len, buf.length - len);
						if (retlen > 0) {
							len += retlen;
							reply.receive(buf, len);
							if (len < buf.length) {
								
							}
							else {
								retlen = -1;
							}
						}
					    // A 10 ms pause between reads while waiting for the rest of the frame.
					    Thread.sleep(10);
					}
					sock.close();
					// Cleared before posting, so a handler that chains a new sendRequest is not
					// blocked by this thread.
					socketThread = null;
					
					if (len > 0) {
						System.arraycopy(buf, 0, new byte[len], 0, len);
						
						if (reply.hasFrame()) {
							// A nonzero command code in the reply goes to MessageHandler with the
							// reply's own text; zero routes by the command that was sent.
							resultCode = reply.getCommandCode();
							resultMessage = reply.getText();
							
							if (resultCode != 0) {
								messageHandler.sendMessage(messageHandler.obtainMessage());
							}
							else {
								if (command == 19) {
									// sendMessage delivers to the handler it is called on, so a
									// message obtained from messageHandler still reaches
									// deliveryOpenedHandler together with the reply.
									deliveryOpenedHandler.sendMessage(messageHandler.obtainMessage(0, reply));
								}
								else if (command == 57) {
									deliveryHandler.sendMessage(messageHandler.obtainMessage(0, reply));
								}
								else if (command == 52) {
									dismissHandler.sendMessage(messageHandler.obtainMessage());
								}
								else if (command == 50) {
									itemListHandler.sendMessage(messageHandler.obtainMessage(0, reply));
								}
								else if (command == 97) {
									accountListHandler.sendMessage(accountListHandler.obtainMessage(0, reply));
								}
								else if (command == 76) {
									areaListHandler.sendMessage(areaListHandler.obtainMessage(0, reply)); 
								}
								else if (payStatus == 1  && command == 55) {
									orderId = reply.getIdField('7');
									payUrl = reply.getDataField('7');
									payWebHandler.sendMessage(payWebHandler.obtainMessage());
									
								}
								else if (payStatus == 3  && command == 56) {
									payResultCode = reply.getHeaderField('8');
									payResultText = reply.getLengthPrefixedField('8');
									paymentQueryHandler.sendMessage(paymentQueryHandler.obtainMessage());									
								}
								else {// 오류는 아닌데 다른 명령에 대한 응답으로 온 경우
									messageHandler.sendMessage(messageHandler.obtainMessage());
								}
							}
						}
						else {
							// Data arrived but never formed a complete frame (253), whereas no
							// data at all is reported as 252.
							resultCode = 253;
							resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
							messageHandler.sendMessage(messageHandler.obtainMessage());
						}
					}
					else {
						resultCode = 252;
						resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
						messageHandler.sendMessage(messageHandler.obtainMessage());
					}
				}
				catch (Throwable tx) {
					// Any send or read failure, including a read timeout, clears the request slot
					// and reports code 252.
					socketThread = null;
					try { sock.close(); } catch (Throwable closeError) { }
					resultCode = 252;
					resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					messageHandler.sendMessage(messageHandler.obtainMessage());
				}
			}
		}
	}
	
	/**
	 * Shows the error or unexpected-reply text the worker stored in resultMessage, after closing
	 * the progress dialog.
	 */
	public class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			showAlert(resultMessage);
		}
	}
	
	/**
	 * Parses the item list reply: a three-character count at offset 5, then 34-character records
	 * from offset 8 (number 3, date 19, fee 6, status 6), so the second record starts at 42. The
	 * count is capped at 100, and all slots are cleared first so stale entries from an earlier
	 * area cannot remain.
	 */
	public class ItemListHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			responsePacket = (Packet) msg.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				int start_pos = 8;
				itemCount = 0;
				for(int i=0; i<100; i++){
					itemNumbers[i]  =  "";
					itemDates[i]  =  "";
					itemFees[i]  =  "";
					itemStatuses[i]  =  "";
					
				}
				itemCount = Math.min(Integer.parseInt(responsePacket.readText(5, 3).trim()), itemNumbers.length);
				for (int i=0; i < itemCount; i++) {
					itemNumbers[i] = responsePacket.readText(start_pos, 3).trim();
					start_pos += 3;
					itemDates[i] = responsePacket.readText(start_pos, 19).trim();
					start_pos += 19;
					itemFees[i] = responsePacket.readText(start_pos, 6).trim();
					start_pos += 6;
					itemStatuses[i] = responsePacket.readText(start_pos, 6).trim();
					start_pos += 6;
				}
										
}
			catch (Throwable tx) {
				tx.printStackTrace();
			}
			
			// The list is rebuilt after refreshItemView because the payRequired value it sets
			// decides what each row shows.
			items.clear();
			listAdapter.notifyDataSetChanged();
			refreshItemView();
			
			if(payRequired == 0){
				itemFeeView.setText("인증번호");
			}
			else
				itemFeeView.setText("사용료");
			
			if (payRequired == 0) { //무료인 경우 인증번호조회 - 비용 표시 안해줌
				for (int i=0; i < itemCount; i++) {//인증번호
					// Parsing the number drops leading zeros ("007" becomes "7"), and
					// substring(5,19) drops the first five characters of the 19-character date.
					item = new DeliveryItem(Integer.parseInt(itemNumbers[i]) + "번 ", itemDates[i].substring(5,19), itemStatuses[i]);
					items.add(item);
				}
			}
			else {//유료인 경우 - 비용 표시해준다.
				for (int i=0; i < itemCount; i++) {//사용료
					String money = ""+Integer.parseInt(itemFees[i]);
					// In the fee state the third column shows each item's formatted fee instead of
					// its status.
					item = new DeliveryItem(Integer.parseInt(itemNumbers[i]) + "번 ", itemDates[i].substring(5,19), com.dortevio.mySpace.AppState.formatMoney(money) + "원");
					items.add(item);
				}
			}
			listAdapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * Used for command 52, whose reply only needs the progress dialog closed.
	 */
	public class DismissHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/**
	 * Parses the area list: a three-character count at offset 5, then for each area a two-digit
	 * name length, the name and an 11-character code. With a name length of "06", the next record
	 * starts 2 + 6 + 11 = 19 characters later.
	 */
	public class AreaListHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			responsePacket = (Packet) msg.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// clear before loading areas
			for (int n = 0; n < 100; n++) {
				areaNames[n] = "";
				areaCodes[n] = "";
			}

			int start_pos = 5;

			areaCount = Math.min(Integer.parseInt(responsePacket.readText(start_pos, 3).trim()), areaNames.length);
			start_pos += 3;

			for (int n = 0; n < areaCount; n++) {
				int area_name_num = Integer.parseInt(responsePacket.readText(start_pos, 2).trim());
				start_pos += 2;

				areaNames[n] = responsePacket.readText(start_pos, area_name_num).trim();
				start_pos = start_pos + area_name_num;

				areaCodes[n] = responsePacket.readText(start_pos, 11).trim();
				start_pos = start_pos + 11;

			}

			// ArrayAdapter.clear empties spinnerItems itself, so the loop below refills the same
			// list in the same order as areaNames.
			spinnerAdapter.clear();
			spinnerAdapter.notifyDataSetInvalidated();
			//spinner에 정보를 넣어줌.
			for (int n = 0; n < areaCount; n++) {
				spinnerItems.add(areaNames[n]);
			}
			
			spinnerAdapter.notifyDataSetChanged();
			
		}
	}
		
	/**
	 * Handles the reply to command 57: an 11-character area code at offset 5, a two-digit
	 * device-id length at 16 and the id after it. A matching area gets a plain confirm dialog and
	 * any other area the warning; both confirm buttons send the open command 19.
	 */
	public class DeliveryOpenHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			responsePacket = (Packet) msg.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}			

			String beacon_mAreaCode = responsePacket.readText(5, 11).trim();
			
			int beacon_mDeviceIdLength = Integer.parseInt(responsePacket.readText(16, 2).trim());
			
			String beacon_mDeviceId = responsePacket.readText(18, beacon_mDeviceIdLength).trim();
			
			if(beacon_mAreaCode.equals(com.dortevio.mySpace.AppState.areaCode)){
				AlertDialog.Builder alertbox2 = new AlertDialog.Builder(LockerDeliveryFindActivity.this);
				alertbox2.setMessage("택배함을 열겠습니까?");
				alertbox2.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {								
								sendRequest((byte) 19);
							}
						});
				alertbox2.setNegativeButton("취소",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {}
						});
				alertbox2.show();
			}
			
			else{
				AlertDialog.Builder alertbox2 = new AlertDialog.Builder(LockerDeliveryFindActivity.this);
				alertbox2.setMessage("택배함 앞이 아닌 곳에서 열기할 경우 분실 책임은 개인에게 있습니다.\n그래도 열겠습니까 ?");
				alertbox2.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {								
								sendRequest((byte) 19);
							}
						});
				alertbox2.setNegativeButton("취소",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {}
						});
				alertbox2.show();
			}
			

		}
	}
	
	/**
	 * After the box opens, pressing OK reloads the item list with command 50 so the collected
	 * parcel drops out.
	 */
	public class DeliveryOpenedHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}			
			AlertDialog.Builder alertbox2 = new AlertDialog.Builder(LockerDeliveryFindActivity.this);
			alertbox2.setMessage("택배함이 열렸습니다. 물건을 찾아가십시오.");
			alertbox2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					sendRequest((byte) 50);
				}
			});
			alertbox2.show();			
		}
	}
	
	/**
	 * Parses the payment-method reply: a one-digit count at offset 5, falling back to 0 if it
	 * cannot be parsed, then 30-character entries from offset 6, so a count of 2 reads offsets 6
	 * and 36. The methods go into AppState for mAccountSelTypeActivity, whose choice onResume
	 * picks up afterwards.
	 */
	public class AccountListHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			responsePacket = (Packet) msg.obj;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				com.dortevio.mySpace.AppState.payMethodCount = Integer.parseInt(responsePacket.readText(5, 1).trim());
			}
			catch (Exception ex) {
				com.dortevio.mySpace.AppState.payMethodCount = 0;
			}
													
			int i = 0;
			int start_pos = 6;

			com.dortevio.mySpace.AppState.payMethods.clear();  //결제하기 저장변수
			for (i = 0; i < com.dortevio.mySpace.AppState.payMethodCount; i++) {

				com.dortevio.mySpace.AppState.payMethods.add(responsePacket.readText(start_pos, 30).trim());
				start_pos += 30;		
			}
			
			// Saved before leaving, so loadPrefs on the way back restores the same registration.
			savePrefs();
			
			Intent accountByPc = new Intent(getApplicationContext(), mAccountSelTypeActivity.class);
			LockerDeliveryFindActivity.this.startActivity(accountByPc);			
		}
	}	
	
	/**
	 * Handles the command 56 reply. "0000" marks the payment done in AppState and reloads the
	 * items while payStatus is 3; any other code resets payStatus to 0 and shows a failure alert
	 * whose OK reloads the items.
	 */
	public class PaymentQueryHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			Log.i("결제결과조회", payResultCode );
			// Reloads AppState from preferences, which PayWebHandler saved before leaving, so the
			// follow-up request uses the stored area and phone number.
			loadPrefs();
			if (payResultCode.equals("0000")) {
				com.dortevio.mySpace.AppState.isPayOk = true;
				if (payStatus == 3) {
					sendRequest((byte) 50);
				}
				// payment success
			} else {
				payStatus = 0;
				String alertMessage = "결제결과 : " + payResultText + "\n확인 버튼을 눌러 이전 화면으로 이동하시기 바랍니다.";
				AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerDeliveryFindActivity.this);
				alertbox.setMessage("결제가 실패하였습니다.");
					alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							sendRequest((byte) 50);					
						}
					});
				alertbox.show();
			}
		}
	}
	
	/**
	 * Opens the payment page from the command 55 reply: payStatus becomes 2 and fromAccountSelType
	 * is cleared, so the next onResume does not restart payment but queries the result. The URL
	 * carries the order id plus the "private" scheme and "mlockerpay_delivery" host that onCreate
	 * and onNewIntent recognise on return.
	 */
	public class PayWebHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			payStatus = 2;	// Started Payment
			com.dortevio.mySpace.AppState.fromAccountSelType = false;
			String payment;	
			if (com.dortevio.mySpace.AppState.accountSelType == 1) {
				payment = payUrl + orderId + "&device=android&scheme=private&host=mlockerpay_delivery&area=" + com.dortevio.mySpace.AppState.areaCode;
			}
			else {
				payment = "";
			}
			
			// Stores the registration before the browser takes over, because PaymentQueryHandler
			// reloads it when the result is checked.
			savePrefs();
	        Intent startMall = new Intent(Intent.ACTION_VIEW, Uri.parse(payment));
	        startActivity(startMall);
		}
	}
}
