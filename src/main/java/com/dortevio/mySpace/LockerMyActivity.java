package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LockerMyActivity extends Activity implements Callback {

	/**
	 * Both are written by RequestThread on its worker thread and read by the handlers after it
	 * posts. errorCode holds the reply's command code, or 252 to 254 for local failures, and
	 * errorMessage holds the text shown by the error handlers.
	 */
	int errorCode;
	String errorMessage;

	/**
	 * Filled by AdInfoHandler from the reply to command 19, then sent as the ADSVCID extra by
	 * requestAdSave.
	 */
	public String adServiceId = "";
	/**
	 * Set whenever the "opened" dialog is shown and cleared when the ad request fires, so one
	 * locker opening triggers at most one ad request from that dialog.
	 */
	public boolean adRequested = false;

	/**
	 * Filled by PlanListHandler. monthlyItems and hourlyItems get one display string per plan,
	 * while singleTermItems, monthlyLabels and termTypeList get entries only for single-person
	 * plans.
	 */
	public ArrayList<String> monthlyItems = new ArrayList<String>();
	public ArrayList<String> hourlyItems = new ArrayList<String>();
	public ArrayList<String> singleTermItems = new ArrayList<String>();
	public ArrayList<String> monthlyLabels = new ArrayList<String>();
	public ArrayList<String> termTypeList = new ArrayList<String>();

	/**
	 * Set by calculateFee from the plan matching AppState.term and termType. When no plan matches,
	 * it keeps its previous value, which starts as true.
	 */
	Boolean isCouple = true;
	private SharedPreferences prefs;
	public boolean hasAdUrl = false;

	/**
	 * Index i holds the i-th locker record of the last area-info reply (command 65). The capacity
	 * is 10, and AreaInfoHandler caps AppState.lockerCount at areaNames.length so buildLockerList
	 * stays inside these arrays.
	 */
	public String[] areaCodes = new String[10];
	public String[] areaNames = new String[10];
	public String[] couplePhones = new String[10];
	public String[] endDates = new String[10];
	public String[] boxNos = new String[10];
	public String[] passwords = new String[10];
	public String[] startDates = new String[10];
	public String[] lockerTerms = new String[10];
	public String[] lockerTermTypes = new String[10];
	public String[] coupleFlags = new String[10];
	public String[] extendFlags = new String[10];
	/**
	 * Together with periods, periodTypes and feeAmounts, this forms the plan table from the reply
	 * to command 74, with all four arrays sharing one index. PlanListHandler caps lockerCount at
	 * 50, the size of these arrays.
	 */
	public String[] twoPersonFlags = new String[50];

	NetworkErrorHandler errorHandler = null;
	public int[] feeAmounts = new int[5 * 10];
	/**
	 * Number of plans in the plan table. It is separate from AppState.lockerCount, which counts
	 * locker records.
	 */
	public int lockerCount = 0;
	/**
	 * The three one-character flags that follow the locker records in the area-info reply.
	 */
	public String lockerAvailable;
	public String deliveryAvailable;
	public String nfcAvailable;

	AreaCheckHandler areaCheckHandler = null;
	ErrorMessageHandler errorMsgHandler = null;
	PlanListHandler planListHandler = null;
	OvertimeHandler overtimeHandler = null;
	AccountListHandler accountListHandler = null;
	AreaInfoHandler areaInfoHandler = null;
	AdInfoHandler adInfoHandler = null;
	/**
	 * Overtime values parsed by OvertimeHandler. onSaveInstanceState keeps them across recreation
	 * of the activity.
	 */
	public int overtimeUnitAmount = 0;
	public int overtimeUnitHours = 0;
	public int overtimeFee = 0;

	/**
	 * Amount of the payment being prepared. calculateFee or OvertimeHandler sets it, cmdPayment
	 * sends it, and onResume copies it to AppState.payAmount for the account-transfer screen.
	 */
	int payAmount = 0;
	PayResultHandler payResultHandler = null;
	PayUrlHandler payUrlHandler = null;
	ReturnDoneHandler returnDoneHandler = null;
	public String[] periods = new String[5 * 10];
	public String[] periodTypes = new String[5 * 10];
	/**
	 * Non-null while a request is running. The worker thread clears it, and the UI thread checks
	 * it before starting another request, hence volatile.
	 */
	volatile RequestThread requestThread = null;
	UserAddedHandler userAddedHandler = null;

	/**
	 * Set just before the ad broadcast. The next onResume then dismisses the spinner that
	 * requestAdSave left showing.
	 */
	public boolean adSavePending = false;
	/**
	 * True when the activity was started or re-entered through the payment return URI. onResume
	 * consumes it by querying the payment result.
	 */
	boolean fromPayWeb = false;

	public boolean showAdAgree = false;
	/**
	 * Payment stage: 1 while an order is being created, 2 once the payment page is opened, 3 while
	 * the result is queried, and 0 after a failure. RequestThread accepts the reply to 55 only in
	 * stage 1 and the reply to 56 only in stage 3.
	 */
	int payStatus = 0;

	/**
	 * Comes from the reply to 55 or from the return URI's oid parameter, and is sent with commands
	 * 56 and 72. OvertimeHandler sets it to "0" for a return with no fee.
	 */
	String orderId = "";
	/**
	 * "0000" is the value PayResultHandler treats as success.
	 */
	String resultCode = "0000";
	String resultMessage = "";
	/**
	 * Payment page URL prefix from the reply to 55. PayUrlHandler appends the order id and return
	 * parameters to it.
	 */
	String payUrlBase = "";

	/**
	 * Plan term sent with a payment. loadAreaPrefs reloads it on every resume, and saveAreaPrefs
	 * stores it.
	 */
	public String termValue = "1";
	public char termType = 'M';

	ProgressDialog progressDialog = null;
	/**
	 * Replaced for each request by the worker thread and read by the handlers after the post, so a
	 * handler sees the reply of the request that triggered it.
	 */
	Packet responsePacket = null;

	LinearLayout mainLayout;
	Button homeButton;
	Button backButton;
	SharedPreferences areaPrefs;
	SharedPreferences.Editor prefEditor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_locker);

		// termValue and termType restored here are overwritten again by loadAreaPrefs in onResume.
		if (savedInstanceState != null) {
			payStatus = savedInstanceState.getInt("m_nPayStatus");
			fromPayWeb = savedInstanceState.getBoolean("m_bFromPayWeb");
			orderId = savedInstanceState.getString("m_strOrderId");
			termValue = savedInstanceState.getString("my_term");
			termType = savedInstanceState.getChar("my_termtype");
			payAmount = savedInstanceState.getInt("mPayAmount");
			overtimeFee = savedInstanceState.getInt("mOvertime_fee");
			overtimeUnitHours = savedInstanceState.getInt("mOverTimeUnitHour");
			overtimeUnitAmount = savedInstanceState
					.getInt("mOverTimeUnitAmount");
		}

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// Tapping the background hides the soft keyboard.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) LockerMyActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);

			}
		});

		final TextView menuTextView = (TextView) findViewById(R.id.menu_name);

		final TextView infoTextView = (TextView) findViewById(R.id.info_msg);

		homeButton = (Button) findViewById(R.id.home_private);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		backButton = (Button) findViewById(R.id.btn_previous);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// siteIconId is static and set by loadAreaPrefs. A value of 0 clears the button
		// background.
		homeButton.setBackgroundResource(AppState.siteIconId);

		// The handlers are created on the UI thread, so their handleMessage runs there even though
		// RequestThread posts from its worker thread.
		errorHandler = new NetworkErrorHandler();

		adInfoHandler = new AdInfoHandler();
		areaInfoHandler = new AreaInfoHandler();
		errorMsgHandler = new ErrorMessageHandler();
		planListHandler = new PlanListHandler();
		returnDoneHandler = new ReturnDoneHandler();
		areaCheckHandler = new AreaCheckHandler();
		payUrlHandler = new PayUrlHandler();
		payResultHandler = new PayResultHandler();
		userAddedHandler = new UserAddedHandler();
		overtimeHandler = new OvertimeHandler();
		accountListHandler = new AccountListHandler();

		lockerListView = (ExpandableListView) findViewById(R.id.listview);
		lockerListView.setGroupIndicator(null);

		// Resetting here means only a matching return URI sets the flag, overriding any value
		// restored from savedInstanceState.
		fromPayWeb = false;

		Uri retUri;
		if (getIntent() != null) {
			retUri = getIntent().getData();
			if (retUri != null) {
				String scheme = retUri.getScheme();
				String hostname = retUri.getHost();
				// This scheme and host are the ones PayUrlHandler puts in the payment URL, so the
				// payment page returns here with the order id in oid.
				if (scheme.equals("private") && hostname.equals("mlockerpay_my")) {

					Log.i("log_store", "m_bFromPayWeb");

					orderId = retUri.getQueryParameter("oid");
					fromPayWeb = true;
				}
			}
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so AppState and the term fields always start from the last saved
		// values. saveAreaPrefs must run before leaving the screen for changes to survive.
		loadAreaPrefs();

		if (adSavePending) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		// Ad consent defaults to true until the user answers the consent dialog.
		showAdAgree = prefs.getBoolean("ReqAd", true);

		// After the account-choice screen and before a confirmed payment: type 1 starts the web
		// payment, and type 2 opens the account-transfer screen. For that screen, "OR" is used for
		// a return (button 0) and "C" for an added user (button 3).
		if (!(AppState.isPayOk) && AppState.fromAccountSelType) {
			
			if (AppState.accountSelType == 1) {
				cmdPayment();
			} else if (AppState.accountSelType == 2) {
				AppState.payAmount = payAmount;
				AppState.authProtocol = 1;
				Intent intent = new Intent(this, mAccountByPcActivity.class);
				if (AppState.myLockerButton == 0) {
					intent.putExtra("ReqType", "OR");
				} else if (AppState.myLockerButton == 3) {
					intent.putExtra("ReqType", "C");
				}
				intent.putExtra("TermType", "" + termType);
				intent.putExtra("Term", termValue);
				startActivity(intent);
			}
		} else {
			// Otherwise there are three cases. A finished type-2 payment is reported, and a return
			// from the web page (stage 2 kept in saved state, or fromPayWeb set by the URI)
			// queries the result. Any other resume reloads the locker list with 65.
			if (AppState.isPaid && AppState.accountSelType == 2) {
				AppState.isPaid = false;
				onPaymentDone();
			} else {
				if (payStatus == 2 || fromPayWeb) {
					Log.i("log", "OnResume m_bFromPayWeb");
					fromPayWeb = false;
					// Stage 3 is set before the request because RequestThread routes the reply to
					// 56 only in that stage.
					payStatus = 3;
					requestPaymentResult();
				} else {
					sendCommand((byte) 65);
				}
			}
		}
	}

	/**
	 * Queries the outcome of the web payment for orderId with command 56; PayResultHandler handles
	 * the reply. The spinner is replaced even when a running request makes this call skip sending,
	 * and the method returns true in every case.
	 */
	private boolean requestPaymentResult() {
		Log.i("log_결제", "결제결과 조회");
		if (progressDialog != null)
			progressDialog.dismiss();

		try {
			errorCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("결제 결과를 확인하는 중입니다.");
			progressDialog.show();

			if (requestThread != null)
				return true;

			Packet packet = new Packet();
			packet.buildOrderPhoneMessage(orderId, AppState.phoneNumber, AppState.areaCode);
			requestThread = new RequestThread(packet, (byte) 56);
			requestThread.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return true;

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			Uri retUri = intent.getData();
			if (retUri != null) {
				Log.i("log_store", "onNewIntent");
				String scheme = retUri.getScheme();
				String hostname = retUri.getHost();
				if (scheme.equals("private") && hostname.equals("mlockerpay_my")) {

					orderId = retUri.getQueryParameter("oid");
					fromPayWeb = true;
				}
			}
		}
	}

	/**
	 * Reports the result of a payment made on the account-transfer screen. For buttons 3 and 0 it
	 * clears isPayOk and shows a confirmation whose OK reloads the list with 65. Other button
	 * values get only the first alert.
	 */
	public void onPaymentDone() {
		if (AppState.isPayOk) {
			payStatus = 3;

			showAlert("결제 완료하였습니다.");

			if (payStatus != 3)
				return;

			if (AppState.myLockerButton == 3) {

				if (AppState.isPayOk)
				{
					AppState.isPayOk = false;
				}
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setMessage("추가 사용자 정보가 추가되었습니다.");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendCommand((byte) 65);
					}
				});
				alertbox.show();
			} else if (AppState.myLockerButton == 0) {
				if (AppState.isPayOk) {
					AppState.isPayOk = false;
				}

				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setMessage("보관함이 반납되었습니다.");
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendCommand((byte) 65);
					}
				});
				alertbox.show();
			}

			return;
		} else {
			showAlert("결제 실패하였습니다.");

			return;
		}
	}

	/**
	 * Web payment: asks for an order (55) for the selected locker, "OR" for a return and "C" for a
	 * second user as on the kiosk path; PayUrlHandler then opens the payment page.
	 */
	private boolean cmdPayment() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("결제 정보를 생성하는 중입니다.");
		progressDialog.show();
		// Stage 1 is set before the thread starts, because the reply to 55 is routed to
		// PayUrlHandler only in this stage.
		payStatus = 1;
		if (requestThread == null) {
			String reqType = AppState.myLockerButton == 3 ? "C" : "OR";
			Packet packet = new Packet();
			// For "C" the newly entered second-user phone is sent; otherwise the stored one is
			// sent.
			packet.buildOpenRequestRecommendMessage(AppState.areaCode, AppState.boxNo, payAmount, AppState.phoneNumber,
					true, 'N', 'Y', reqType, reqType.equals("C") ? AppState.inputCouplePhone : AppState.couplePhone, termType,
					termValue, AppState.password, "");
			requestThread = new RequestThread(packet, (byte) 55);
			requestThread.start();
		}
		return true;
	}

	public void showAlert(String alertMessage) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertMessage);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
	}

	/**
	 * Builds the request for an action byte and starts a RequestThread, which routes the reply to
	 * the handler for that byte. It returns false only for action 0, and true on every other path,
	 * including a skipped or failed start.
	 */
	public boolean sendCommand(byte action) {
		if (progressDialog != null)
			progressDialog.dismiss();

		try {
			errorCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();

			// While a request runs, the new one is dropped but the spinner is still replaced.
			if (requestThread != null)
				return true;

			Packet packet = new Packet();

			if (action == 0) {
				return false;
			} else if (action == 65) {
				// The beacon major and minor are sent only when both AppState.isBeaconInRange and
				// isBluetoothOn are set; otherwise blanks take their place.
				if (AppState.isBeaconInRange && AppState.isBluetoothOn)
					packet.buildBeaconPhoneMessage(AppState.phoneNumber, AppState.beaconUuid, AppState.beaconMajor,
							AppState.beaconMinor, AppState.groupCode, AppState.siteCode, '1', 'Y');
				else
					packet.buildBeaconPhoneMessage(AppState.phoneNumber, AppState.beaconUuid, "",
							"", AppState.groupCode, AppState.siteCode, '1', 'Y');
			} else if (action == 19) {

				packet.buildBoxOpenMessage("", 'N', AppState.areaCode, AppState.boxNo, 'L',
						AppState.phoneNumber, 'I', "", true);
			} else if (action == 66) {

				packet.buildBeaconIdMessage(AppState.beaconUuid, AppState.beaconMajor, AppState.beaconMinor);
			} else if (action == 57) {

				packet.buildBeaconUuidMessage(AppState.beaconUuid, AppState.beaconMajor, AppState.beaconMinor);
			} else if (action == 74) {

				packet.buildBoxUserMessage(AppState.areaCode, AppState.boxNo, AppState.phoneNumber);
			} else if (action == 72) {

				packet.buildOvertimeMessage(AppState.areaCode, AppState.boxNo, 'N', orderId);
			} else if (action == 75) {
				packet.buildBoxCoupleMessage(AppState.areaCode, AppState.boxNo, AppState.inputCouplePhone);
			} else if (action == 73) {
				packet.buildBoxNoMessage(AppState.areaCode, AppState.boxNo);
			} else if (action == 97) {
				packet.buildAreaCodeMessage(AppState.areaCode);
			}

			// The action byte travels with the thread so RequestThread can pick the handler for
			// the reply.
			requestThread = new RequestThread(packet, action);
			requestThread.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Records in a separate preferences file that the first consent prompt was shown, then asks
	 * for ad consent.
	 */
	public void showAgreeAdDialog() {
		areaPrefs = getSharedPreferences("Cashburger", Context.MODE_PRIVATE);
		if (areaPrefs != null) {
			prefEditor = areaPrefs.edit();
			prefEditor.putBoolean("FirstAgreeAd", false);
			prefEditor.commit();
		}

		LayoutInflater inflater = getLayoutInflater();
		View innerView = (View) inflater.inflate(R.layout.custom_agree_dlg, null);

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("알림");

		ab.setView(innerView);

		// The positive button declines and the negative button agrees. Either answer is stored
		// under ReqAd, and agreeing also starts the ad request.
		ab.setPositiveButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				showAdAgree = false;
				saveAdPref(false);
			}
		});

		ab.setNegativeButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				showAdAgree = true;
				saveAdPref(true);
				requestAdSave();
			}
		});

		final AlertDialog alert = ab.create();
		// The detail button closes this dialog and opens the detail screen for result 1, which
		// onActivityResult answers.
		Button btnDetail = (Button) innerView.findViewById(R.id.btn_ad_detail);
		btnDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alert.dismiss();
				Intent i = new Intent(getApplicationContext(), AdDetailViewActivity.class);
				startActivityForResult(i, 1);
			}
		});
		alert.show();
	}

	/** The ad detail screen (request code 1) answers as the consent dialog's own buttons do. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			showAdAgree = data.getBooleanExtra("go_ad", false);
			saveAdPref(showAdAgree);
			if (showAdAgree)
				requestAdSave();
		}
	}

	/**
	 * ReqAd lives in the default preferences, and onResume reads it into showAdAgree.
	 */
	public void saveAdPref(boolean bFlag) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ReqAd", bFlag);
		editor.commit();
	}

	/**
	 * payStatus, orderId and the amounts survive here while the browser payment page is open and
	 * this activity may be destroyed.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("m_nPayStatus", payStatus);
		savedInstanceState.putBoolean("m_bFromPayWeb", fromPayWeb);
		savedInstanceState.putString("m_strOrderId", orderId);
		savedInstanceState.putInt("mPayAmount", payAmount);
		savedInstanceState.putInt("mOvertime_fee", overtimeFee);
		savedInstanceState.putInt("mOverTimeUnitHour", overtimeUnitHours);
		savedInstanceState.putInt("mOverTimeUnitAmount", overtimeUnitAmount);
	}

	/**
	 * Copies the stored selection into AppState and the term fields. A missing phone number keeps
	 * the current AppState value, and a missing term type falls back to 'M'.
	 */
	public void loadAreaPrefs() {
		areaPrefs = getSharedPreferences("area_registration", Context.MODE_PRIVATE);
		prefEditor = areaPrefs.edit();

		AppState.siteName = areaPrefs.getString("sitename", "");
		AppState.siteCode = areaPrefs.getString("sitecode", "");
		AppState.groupName = areaPrefs.getString("groupname", "");
		AppState.groupCode = areaPrefs.getString("groupcode", "");
		AppState.phoneNumber = areaPrefs.getString("myphonenum", AppState.phoneNumber);
		termValue = areaPrefs.getString("my_term", "");
		// saveAreaPrefs stores the term type as a one-character string, and charAt(0) turns it
		// back into the char.
		termType = areaPrefs.getString("my_termtype", "M").charAt(0);
		AppState.areaCode = areaPrefs.getString("areacode", "");
		AppState.areaName = areaPrefs.getString("areaname", "");
		AppState.boxNo = areaPrefs.getString("boxno", "");
		AppState.couplePhone = areaPrefs.getString("couplephone", "");
		AppState.inputCouplePhone = areaPrefs.getString("mInputCouplePhone", "");
		AppState.startDate = areaPrefs.getString("startdate", "");
		AppState.endDate = areaPrefs.getString("enddate", "");
		AppState.password = areaPrefs.getString("pwd", "");
		AppState.myLockerButton = areaPrefs.getInt("btn_click_mybutton", 0);

		// getIdentifier returns 0 when no drawable matches the lowercased site code.
		AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(),
				"drawable", getPackageName());
		AppState.appVersion = "" + AppState.getVersionCode(this);
	}

	/**
	 * Keys pair one to one with loadAreaPrefs, so a key or field changed in one method must change
	 * in the other.
	 */
	public void saveAreaPrefs() {
		areaPrefs = getSharedPreferences("area_registration", Context.MODE_PRIVATE);
		prefEditor = areaPrefs.edit();

		prefEditor.putString("sitename", AppState.siteName);
		prefEditor.putString("sitecode", AppState.siteCode);
		prefEditor.putString("groupname", AppState.groupName);
		prefEditor.putString("groupcode", AppState.groupCode);
		prefEditor.putString("myphonenum", AppState.phoneNumber);
		prefEditor.putString("my_term", termValue);
		prefEditor.putString("my_termtype", "" + termType);
		prefEditor.putString("areacode", AppState.areaCode);
		prefEditor.putString("areaname", AppState.areaName);
		prefEditor.putString("boxno", AppState.boxNo);
		prefEditor.putString("couplephone", AppState.couplePhone);
		prefEditor.putString("mInputCouplePhone", AppState.inputCouplePhone);
		prefEditor.putString("startdate", AppState.startDate);
		prefEditor.putString("enddate", AppState.endDate);
		prefEditor.putString("pwd", AppState.password);
		prefEditor.putInt("btn_click_mybutton", AppState.myLockerButton);
		prefEditor.commit();
	}

	/**
	 * A NameNotFoundException leaves info null, so a missing package gives false.
	 */
	public boolean isPackageInstalled(String pkg) {

		ApplicationInfo info = null;

		try {
			info = getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return (info != null);

	}

	/**
	 * The ad is shown by a separate installed app. When that app is missing, the user is offered
	 * its store page instead.
	 */
	public void requestAdSave() {
		if (!isPackageInstalled("com.tmonet.falcon")) {
			showSetupDialog(242);

			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setMessage("광고 보러 이동합니다.");
		progressDialog.show();

		// The broadcast goes out 100 ms later on this thread's looper. adSavePending is set with
		// it so the next onResume dismisses the spinner shown here.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				adSavePending = true;
				Intent intent = new Intent();
				intent.setAction("com.tmonet.intent.action.saveAD");
				// noinspection ResourceType
				intent.addFlags(0x00000020);
				intent.putExtra("ADSVCID", adServiceId);
				sendBroadcast(intent);
			}
		}, 100);
	}

	public void openMarketPage() {
		Intent info = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.tmonet.falcon"));
		startActivity(info);
	}

	/**
	 * Only alertCase 242 sets a message; any other value shows the buttons with no text.
	 */
	private void showSetupDialog(int alertCase) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		if (alertCase == 242)
			alertbox.setMessage("광고보기 및 용돈적립을 위해 캐시버거 앱을 설치하시겠습니까?");

		alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				openMarketPage();
			}
		});
		alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating a menu leaves the options menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called back from the list adapter once the current selection is in AppState. Saves first
	 * so later screens and a restart see the same locker. versionCode picks the flow: 0 asks for
	 * overtime (73), 1 opens the extend screen, 2 sends 19, and 3 adds a user, with 75 when a
	 * second phone is stored and 74 (plan list) otherwise.
	 */
	@Override
	public void onComplete() {
		saveAreaPrefs();
		if (AppState.myLockerButton == 0) {
			sendCommand((byte) 73);
		} else if (AppState.myLockerButton == 1) {
			Intent intent = new Intent(this, LockerExtendActivity.class);
			startActivity(intent);
			finish();
		} else if (AppState.myLockerButton == 2) {
			sendCommand((byte) 19);
		} else if (AppState.myLockerButton == 3) {
			if (!AppState.couplePhone.equals("")) {
				sendCommand((byte) 75);
			} else {
				if (!AppState.isPayOk) {
					AppState.fromAccountSelType = false;
					sendCommand((byte) 74);
				}
			}
		}
	}

	/**
	 * Works out the prorated fee for adding a second user to the selected locker. It takes the
	 * cheapest monthly two-person plan (starting from a 100000 ceiling), subtracts the
	 * single-person fee for the same term, and scales the difference by remaining and total hours.
	 * Any parse or null failure returns silently with no dialog.
	 */
	public void calculateFee() {
		String myCoupleTerm = "1";
		int myFeeCouple = 100000;
		int myFeeSingle = 0;
		Date today = new Date();
		Date endDate = new Date();
		Date startDate = new Date();
		Date expire = new Date();
		Date created = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long cur_time = System.currentTimeMillis();
		long remain_time, total_time, end_time, start_time;
		try {
			endDate = dateFormat.parse(AppState.endDate);
			end_time = endDate.getTime();
			startDate = dateFormat.parse(AppState.startDate);
			start_time = startDate.getTime();

			// A locker with no time left cannot take a second user. An unparsable date also ends
			// the method, without any message.
			if (end_time - cur_time <= 0)
			{
				showAlert("남은 기간이 없으면 사용자를 추가할 수 없습니다.");
				return;
			}
		} catch (Exception e) {
			return;
		}
		
		// Both values are whole hours, found by dividing milliseconds by 3600000 and truncating.
		total_time = (end_time - start_time) / (60 * 60 * 1000);
		remain_time = (end_time - cur_time) / (60 * 60 * 1000);
		try {
			// Decides whether the locker's current plan is a two-person plan by finding the plan
			// entry with the same term and type.
			for (int ii = 0; ii < lockerCount; ii++) {
				if (AppState.term.equals(periods[ii]) && AppState.termType.equals(periodTypes[ii])) {
					if (twoPersonFlags[ii].equals("Y")) {
						isCouple = true;
					} else
						isCouple = false;
				}
			}
		} catch (Exception e) {
			return;
		}
		// cheapest monthly two-person plan
		for (int ii = 0; ii < lockerCount; ii++) {
			try {
				if (twoPersonFlags[ii].equals("Y") && (periodTypes[ii].equals("M"))) {
					if (myFeeCouple > feeAmounts[ii]) {
						myFeeCouple = feeAmounts[ii];
						myCoupleTerm = periods[ii];
					}
				}
			} catch (Exception e) {
				return;
			}
		}

		// single-person fee for the same term
		for (int ii = 0; ii < lockerCount; ii++) {
			try {
				if (twoPersonFlags[ii].equals("N") && (periodTypes[ii].equals("M"))) {
					if (myCoupleTerm.equals(periods[ii]))
						myFeeSingle = feeAmounts[ii];
				}
			} catch (Exception e) {
				return;
			}
		}

		try {
			if (myFeeCouple - myFeeSingle == 0)
				payAmount = 0;
			else
				payAmount = (int) ((((((myFeeCouple - myFeeSingle) * remain_time) / 720) * remain_time) / total_time)
						/ Integer.parseInt(myCoupleTerm));

			// Rounds to the nearest 1000, with halves going up: 2500 becomes 3000 and 2499 becomes
			// 2000.
			payAmount = ((payAmount + 500) / 1000) * 1000;
		} catch (Exception e) {
			return;
		}

		Log.i("mprivate", "myFeeCouple: " + myFeeCouple + " myFeeSingle" + myFeeSingle + " remain_time:"
				+ remain_time + " total_time:" + total_time);

		// With nothing to pay, the user is added directly with 75 and no payment.
		if (payAmount <= 0) {
			sendCommand((byte) 75);
			return;
		}

		// The payment path fetches payment methods with 97, and AccountListHandler then opens the
		// selection screen.
		if (isCouple) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("사용자 추가 비용 " + payAmount + "원을 결제하시겠습니까?");
			alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					AppState.fromAccountSelType = false;
					sendCommand((byte) 97);
				}
			});
			alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertbox.show();
		} else
			showAlert("사용자 추가가 불가능한 요금제 입니다.");
	}

	/**
	 * Builds one group per locker, each with a single empty child row, from the arrays filled by
	 * AreaInfoHandler. AppState.lockerCount was capped at the array size there.
	 */
	public void buildLockerList() {
		ArrayList<GroupItem> LockerList = new ArrayList<GroupItem>();
		ArrayList<ArrayList<ChildItem>> LockerSubList = new ArrayList<ArrayList<ChildItem>>();

		ArrayList<ChildItem> subList;
		ChildItem childItem;

		for (int i = 0; i < AppState.lockerCount; i++) {
			GroupItem itemList = new GroupItem();
			itemList.title = areaNames[i] + " - ";
			// parseInt drops leading zeros from the box number, so "007" is shown as "7".
			itemList.description = "" + Integer.parseInt(boxNos[i]);
			itemList.hot = false;
			LockerList.add(itemList);

			subList = new ArrayList<ChildItem>();
			// Each group gets exactly one empty child row.
			for (int ii = 0; ii < 1; ii++) {
				childItem = new ChildItem();
				subList.add(childItem);
			}
			LockerSubList.add(subList);
		}

		listAdapter = new MySpaceExpandAdapter(this, LockerList, LockerSubList);
		listAdapter.setCallback(this);

		lockerListView.setAdapter(listAdapter);
		lockerListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int pos) {
				GroupItem item = (GroupItem) listAdapter.getGroup(pos);
				item.hot = false;
			}
		});

		lockerListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int pos) {
				GroupItem item = (GroupItem) listAdapter.getGroup(pos);
				item.hot = true;

				// Expanding a group makes its locker the current one, and all later commands read
				// these AppState fields.
				AppState.areaCode = areaCodes[pos];
				AppState.areaName = areaNames[pos];
				AppState.boxNo = boxNos[pos];
				AppState.couplePhone = couplePhones[pos];
				AppState.startDate = startDates[pos];
				AppState.endDate = endDates[pos];
				AppState.term = lockerTerms[pos];
				AppState.termType = lockerTermTypes[pos];
				AppState.password = passwords[pos];
				AppState.extendable = extendFlags[pos];
				AppState.coupleAllowed = coupleFlags[pos];

				// Collapsing the others keeps one locker open, so the selection in AppState
				// matches what is shown.
				int groupCnt = listAdapter.getGroupCount();
				for (int idx = 0; idx < groupCnt; idx++) {
					if (idx != pos) {
						lockerListView.collapseGroup(idx);
					}
				}

			}
		});

		// Expanding group 0 triggers the expand listener, which makes the first locker the current
		// one.
		if (listAdapter.getGroupCount() > 0) {
			lockerListView.expandGroup(0);
		}
	}

	ExpandableListView lockerListView;
	MySpaceExpandAdapter listAdapter;

	/**
	 * Handles the reply to 97. A one-character method count is followed by 30-character method
	 * names, which replace AppState.payMethods before the account-choice screen opens.
	 */
	public class AccountListHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {
			int start_pos = 0;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Reply data starts at offset 5. The count is a single character, so at most 9 names
			// of 30 characters each follow. If the count doesn't parse, the previous payMethodCount
			// is used.
			start_pos = 5;
			try {
				AppState.payMethodCount = Integer.parseInt(responsePacket.readText(start_pos, 1).trim());
			} catch (Exception e) {
			}
			start_pos += 1;

			AppState.payMethods.clear();
			for (int jj = 0; jj < AppState.payMethodCount; jj++) {
				AppState.payMethods.add(responsePacket.readText(start_pos, 30).trim());
				start_pos += 30;
			}
			// Saved before leaving so the selection survives while the account-choice screen is
			// open.
			saveAreaPrefs();

			Intent intent = new Intent(getApplicationContext(),
					mAccountSelTypeActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Handles the reply to 65. A 3-digit record count is followed by per-locker records: a 2-digit
	 * name length, the name, then fixed fields of 11, 3, 19, 19, 12, 1, 3, 4, 1 and 1 characters.
	 * Three availability flags come last, and the list is then rebuilt.
	 */
	public class AreaInfoHandler extends Handler {

		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			int start_pos = 5;
			int recordCount = Integer.parseInt(responsePacket.readText(start_pos, 3).trim());
			AppState.lockerCount = Math.min(recordCount, areaNames.length);
			start_pos += 3;

			int nameLen = 0;
			// Every record is walked, even past the 10 that fit, so the offset reaches the
			// trailing flags.
			for (int ii = 0; ii < recordCount; ii++) {
				try {
					// If a name length does not parse, the previous record's length is reused.
					nameLen = Integer.parseInt(responsePacket.readText(start_pos, 2).trim());
				} catch (Exception e) {
				}
				start_pos += 2;

				if (ii >= areaNames.length) {
					// Skips a record that does not fit: nameLen plus 74 fixed characters. For
					// example, a name of length 8 moves the offset by 82, on top of the 2 already
					// added.
					start_pos += nameLen + 11 + 3 + 19 + 19 + 12 + 1 + 3 + 4 + 1 + 1;
					continue;
				}

				areaNames[ii] = responsePacket.readText(start_pos, nameLen).trim();
				start_pos += nameLen;
				areaCodes[ii] = responsePacket.readText(start_pos, 11).trim();
				start_pos += 11;
				boxNos[ii] = responsePacket.readText(start_pos, 3).trim();
				start_pos += 3;
				startDates[ii] = responsePacket.readText(start_pos, 19).trim();
				start_pos += 19;
				endDates[ii] = responsePacket.readText(start_pos, 19).trim();
				start_pos += 19;
				couplePhones[ii] = responsePacket.readText(start_pos, 12).trim();
				start_pos += 12;
				lockerTermTypes[ii] = responsePacket.readText(start_pos, 1).trim();
				start_pos += 1;
				lockerTerms[ii] = responsePacket.readText(start_pos, 3).trim();
				start_pos += 3;
				passwords[ii] = responsePacket.readText(start_pos, 4).trim();
				start_pos += 4;
				extendFlags[ii] = responsePacket.readText(start_pos, 1).trim();
				start_pos += 1;
				coupleFlags[ii] = responsePacket.readText(start_pos, 1).trim();
				start_pos += 1;
			}

			lockerAvailable = responsePacket.readText(start_pos, 1).trim();
			start_pos += 1;
			deliveryAvailable = responsePacket.readText(start_pos, 1).trim();
			start_pos += 1;
			nfcAvailable = responsePacket.readText(start_pos, 1).trim();
			start_pos += 1;
			buildLockerList();
		}
	}

	/**
	 * Handles the reply to 19 (box opened). After the 5-character header come an 11-character area
	 * code and a length-prefixed area name, both read and discarded, then a one-character ad flag
	 * and a length-prefixed ad service id.
	 */
	public class AdInfoHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			int start_pos = 5;
			try {
				responsePacket.readText(start_pos, 11).trim();
				start_pos += 11;
				int areaNameLen = Integer.parseInt(responsePacket.readText(start_pos, 2).trim());
				start_pos += 2;
				responsePacket.readText(start_pos, areaNameLen).trim();
				start_pos += areaNameLen;
				String adInfo = responsePacket.readText(start_pos, 1).trim();
				start_pos += 1;

				int adLen = Integer.parseInt(responsePacket.readText(start_pos, 2).trim());
				start_pos += 2;
				adServiceId = responsePacket.readText(start_pos, adLen).trim();
				start_pos += adLen;

				// A flag other than Y or y sets hasAdUrl false, so the OK button of this dialog
				// does nothing further.
				if (!adInfo.equals("Y") && !adInfo.equals("y")) {
					hasAdUrl = false;
					adRequested = true;
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							LockerMyActivity.this);
					alertbox.setMessage("보관함이 열렸습니다.");
					alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if (AppState.isFirstAgreeAd && hasAdUrl) {
								AppState.isFirstAgreeAd = false;
								showAgreeAdDialog();
							} else if (showAdAgree && adRequested && hasAdUrl) {
								adRequested = false;
								requestAdSave();
							}
						}
					});
					alertbox.show();
					return;
				}
				// A parse failure skips this line and reaches the dialog below, with hasAdUrl
				// keeping its earlier value.
				hasAdUrl = true;
			} catch (Exception e) {

			}

			adRequested = true;
			AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerMyActivity.this);
			alertbox.setMessage("보관함이 열렸습니다.");
			alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// The consent dialog appears once, while isFirstAgreeAd is set. Afterwards an
					// ad is requested only with consent and while this opening has not yet
					// requested one.
					if (AppState.isFirstAgreeAd && hasAdUrl) {
						AppState.isFirstAgreeAd = false;
						showAgreeAdDialog();
					} else if (showAdAgree && adRequested && hasAdUrl) {
						adRequested = false;
						requestAdSave();
					}
				}
			});
			alertbox.show();
		}
	}

	/**
	 * Handles the reply to 57, which names the area reported for the current beacon. Both branches
	 * ask for confirmation and then return the locker with 72; the warning differs depending on
	 * whether that area matches the selected locker's.
	 */
	public class AreaCheckHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			int start_pos = 5;
			String areaCode = responsePacket.readText(start_pos, 11).trim();

			start_pos += 11 + 2;

			// The name length sits at absolute offset 16 (5 + 11), and the name starts at 18.
			String areaName = responsePacket.readText(start_pos, Integer
					.parseInt(responsePacket.readText(16, 2).trim())).trim();

			if (areaCode.equals(AppState.areaCode)) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						LockerMyActivity.this);
				alertbox.setMessage("반납 후 다시 열수 없으니 주의하시기 바랍니다. 보관함 문이 열리면 짐을 모두 꺼내시기 바랍니다.\n반납하시겠습니까?");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendCommand((byte) 72);
					}
				});
				alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
				alertbox.show();
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						LockerMyActivity.this);
				alertbox.setMessage("보관함 앞이 아닌 곳에서 반납(열기)할 경우 분실 책임은 개인에게 있습니다.\n그래도 반납하시겠습니까 ?");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendCommand((byte) 72);
					}
				});
				alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
				alertbox.show();
			}
		}
	}

	/**
	 * Handles the reply to 75. It clears isPayOk so a later resume does not treat the payment as
	 * pending, and its OK button reloads the list with 65.
	 */
	public class UserAddedHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (AppState.isPayOk) {
				AppState.isPayOk = false;
			}
			AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerMyActivity.this);
			alertbox.setMessage("추가 사용자 정보가 추가되었습니다.");
			alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					sendCommand((byte) 65);
				}
			});
			alertbox.show();
		}
	}

	/**
	 * Handles the reply to 72 in the same way: it clears isPayOk, confirms, and reloads with 65.
	 */
	public class ReturnDoneHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (AppState.isPayOk) {
				AppState.isPayOk = false;
			}

			AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerMyActivity.this);
			alertbox.setMessage("보관함이 반납되었습니다.");
			alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					sendCommand((byte) 65);
				}
			});
			alertbox.show();
		}
	}

	/**
	 * Handles the reply to 74. A 2-digit plan count is followed by 11 characters per plan: type
	 * (1), period (3), two-person flag (1) and fee (6). calculateFee then uses the table.
	 */
	public class PlanListHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			int start_pos = 5;
			try {
				// If the count does not parse, the previous lockerCount is kept.
				lockerCount = Integer.parseInt(responsePacket.readText(start_pos, 2).trim());
			} catch (Exception e) {
			}
			lockerCount = Math.min(lockerCount, Math.min(periods.length, twoPersonFlags.length));
			start_pos += 2;
			for (int ii = 0; ii < lockerCount; ii++) {
				periodTypes[ii] = responsePacket.readText(start_pos, 1).trim();
				start_pos += 1;
				periods[ii] = responsePacket.readText(start_pos, 3).trim();
				start_pos += 3;
				twoPersonFlags[ii] = responsePacket.readText(start_pos, 1).trim();
				start_pos += 1;
				try {
					// If a fee does not parse, the previous value at that index stays.
					feeAmounts[ii] = Integer.parseInt(responsePacket.readText(start_pos, 6).trim());
				} catch (Exception e) {
				}
				start_pos += 6;
			}

			singleTermItems.clear();
			monthlyLabels.clear(); termTypeList.clear(); monthlyItems.clear(); hourlyItems.clear();
			for (int ii = 0; ii < lockerCount; ii++) {
				// Single-person plans feed the label lists, with "M" giving a months label and "T"
				// an hours label.
				if (twoPersonFlags[ii].equals("N") || twoPersonFlags[ii].equals("n")) {
					if (periodTypes[ii].equals("M"))
						monthlyLabels.add(Integer.parseInt(periods[ii]) + "개월");
					else if (periodTypes[ii].equals("T"))
						monthlyLabels.add(Integer.parseInt(periods[ii]) + "시간");
					singleTermItems.add(periods[ii]);
					termTypeList.add(periodTypes[ii]);
				}
				if (periodTypes[ii].equals("M")) {
					if (twoPersonFlags[ii].equals("N") || twoPersonFlags[ii].equals("n"))
						monthlyItems.add(Integer.parseInt(periods[ii]) + "개월     1인 사용   "
								+ feeAmounts[ii] + "원");
					else
						monthlyItems.add(Integer.parseInt(periods[ii]) + "개월     2인 사용   "
								+ feeAmounts[ii] + "원");
				} else {
					if (twoPersonFlags[ii].equals("N") || twoPersonFlags[ii].equals("n"))
						hourlyItems.add(Integer.parseInt(periods[ii]) + "시간     1인 사용   "
								+ feeAmounts[ii] + "원");
					else
						hourlyItems.add(Integer.parseInt(periods[ii]) + "시간     2인 사용   "
								+ feeAmounts[ii] + "원");
				}
			}

			calculateFee();
		}
	}

	/**
	 * Handles the reply to 66 by showing its text, which RequestThread stored in errorMessage.
	 */
	public class ErrorMessageHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			showAlert(errorMessage);
		}
	}

	/**
	 * Shows errorMessage for connection failures, damaged or empty replies, nonzero command codes,
	 * and replies that no other handler takes.
	 */
	public class NetworkErrorHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			showAlert(errorMessage);
		}
	}

	/**
	 * Handles the reply to 73: overtime fee (6), unit hours (3) and unit amount (6). When parsing
	 * fails, the previous values stay, including any restored from saved state.
	 */
	public class OvertimeHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				int start_pos = 5;
				overtimeFee = Integer.parseInt(responsePacket.readText(start_pos, 6).trim());
				start_pos += 6;
				overtimeUnitHours = Integer.parseInt(responsePacket.readText(start_pos, 3).trim());
				start_pos += 3;
				overtimeUnitAmount = Integer.parseInt(responsePacket.readText(start_pos, 6).trim());
				start_pos += 6;
			} catch (Exception e) {
			}

			// A positive fee becomes the payment amount and goes through the 97 payment-method
			// path. Otherwise the locker is returned with 72 and order id "0".
			if (overtimeFee > 0) {
				payAmount = overtimeFee;
				AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerMyActivity.this);
				alertbox.setMessage("연체료 " + payAmount + "을 결제하시겠습니까? \n(연체료 : "
						+ overtimeUnitAmount + "원 / " + overtimeUnitHours + "시간)");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						AppState.fromAccountSelType = false;
						sendCommand((byte) 97);
					}
				});
				alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertbox.show();
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						LockerMyActivity.this);
				alertbox.setMessage("보관함 앞이 아닌 곳에서 반납(열기)할 경우 분실 책임은 개인에게 있습니다.\n그래도 반납하시겠습니까 ?");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						orderId = "0";
						sendCommand((byte) 72);
					}
				});
				alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
				alertbox.show();
			}
		}
	}

	/**
	 * Handles the reply to 55. Stage 2 is set before leaving for the browser so that onResume
	 * queries the result on return. The URL is built only for account type 1.
	 */
	public class PayUrlHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			payStatus = 2;
			AppState.fromAccountSelType = false;
			String phoneInfo = "";
			String url = "";
			if (AppState.accountSelType == 1) {
				phoneInfo = "android";
				// The return scheme and host in the URL are the ones onCreate and onNewIntent
				// check.
				url = payUrlBase + orderId + "&device=" + phoneInfo
						+ "&scheme=private&host=mlockerpay_my&area=" + AppState.areaCode;
			}
			// Saved so the selected locker is still known if this activity is recreated while the
			// browser is in front.
			saveAreaPrefs();
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
		}
	}

	/**
	 * Handles the reply to 56. "0000" marks the payment as done; the locker then gets its second
	 * user (button 3) or is returned through the beacon area check 57, or the list is refreshed
	 * when no beacon is usable (button 0).
	 */
	public class PayResultHandler extends Handler {
		@Override
		public void handleMessage(Message telegram) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			Log.i("결제결과조회", resultCode);

			// Reloads the stored selection, so the follow-up command uses the locker chosen before
			// the payment.
			loadAreaPrefs();
			if (resultCode.equals("0000")) {
				AppState.isPayOk = true;
				// Only stage 3 continues, since that stage means this result was requested by
				// requestPaymentResult.
				if (payStatus != 3)
					return;

				if (AppState.myLockerButton == 3) {
					sendCommand((byte) 75);
				} else if (AppState.myLockerButton == 0) {
					if (AppState.isBeaconInRange && AppState.isBluetoothOn) {
						
						sendCommand((byte) 57);
					} else {
						sendCommand((byte) 65);
					}
				}
			} else {
				String alertMsg = "결제결과 : " + resultMessage
						+ "\n확인 버튼을 눌러 이전 화면으로 이동하시기 바랍니다.";

				// Resets the stage so the next resume refreshes the list instead of querying
				// again.
				payStatus = 0;

				AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerMyActivity.this);
				alertbox.setMessage("결제가 실패하였습니다.");
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendCommand((byte) 65);
					}
				});
				alertbox.show();
			}
		}
	}

	/**
	 * Sends one packet and reads one framed reply. It then clears requestThread and posts to the
	 * handler matching cmd, or to errorHandler.
	 */
	class RequestThread extends Thread {
		Packet packet;
		byte cmd = 0;

		public RequestThread(Packet packet, byte cmd) {
			super();

			this.packet = packet;
			this.cmd = cmd;
		}

		@Override
		public void run() {
			// Both the connect and each read wait at most 20000 ms.
			Socket sock = new Socket();
			try {
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			} catch (Throwable e) {
				errorCode = 254;
				errorMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());
				// Clearing the field marks the failure, and the check below ends the thread
				// without sending.
				requestThread = null;
			}

			if (requestThread == null)
				return;

			try {
				OutputStream outstream = sock.getOutputStream();
				outstream.flush();
				outstream.write(packet.getBuffer());

				InputStream instream = sock.getInputStream();
				byte[] buffer = new byte[5000];
				int len = 0;
				int retlen = 0;
				int rcvlen;
				// A fresh Packet per request means the handlers never see data from an earlier
				// reply.
				responsePacket = new Packet();

				// Reading stops at a full frame, at end of stream (read returns -1, acted on in
				// the next pass), or once the buffer is full.
				while (responsePacket.hasFrame() == false) {
					if (retlen < 0)
						break;

					// The 5000-byte buffer always has room, since reading stops once it is full
					// and one read adds at most 5000 - len.
					rcvlen = instream.read(buffer, len, buffer.length - len);
					if (rcvlen > 0) {
						len += rcvlen;
						responsePacket.receive(buffer, len);

						if (len >= buffer.length)
							retlen = -1;
						else
							retlen = rcvlen;
					} else {
						retlen = rcvlen;
					}

					// Waits 10 ms between reads while the frame is incomplete.
					Thread.sleep(10);
				}

				sock.close();
				// Cleared before posting, so a handler's follow-up command can start its own
				// thread.
				requestThread = null;

				if (len > 0) {
					byte[] temp = new byte[len];
					System.arraycopy(buffer, 0, temp, 0, len);

					if (responsePacket.hasFrame()) {
						// A nonzero command code in the reply is reported with the reply's text
						// instead of being routed.
						errorCode = responsePacket.getCommandCode();
						errorMessage = responsePacket.getText();
						if (errorCode != 0) {
							errorHandler.sendMessage(errorHandler.obtainMessage());
						} else {
							if (cmd == 65) {
								areaInfoHandler.sendMessage(areaInfoHandler.obtainMessage());
							} else if (cmd == 19) {
								adInfoHandler.sendMessage(adInfoHandler.obtainMessage());
							} else if (cmd == 57) {
								areaCheckHandler.sendMessage(areaCheckHandler.obtainMessage());
							} else if (cmd == 66) {
								errorMsgHandler.sendMessage(errorMsgHandler.obtainMessage());
							} else if (cmd == 74) {
								planListHandler.sendMessage(planListHandler.obtainMessage());
							} else if (cmd == 72) {
								returnDoneHandler.sendMessage(returnDoneHandler.obtainMessage());
							} else if (cmd == 75) {
								userAddedHandler.sendMessage(userAddedHandler.obtainMessage());
							} else if (cmd == 97) {
								accountListHandler.sendMessage(accountListHandler.obtainMessage());
							} else if (payStatus == 1
									&& cmd == 55) {
								orderId = responsePacket.getIdField('7');
								payUrlBase = responsePacket.getDataField('7');
								payUrlHandler.sendMessage(payUrlHandler.obtainMessage());
							} else if (payStatus == 3
									&& cmd == 56) {
								resultCode = responsePacket.getHeaderField('8');
								resultMessage = responsePacket.getLengthPrefixedField('8');
								payResultHandler.sendMessage(payResultHandler.obtainMessage());
							} else if (cmd == 73) {
								overtimeHandler.sendMessage(overtimeHandler.obtainMessage());
							} else {
								errorHandler.sendMessage(errorHandler.obtainMessage());
							}
						}
					} else {
						errorCode = 253;
						errorMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
						errorHandler.sendMessage(errorHandler.obtainMessage());
					}
				} else {
					errorCode = 252;
					errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}
			} catch (Throwable e) {
				requestThread = null;
				try { sock.close(); } catch (Throwable closeError) { }
				errorCode = 252;
				errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
				errorHandler.sendMessage(errorHandler.obtainMessage());
			}
		}
	}

}
