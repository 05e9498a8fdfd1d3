/*
 * Runs the screen for applying for a new locker box: it loads the box's product rows from the
 * server and lets the user pick a term and an optional second user. It shows the start, end and
 * price, then drives registration and payment. Each server exchange builds a Packet and starts one
 * NetworkThread. That thread writes shared fields and posts to one Handler per result kind; the
 * handler runs on the UI thread and often starts the next request. payStatus, orderId and
 * fromPayWeb carry the paid flow across the trip to the payment web page and back through
 * onNewIntent and onResume.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LockerNewRegistrationActivity extends Activity implements View.OnClickListener {
	public ListView monthFeeList;
	public ListView timeFeeList;
	ArrayAdapter<String> monthFeeAdapter;
	ArrayAdapter<String> timeFeeAdapter;
	public ArrayList<String> monthOptions = new ArrayList<String>();
	public ArrayList<String> orderOptions = new ArrayList<String>();
	public ArrayList<String> timeOptions = new ArrayList<String>();
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	LinearLayout mainLayout;
	Spinner termSpinner;
	String startDateText;
	String endDateText;
	long nowMillis;
	long selectedTimeMillis;
	/**
	 * Parallel lists behind the term spinner: index i of termValues, termLabels and termTypes
	 * describes the same one-person product, and selectedTermIndex indexes all three.
	 */
	public ArrayList<String> termValues = new ArrayList<String>();
	public ArrayList<String> termLabels = new ArrayList<String>();
	public ArrayList<String> termTypes = new ArrayList<String>();
	ArrayAdapter<String> termAdapter;
	Button previousButton;
	Button homeButton;
	Button registrationButton;
	Button coupleButton;
	Button paymentQuestionButton;
	EditText passwordInput;
	EditText passwordConfirmInput;
	EditText couplePhoneField;
	EditText couplePhoneInput;
	EditText recommendInput;
	SimpleDateFormat dateFormat;
	Date startDate;
	Date endDate;
	TextView startDateView;
	TextView endDateView;
	TextView paymentInfoView;
	TextView groupNameView;
	TextView coupleLabel;
	/**
	 * True only when the selected term has a two-person "Y" product; onItemSelected clears it and
	 * refreshPaymentView sets it again, and it gates both the second-user controls and the
	 * two-person price.
	 */
	Boolean coupleAllowed = true;
	Dialog coupleDialog = null;
	Button couplePopupConfirmButton;
	Button couplePopupCancelButton;
	Dialog feeDialog = null;
	Button feeConfirmButton;
	/**
	 * Two-person price of the selected term; noCoupleAmount holds the one-person price, and
	 * refreshPaymentView copies one of them into payAmount.
	 */
	int pendingPayAmount = 0;
	int selectedTermIndex = 0;
	public int latestTermIndex = 0;
	public boolean coupleAdded = false;  
	RetryHandler  retryHandler = null;
	/**
	 * twoPersonFlags, amounts, durations and unitTypes are parallel arrays filled by
	 * ProductListHandler; only the first productCount entries are valid, and productCount is
	 * clamped to their length of 50.
	 */
	public String twoPersonFlags[] = new String[50];
	MessageHandler messageHandler = null;
	public int amounts[] = new int[50];
	public int productCount = 0;
	ProductListHandler productListHandler = null;
	AccountListHandler accountListHandler = null;
	public int payAmount = 0;
	PaymentResultHandler paymentHandler = null;
	LockerInfoHandler lockerInfoHandler = null;
	PaymentPageHandler payPageHandler = null;
	ApplyDoneHandler applyDoneHandler = null;
	public String durations[] = new String[50];
	public String unitTypes[] = new String[50];
	int errorCode;
	/**
	 * Non-null while a request is in flight: every sender returns early when it is set, and the
	 * thread clears it once the socket is done, so at most one exchange runs at a time. volatile
	 * because the worker thread writes it.
	 */
	volatile NetworkThread networkThread = null;
	String errorMessage;
	boolean fromPayWeb = false;
	/**
	 * Paid-flow stage as this class sets it: 1 after the order request is sent, 2 once the payment
	 * page is opened, 3 while and after the result is checked, 0 after a failed result.
	 */
	int payStatus = 0;
	/**
	 * Set by the command 98 request; while true, MessageHandler's error alert sends the user back
	 * to box selection, and only that alert's OK clears it.
	 */
	boolean showMessageThenLeave = false;
	String orderId = "";
	String resultCode = "0000";
	String resultMessage = "";
	String payUrlPrefix = "";
	public String password = "";
	public String termValue = "1";
	public char termType = 'M';
	int noCoupleAmount = 0;
	String savedCouplePhone = "";
	ProgressDialog progressDialog = null;
	/**
	 * Last parsed server reply, written by NetworkThread and read by the handlers after it posts;
	 * every request replaces it.
	 */
	Packet responsePacket = null;
	int dayValue = 0;
	int hourValue = 0;
	int monthValue = 0;
	int termAmount = 0;
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_registration);

		// Restores the payment-flow values saved by onSaveInstanceState, so a return from the
		// payment page can continue after the activity was recreated.
		if(savedInstanceState != null) {

			payStatus = savedInstanceState.getInt("m_nPayStatus");
			fromPayWeb = savedInstanceState.getBoolean("m_bFromPayWeb");
			orderId = savedInstanceState.getString("m_strOrderId");
			termValue = savedInstanceState.getString("my_term");
			termType = savedInstanceState.getChar("my_termtype");
			selectedTermIndex = savedInstanceState.getInt("cur_useterm_sel");
			password = savedInstanceState.getString("my_password");
			payAmount = savedInstanceState.getInt("mPayAmount");

		}

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		// Tapping the background closes the soft keyboard.
		mainLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);

			}
		});
		// All state written by savePreferences lives in this private file, and loadPreferences
		// reads it back on every resume.
		prefs = getSharedPreferences("area_registration", MODE_PRIVATE);

		prefsEditor = prefs.edit();
		TextView menuNameView = (TextView) findViewById(R.id.menu_name);

		TextView infoMsgView = (TextView) findViewById(R.id.info_msg);

		groupNameView = (TextView) findViewById(R.id.tv_groupname);

		TextView paymentView = (TextView) findViewById(R.id.txt_payment);

		paymentInfoView = (TextView) findViewById(R.id.txt_payment_info);

		startDateView = (TextView) findViewById(R.id.start_date_time);

		endDateView = (TextView) findViewById(R.id.end_date_time);

		coupleLabel = (TextView) findViewById(R.id.tv_use_couple);
		homeButton = (Button) findViewById(R.id.home_private);

		registrationButton = (Button) findViewById(R.id.btn_registration);

		coupleButton = (Button) findViewById(R.id.btn_couple_registration);

		paymentQuestionButton = (Button) findViewById(R.id.btn_payment_question);

		homeButton.setBackgroundResource(AppState.siteIconId);
		
		TextView recommendLabel = (TextView) findViewById(R.id.txt_recommend);
		recommendInput = (EditText) findViewById(R.id.edittext_recommend_confirm);
		previousButton = (Button) findViewById(R.id.btn_previous);
		previousButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						getApplicationContext(),
						LockerBoxSelectActivity.class));
				finish();
				
			}
		});
		passwordInput = (EditText) findViewById(R.id.edittext_password);
		passwordConfirmInput = (EditText) findViewById(R.id.edittext_password_confirm);

		couplePhoneField = (EditText) findViewById(R.id.couple_phone_num);

		Spinner groupSpinner = (Spinner) findViewById(R.id.spiner_groupname);
		termSpinner = (Spinner) findViewById(R.id.spiner_useterm);
		// 어댑터 생성
		termAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, termLabels);
        // 스피너에 어댑터 설정
        termSpinner.setAdapter(termAdapter);
        termAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);

		// Fee lists for the help dialog; ProductListHandler refills their backing lists, and they
		// are bound to ListViews only when the dialog opens.
		monthFeeAdapter = new ArrayAdapter<String>(this, R.layout.listview_layout, monthOptions);

		timeFeeAdapter = new ArrayAdapter<String>(this, R.layout.listview_layout, timeOptions);

		// 이용시작 시간 입력창 설정
		startDate = new Date();
		endDate = new Date();

		// Runs on every term choice, including the one ProductListHandler makes after loading, and
		// recomputes start, end and price from the current time.
		termSpinner
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
											   View arg1, int arg2, long arg3) {
						selectedTermIndex = termSpinner.getSelectedItemPosition();
						termAmount = Integer.parseInt(termValues.get(selectedTermIndex));
						termValue = termValues.get(selectedTermIndex);
						// Cleared here so that refreshPaymentView sets it again only if the new
						// term has a two-person product.
						coupleAllowed = false;
						nowMillis = System.currentTimeMillis();
						selectedTimeMillis = nowMillis;

						startDate.setTime(nowMillis);

						endDate.setTime(selectedTimeMillis);

						if (termTypes.get(selectedTermIndex).toString().equals("M")) {
							// 개월제: 종료일은 기간 후 전날 23:59:59
							monthValue = endDate.getMonth() + termAmount;
							dayValue = endDate.getDate();
							dayValue = dayValue - 1;
							// From the 1st, the month cannot roll over; a day past its end stops at its last day.
							endDate.setDate(1);
							endDate.setMonth(monthValue);
							// new Date(year, month + 1, 0) is the last day of the target month.
							// Example: chosen on 31 January for 1 month gives monthValue 1 and
							// dayValue 30; the date moves to 1 February, then to min(30, 28), so
							// 28 February 23:59:59. Chosen on 1 April for 1 month, dayValue is 0,
							// and setDate(0) steps back from 1 May to 30 April.
							endDate.setDate(Math.min(dayValue, new Date(endDate.getYear(), endDate.getMonth() + 1, 0).getDate()));
							endDate.setHours(23);
							endDate.setMinutes(59);
							endDate.setSeconds(59);
							termType = 'M';
							
						} else if (termTypes.get(selectedTermIndex).toString().equals("T")) {
							// Hour terms just add hours; setHours rolls past midnight, so 22:00
							// plus 3 gives 01:00 the next day.
							hourValue = endDate.getHours();
							hourValue = hourValue + termAmount;
							endDate.setHours(hourValue);
							termType = 'T';
							Log.i("mprivate", "시간제");
						}

						dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

						startDateText = dateFormat.format(startDate);
						endDateText = dateFormat.format(endDate);
						startDateView.setText(startDateText);
						endDateView.setText(endDateText);
						// Recomputes the price now that the index and termValue changed.
						refreshPaymentView();

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		homeButton.setOnClickListener(this);
		coupleButton.setOnClickListener(this);
		registrationButton.setOnClickListener(this);
		paymentQuestionButton.setOnClickListener(this);

		// 서버 통신을 위한 핸들러 초기화
		messageHandler = new MessageHandler();

		// Every handler is constructed here on the UI thread, so its handleMessage runs there even
		// though NetworkThread posts to it from a worker.
		applyDoneHandler = new ApplyDoneHandler();

		productListHandler = new ProductListHandler();

		payPageHandler = new PaymentPageHandler();

		paymentHandler = new PaymentResultHandler();

		accountListHandler = new AccountListHandler();

		lockerInfoHandler = new LockerInfoHandler();

		retryHandler = new RetryHandler();

		// 핸드폰 번호를 입력받기 위한 초기화
		// 키보드에서 핸드폰 전용 키패드로 설정
		couplePhoneField.setInputType(InputType.TYPE_CLASS_PHONE);
		// The formatter inserts dashes while typing, which is why every reader of a phone field
		// strips "-" before storing the number.
		couplePhoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// 추가 사용자 미등록으로 에딧텍스트 비활성화
		couplePhoneField.setEnabled(false);

		// Starts with no second user; the couple dialog or submitRegistration fills it later.
		AppState.couplePhone = "";

		// Reset before the intent check, so only a return link sets it.
		fromPayWeb = false;
		Intent receivedIntent = getIntent();

		if (receivedIntent != null) {

			Uri uri = receivedIntent.getData();

			if (uri != null) {

				String scheme = uri.getScheme();
				String host = uri.getHost();

				// The payment page's return link has scheme private and host mlockerpay_new, the
				// same values PaymentPageHandler puts into the payment URL. Its oid parameter
				// becomes the order to check, and onResume sees fromPayWeb and queries the result.
				if (scheme.equals("private")
						&& host.equals("mlockerpay_new")) {
					Log.i("log_store", "m_bFromPayWeb");
					orderId = uri.getQueryParameter("oid");
					fromPayWeb = true;
				}
			}
		}
	}
	
	/**
	 * Reached from RetryHandler after the recommend request -82 succeeds. It copies the second
	 * user's number without dashes and the password into shared state. A zero price takes the free
	 * path: command 70 with order id "0", which ApplyDoneHandler completes. Any other price takes
	 * command 98, which continues through LockerInfoHandler and AccountListHandler to account
	 * selection.
	 */
	public void submitRegistration() {
		AppState.couplePhone = couplePhoneField.getText().toString();
		AppState.couplePhone = AppState.couplePhone.replace("-","");

		AppState.password = passwordInput.getText().toString();

		password = passwordInput.getText().toString();

		if (payAmount == 0) {

			orderId = "0";
			sendRequest((byte) 70);

		} else {
			sendRequest((byte) 98);
		}
	}
	/**
	 * Dispatches the home, register, second-user and fee-help buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.home_private) {

			startActivity(new Intent(getApplicationContext(),
					mLockerPrivateActivity.class));
			finish();

		} else if (v.getId() == R.id.btn_registration) {
            
			// Checks run in order and stop at the first failure: empty password, then empty or
			// mismatched confirmation (the final else), then a missing second-user number when one
			// was added, then a recommend number equal to the user's own.
			if(passwordInput.getText().toString().equals("")){
				
				 showAlert("비밀번호를 입력해주세요");
				
			}
			else if(!passwordConfirmInput.getText().toString().equals("")
					&& passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())){
					
					if((true == coupleAdded) && (couplePhoneField.getText().toString().equals(""))){
						
						 showAlert("추가 사용자 번호를 입력해주세요");
					}
					else if(AppState.phoneNumber.equals(recommendInput.getText().toString())){
						
						showAlert("본인 전화번호는 입력할 수 없습니다.");
						
					}
						else{
					// When AppState.isPayOk is already set, a valid form does nothing here.
					// Otherwise the user must accept the return and late-fee notice before request
					// -82 starts the chain that ends in submitRegistration.
					if (!AppState.isPayOk) {
						
						AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
						alertbox.setMessage("사용 완료후\n반드시 반납 버튼을 클릭 해주세요.\n미 반납시 연체료가 부과 됩니다."
								+"\n동의 하시면 [동의]버튼을 눌러주세요.");
						alertbox.setPositiveButton("동의",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0, int arg1) {

										sendRequest((byte) -82);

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
				
			}else {	

				 showAlert("비밀번호를 확인해주세요");
			}

			Time currentTime = new Time();
			currentTime.set(System.currentTimeMillis());

		} else if (v.getId() == R.id.btn_couple_registration && !termTypes.isEmpty()) {
			// termTypes is empty until products load, so the button is ignored before then, which
			// keeps this get in range. Hour terms refuse a second user. Otherwise the tap toggles:
			// with a second user present on a term that allows one, it removes the user and
			// restores the plus icon; in every other case it opens the number dialog.
			if (termTypes.get(selectedTermIndex).toString().equals("T")) {
				showAlert("시간제 보관함은 2인이 사용할 수 없습니다");
			}else{
			
			// 추가사용자 사용하고 있는 경우
			if (coupleAdded == true && coupleAllowed == true) {

				// 에딧텍스트 비활성화
				couplePhoneField.setEnabled(false);

				couplePhoneField.setText("");
				// 추가사용자 미등록으로 플러스 버튼으로 설정
				coupleButton
						.setBackgroundResource(R.drawable.plus);

				coupleAdded = false;
				refreshPaymentView();
				

			}
			// 추가사용자 사용하고 있지 않은 경우
			else {

				// 에디텍스트 활성화
				couplePhoneField.setEnabled(true);

				coupleDialog = new Dialog(this);
				coupleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				coupleDialog.setContentView(R.layout.couple_dlg);

				couplePopupConfirmButton = (Button) coupleDialog
						.findViewById(R.id.btn_confirm);
				couplePopupCancelButton = (Button) coupleDialog
						.findViewById(R.id.btn_cancel);
				couplePhoneInput = (EditText) coupleDialog
						.findViewById(R.id.et_couple_phone);

				couplePopupConfirmButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								AppState.couplePhone = couplePhoneInput.getText().toString();
								AppState.couplePhone = AppState.couplePhone.replace("-","");

								coupleDialog.dismiss();

								// Dashes are stripped first, so 11 is a digit count:
								// "010-1234-5678" becomes 11 digits and passes, while a 10-digit
								// number is refused.
								if (AppState.couplePhone.length() == 0) {

									showAlert("추가 사용자 휴대폰 번호를 입력하세요.");
								} else if (AppState.couplePhone.length() < 11) {
									showAlert("추가 사용자 휴대폰 번호를 확인하세요.");
								} else {

									couplePhoneField.setText(AppState.couplePhone);

									// 추가사용자 등록으로 마이너스 버튼으로 설정
									coupleButton.setBackgroundResource(R.drawable.minus);

									coupleAdded = true;
									refreshPaymentView();

								}

							}

						});
				couplePopupCancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						coupleDialog.dismiss();
						
						// 추가사용자 미등록으로 플러스 버튼으로 설정
						coupleButton.setBackgroundResource(R.drawable.plus);

						coupleAdded = false;
						refreshPaymentView();
						
					}

				});

				couplePhoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
				couplePhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				couplePhoneInput.addTextChangedListener(new TextWatcher() {
					String previousText = "";

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {

						// A keystroke is rejected by restoring previousText, captured in
						// beforeTextChanged. The number must start with 0, then 01, then one of
						// 010, 016, 017, 018 or 019, and it may not exceed 13 characters, the
						// length of a dashed 11-digit number.
						if (s.toString().equals("")) {
							return;
						} else if (s.length() > 13) {
							couplePhoneInput.setText(previousText);
							couplePhoneInput.setSelection(previousText.length() - 1);
						} else if (s.length() == 1) {
							if (!s.toString().equals("0")) {
								couplePhoneInput.setText(previousText);
								couplePhoneInput.setSelection(0);
							}
						} else if (s.length() == 2) {
							if (!s.toString().equals("01")) {
								couplePhoneInput.setText(previousText);
								couplePhoneInput.setSelection(1);
							}
						} else if (s.length() == 3) {
							if (!s.toString().equals("010")
									&& !s.toString().equals("016")
									&& !s.toString().equals("017")
									&& !s.toString().equals("018")
									&& !s.toString().equals("019")) {
								couplePhoneInput.setText(previousText);
								couplePhoneInput.setSelection(2);
							}
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
						previousText = s.toString();
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				// Returning false leaves the keyboard's action key to its default handling.
				couplePhoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						return false;
					}
				});
				coupleDialog.show();}
		}
		} else if (v.getId() == R.id.btn_payment_question) {
			// A new dialog is built on each tap and bound to the shared fee adapters that
			// ProductListHandler fills.
			feeDialog = new Dialog(this);
			feeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			feeDialog.setContentView(R.layout.fee_dlg);

			monthFeeList = (ListView) feeDialog
					.findViewById(R.id.list_view_month_fee);
			timeFeeList = (ListView) feeDialog
					.findViewById(R.id.list_view_time_fee);
			monthFeeList.setAdapter(monthFeeAdapter);
			timeFeeList.setAdapter(timeFeeAdapter);
			monthFeeAdapter.notifyDataSetChanged();
			timeFeeAdapter.notifyDataSetChanged();
			feeConfirmButton = (Button) feeDialog.findViewById(R.id.btn_confirm);
			feeConfirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					feeDialog.dismiss();

				}

			});
			feeDialog.show();

		}
	}


	/**
	 * Finds the product rows whose duration and unit match the selected term: a "Y" row gives the
	 * two-person price and sets coupleAllowed, and an "N" row gives the one-person price.
	 * payAmount takes the two-person price only when a second user is both allowed and added.
	 * Example: rows M/001/N/10000 and M/001/Y/15000 give 15000 with a second user and 10000
	 * without one.
	 */
	public void refreshPaymentView() {

		for (int paycounter = 0; paycounter < productCount; paycounter++) {

			// Durations are compared as the trimmed three-character strings from the reply, the
			// same strings termValues was filled from.
			if (durations[paycounter].equals(termValues.get(selectedTermIndex).toString())
					&& unitTypes[paycounter].equals(termTypes.get(selectedTermIndex).toString())) {

				if (twoPersonFlags[paycounter].equals("Y")) {
					pendingPayAmount = amounts[paycounter];
					coupleAllowed = true;
				} else if (twoPersonFlags[paycounter].equals("N")) {
					noCoupleAmount = amounts[paycounter];
				}

			}

		}
		if (coupleAllowed && coupleAdded) {
			payAmount = pendingPayAmount;
		} else {
			payAmount = noCoupleAmount;
		}

		// 결제금액 표시
		paymentInfoView.setText(payAmount + "원");

		// A zero price shows the no-payment button image, matching submitRegistration's free path.
		if (payAmount == 0) {

			registrationButton.setBackgroundResource(R.drawable.btn_payment_no);

		} else {

			registrationButton.setBackgroundResource(R.drawable.btn_payment);

		}

		// When the term allows a second user, a number hidden earlier comes back from
		// savedCouplePhone. When it does not, the typed number is kept there, and the field is
		// hidden and emptied.
		if (coupleAllowed) {

			coupleButton.setVisibility(View.VISIBLE);
			coupleLabel.setVisibility(View.VISIBLE);
			couplePhoneField.setVisibility(View.VISIBLE);
			couplePhoneField.setHint("미등록");

			if (savedCouplePhone.equals("") == false) {

				couplePhoneField.setText(savedCouplePhone);
			}
		} else {

			coupleAllowed = false;

			coupleButton.setVisibility(View.INVISIBLE);
			coupleLabel.setVisibility(View.INVISIBLE);
			couplePhoneField.setVisibility(View.INVISIBLE);

			if (couplePhoneField.getText().toString().equals("") == false) {

				savedCouplePhone = couplePhoneField.getText().toString();
			}

			couplePhoneField.setHint("추가 등록불가");
			couplePhoneField.setText("");
		}

	}

	/**
	 * Saves the values that onCreate reads back under the same keys.
	 */
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt("m_nPayStatus", payStatus);
		outState.putBoolean("m_bFromPayWeb", fromPayWeb);
		outState.putString("m_strOrderId", orderId);
		outState.putInt("cur_useterm_sel", selectedTermIndex);
		outState.putString("my_password", password);
		outState.putInt("mPayAmount", payAmount);

	}

	/**
	 * Restores the shared AppState site, area, box and phone data, plus this screen's term, from
	 * the preference file. This lets them survive the app being stopped while another screen or
	 * the browser is in front. It runs on every resume and before a payment result is handled.
	 */
	public void loadPreferences() {

		// 서버에서 받은 지역, 그룹, 박스 정보를 불러옴
		AppState.siteName = prefs.getString("sitename", "");
		AppState.siteCode = prefs.getString("sitecode", "");
		AppState.groupName = prefs.getString("groupname", "");
		AppState.groupCode = prefs.getString("groupcode", "");
		AppState.phoneNumber = prefs.getString("myphonenum", AppState.phoneNumber);

		termValue = prefs.getString("my_term", "");
		termType = prefs.getString("my_termtype", "M").charAt(0);

		AppState.areaCode = prefs.getString("areacode", "");
		AppState.areaName = prefs.getString("areaname", "");
		AppState.boxNo = prefs.getString("boxno", "");
		AppState.couplePhone = prefs.getString("couplephone", "");

		// The site icon is the drawable named by the lower-cased site code; getIdentifier returns
		// 0 when no such drawable exists.
		AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(), "drawable", getPackageName());

		// 어플 버전
		AppState.appVersion = AppState.getVersionCode(LockerNewRegistrationActivity.this) + "";

	}

	/**
	 * Writes the same keys that loadPreferences reads; it runs before leaving for account
	 * selection or the payment page. commit writes synchronously, so the file is updated before
	 * the next screen starts.
	 */
	public void savePreferences() {

		// 서버에서 받은 지역, 그룹, 박스 정보를 저장
		prefsEditor.putString("sitename", AppState.siteName);
		prefsEditor.putString("sitecode", AppState.siteCode);
		prefsEditor.putString("groupname", AppState.groupName);
		prefsEditor.putString("groupcode", AppState.groupCode);
		prefsEditor.putString("myphonenum", AppState.phoneNumber);

		prefsEditor.putString("my_term", termValue);
		prefsEditor.putString("my_termtype", termType + "");

		prefsEditor.putString("areacode", AppState.areaCode);
		prefsEditor.putString("areaname", AppState.areaName);
		prefsEditor.putString("boxno", AppState.boxNo);
		prefsEditor.putString("couplephone", AppState.couplePhone);

		prefsEditor.commit();

	}

	public void onResume() {

		super.onResume();

		// 복귀시 선택된 불러옴
		loadPreferences();
		groupNameView.setText(AppState.areaName + " - " + AppState.boxNo);


		// The first branch covers a normal entry or a return from payment. A finished account
		// payment (isPaid with type 2) shows its result; a return from the web page (payStatus 2
		// or fromPayWeb) checks the order; anything else loads products with command 74. The
		// second branch runs only with isPayOk false and fromAccountSelType true: type 1 starts
		// the web order, and type 2 hands term and amount to mAccountByPcActivity.
		if (AppState.isPayOk || !AppState.fromAccountSelType) {

			if (AppState.isPaid && AppState.accountSelType == 2) {
				AppState.isPaid = false;
				handlePaymentResult();
			} else if (payStatus == 2 || fromPayWeb) {
				Log.i("log", "OnResume m_bFromPayWeb");
				fromPayWeb = false;
				// Stage 3 must be set before the check, because NetworkThread passes a command 56
				// reply to PaymentResultHandler only in that stage.
				payStatus = 3;
				startPaymentCheck();
			} else {
				sendRequest((byte) 74);
			}

		} else {
			int loginstatus = AppState.accountSelType;

			if (loginstatus == 1) {
				startRegistrationRequest();

			} else if (loginstatus == 2) {
				AppState.payAmount = payAmount;
				AppState.authProtocol = 1;


					Intent pointIntent = new Intent(LockerNewRegistrationActivity.this,mAccountByPcActivity.class);
					pointIntent.putExtra("ReqType", "N");
					pointIntent.putExtra("TermType", termType+"");
					pointIntent.putExtra("Term", termValue);

					Log.i("mprivate","TermType " + termType);

					startActivity(pointIntent);

			}

		}

	}

	/**
	 * Asks the server for the result of orderId as command 56; the progress dialog stays up until
	 * a handler dismisses it. If a request is still in flight, it shows the dialog and sends
	 * nothing.
	 */
	private boolean startPaymentCheck() {
		Log.i("log_결제", "결제결과 조회");
		if (progressDialog != null)
			progressDialog.dismiss();
		try {
			errorCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("결제 결과를 확인하는 중입니다.");
			progressDialog.show();

			if (networkThread != null)
				return true;

			Packet packet = new Packet();
			packet.buildOrderPhoneMessage(orderId, AppState.phoneNumber, AppState.areaCode);
			networkThread = new NetworkThread(packet, (byte) 56);
			networkThread.start();

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return true;
	}

	/**
	 * Handles the payment page's return link when the activity already exists; it only records oid
	 * and fromPayWeb, and the onResume that follows does the check.
	 */
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		if (intent != null) {

			Uri uri = intent.getData();

			if (uri != null) {

				Log.i("log_store", "onNewIntent");
				String scheme = uri.getScheme();
				String host = uri.getHost();

				if (scheme.equals("private")
						&& host.equals("mlockerpay_new")) {

					orderId = uri.getQueryParameter("oid");
					fromPayWeb = true;
				}
			}
		}
	}

	/**
	 * Used after an account payment. It reports success or failure from AppState.isPayOk, and on
	 * success (payStatus 3) clears the flag and shows the completion dialog, whose OK opens
	 * LockerMyActivity. On success both alerts are shown; on failure only the failure alert
	 * appears.
	 */
	public void handlePaymentResult() {

		if (AppState.isPayOk) {
			payStatus = 3;
			showAlert("결제 완료하였습니다.");
		} else {
			showAlert("결제 실패하였습니다.");
		}

		if (payStatus == 3) {
			if (AppState.isPayOk)
				AppState.isPayOk = false;

			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("보관함 신규신청이 완료되었습니다.");
			alertbox.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							startActivity(new Intent(
									getApplicationContext(),
									LockerMyActivity.class));
							finish();
						}
					});
			alertbox.show();
		}

	}

	/**
	 * Starts the web-paid order as command 55 with the price, term, password, second user and
	 * recommend number. payStatus 1 is set before sending because NetworkThread passes the reply
	 * to PaymentPageHandler only in that stage.
	 */
	private boolean startRegistrationRequest() {

		if (progressDialog != null)
			progressDialog.dismiss();
		try {
			errorCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("결제 정보를 생성하는 중입니다.");
			progressDialog.show();

			AppState.isPayOk = false;
			payStatus = 1;

			if (networkThread != null)
				return true;

			Packet packet = new Packet();

			packet.buildOpenRequestRecommendMessage(AppState.areaCode, AppState.boxNo, payAmount,
					AppState.phoneNumber, true, 'N', 'Y', "N",
					AppState.couplePhone, termType, termValue, password, recommendInput.getText().toString());
			
			networkThread = new NetworkThread(packet,
					(byte) 55);
			networkThread.start();

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return true;
	}

	/**
	 * Shows a message with an OK button that only closes it.
	 */
	public void showAlert(String message) {
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(message);
		alertbox.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		alertbox.show();

	}

	/**
	 * Builds the packet for one command byte and starts NetworkThread. Codes used: 70
	 * buildCoupleAuthMessage with orderId, 74 buildBoxUserMessage, 97 buildAreaCodeMessage, 98
	 * buildBoxPhoneMessage and -82 buildRecommendMessage. Code 0 returns false after showing the
	 * dialog. Any other code starts the thread with a Packet on which no build method was called.
	 */
	public boolean sendRequest(final byte commandType) {
		if (progressDialog != null)
			progressDialog.dismiss();
		try {
			errorCode = 0;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();

			if (networkThread != null)
				return true;

			Packet packet = new Packet();

			if (commandType == 0) {

				return false;

			} else if (commandType == 70) {

				packet.buildCoupleAuthMessage(AppState.areaCode, AppState.boxNo, AppState.phoneNumber, 
						AppState.couplePhone, termType, termValue, password, orderId);

			} else if (commandType == 74) {

				packet.buildBoxUserMessage(AppState.areaCode, AppState.boxNo, AppState.phoneNumber);

			} else if(commandType == 97){
				packet.buildAreaCodeMessage(AppState.areaCode);
			} else if (commandType == 98) {
				packet.buildBoxPhoneMessage(
						AppState.areaCode, AppState.boxNo,
						AppState.phoneNumber);
				// Only this command arms showMessageThenLeave, so a failure reported after it
				// returns to box selection.
				showMessageThenLeave = true;

			} else if (commandType == -82) {
				packet.buildRecommendMessage(AppState.phoneNumber,recommendInput.getText().toString());
			}

			networkThread = new NetworkThread(packet, commandType);
			networkThread.start();

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	/**
	 * Performs one request and response on a fresh socket and reports only through the handlers,
	 * never touching views. cmdCode selects the success handler.
	 */
	class NetworkThread extends Thread {
		Packet packet = null;
		byte cmdCode = 0;

		public NetworkThread(Packet packet, byte cmdCode) {
			this.packet = packet;
			this.cmdCode = cmdCode;
		}

		public void run() {
			Socket sock = new Socket();
			try {
				// 20 seconds bounds both the connect and each blocking read; a read timeout throws
				// into the outer catch and is reported as code 252.
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			} catch (Throwable t) {

				errorCode = 254;
				errorMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				messageHandler.sendMessage(messageHandler.obtainMessage());
				// Clearing the field here makes the check below skip the send, so a failed connect
				// reports only 254.
				networkThread = null;
			}

			if (networkThread != null) {
				try {
					OutputStream outstream = sock.getOutputStream();
					outstream.flush();
					outstream.write(packet.getBuffer());
					InputStream instream = sock.getInputStream();
					int len = 0;
					byte buf[] = new byte[5000];
					int retlen = 0;

					responsePacket = new Packet();

					// Reads until the Packet reports a whole frame, until the stream ends (read
					// returns -1), or until the 5000-byte buffer is full, which forces retlen to
					// -1. Each chunk is appended at len, and the whole prefix is handed to receive
					// again.
					while (true) {
						if (responsePacket.hasFrame())
							break;
						if (retlen < 0)
							break;
						retlen = instream.read(buf, len, buf.length - len);
						if (retlen > 0) {
							len += retlen;
							responsePacket.receive(buf, len);

						if (len >= buf.length)
								retlen = -1;
						}

						sleep(10);
					}
					sock.close();
					networkThread = null;

					// Outcome codes: 254 when the connect failed, 253 when bytes came but no
					// frame, 252 when nothing came or I/O failed. Otherwise the reply's own
					// command code is used, where nonzero means the server refused and its text is
					// shown.
					if (len > 0) {
						byte[] buf2 = new byte[len];
						System.arraycopy(buf, 0, buf2, 0, len);

						if (responsePacket.hasFrame()) {
							
							errorCode = responsePacket.getCommandCode();

							errorMessage = responsePacket.getText();
										
							if (errorCode != 0) {
								
								messageHandler.sendMessage(messageHandler.obtainMessage());
								
							}else {
							
								// Replies to 55 and 56 reach their handlers only in payStatus 1
								// and 3. A zero-code reply matching no case here reaches
								// MessageHandler with the reply text.
								if (cmdCode == 70) {

									applyDoneHandler.sendMessage(applyDoneHandler.obtainMessage());

								} else if (cmdCode == 74) {

									productListHandler.sendMessage(productListHandler.obtainMessage());
									
                                 
								} else if (cmdCode == 97) {

									accountListHandler.sendMessage(accountListHandler.obtainMessage());
									

								} else if (cmdCode == 98) {

									lockerInfoHandler.sendMessage(lockerInfoHandler.obtainMessage());

								} else if (payStatus == 1 && (cmdCode == 55)) {

									// The order id and the URL prefix are read before posting,
									// because PaymentPageHandler joins them into the page address.
									orderId = responsePacket.getIdField('7');
									payUrlPrefix = responsePacket.getDataField('7');
									payPageHandler.sendMessage(payPageHandler.obtainMessage());

								} else if (payStatus == 3 && (cmdCode == 56)) {

									resultCode = responsePacket.getHeaderField('8');
									resultMessage = responsePacket.getLengthPrefixedField('8');
									paymentHandler.sendMessage(paymentHandler.obtainMessage());

								} else if (cmdCode == -82) {
									
									retryHandler.sendMessage(retryHandler.obtainMessage());

								} else {

									messageHandler.sendMessage(messageHandler.obtainMessage());

								}
							}
						} else {
							errorCode = 253;
							errorMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";

							messageHandler.sendMessage(messageHandler.obtainMessage());
						}

					} else {
						errorCode = 252;
						errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";

						messageHandler.sendMessage(messageHandler.obtainMessage());

					}
				} catch (Throwable t) {
					networkThread = null;
					try { sock.close(); } catch (Throwable closeError) { }
					errorCode = 252;
					errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";

					messageHandler.sendMessage(messageHandler.obtainMessage());

				}
			}

		}
	}

	/**
	 * Shows errorMessage for any failure or unmatched reply after closing the progress dialog.
	 */
	public class MessageHandler extends Handler {

		public MessageHandler() {

		}

		public void handleMessage(Message msg) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// With showMessageThenLeave set, OK leaves for LockerBoxSelectActivity instead of
			// staying on this screen.
			if (showMessageThenLeave) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerNewRegistrationActivity.this);
				alertbox.setMessage(errorMessage);
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
						
						showMessageThenLeave = false;
						startActivity(new Intent(getApplicationContext(),LockerBoxSelectActivity.class));
						finish();
					}
				});
				alertbox.show();
				
				return;
			}

			showAlert(errorMessage);
		}
	}

	/**
	 * Parses the payment-method list from the command 97 reply: a one-character count at offset 5,
	 * so at most 9, then 30-character names from offset 6, so the third name starts at 66. If the
	 * count does not parse, the earlier AppState.payMethodCount is used. It saves preferences and
	 * opens mAccountSelTypeActivity, whose choice the next onResume acts on.
	 */
	public class AccountListHandler extends Handler {

		public AccountListHandler() {

		}

		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				AppState.payMethodCount = Integer.parseInt(responsePacket.readText(5, 1).trim());
			} catch (Exception e) {

			}

			int i, cursor = 6;
			AppState.payMethods.clear();
			for (i = 0; i < AppState.payMethodCount; i++) {
				AppState.payMethods.add(responsePacket.readText(cursor, 30).trim());
				cursor += 30;
			}

			savePreferences();
			startActivity(new Intent(getApplicationContext(), mAccountSelTypeActivity.class));
		}

	};

	/**
	 * Handles the command 56 reply. Result code 0000 sets isPayOk and, in stage 3, moves to
	 * LockerMyActivity. Any other code resets payStatus to 0, and after OK reloads products with
	 * command 74 so the application can start again.
	 */
	public class PaymentResultHandler extends Handler {

		public PaymentResultHandler() {

		}

		public void handleMessage(Message msg) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Log.i("결제결과조회",resultCode);
			// Reloads AppState from the file, since the process may have been restarted while the
			// payment page was in front.
			loadPreferences();

			if (resultCode.equals("0000")) {

				AppState.isPayOk = true;

				if (payStatus == 3) {
					startActivity(new Intent(getApplicationContext(),
							LockerMyActivity.class));
					finish();
				}
				return;
			}

			String message = "결제결과 : " + resultMessage
					+ "\n확인 버튼을 눌러 이전 화면으로 이동하시기 바랍니다.";

			payStatus = 0;

			AlertDialog.Builder alertbox = new AlertDialog.Builder(
					LockerNewRegistrationActivity.this);
			alertbox.setMessage("결제가 실패하였습니다.");
			alertbox.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {

							sendRequest((byte) 74);
						}

					});
			alertbox.show();
		}
	};

	/**
	 * Success of command 98 leads straight to request 97. fromAccountSelType is cleared first, so
	 * onResume takes its first branch until account selection changes it.
	 */
	public class LockerInfoHandler extends Handler {

		public LockerInfoHandler() {

		}

		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			AppState.fromAccountSelType = false;

			sendRequest((byte) 97);

		}

	};

	/**
	 * Builds the payment address from the prefix and order id read from the reply, plus the
	 * device, scheme, host and area parameters that the return link matches. It sets payStatus 2
	 * and opens the address in the browser. The address is built only for accountSelType 1, and
	 * state is saved first because the app may be stopped while the browser is in front.
	 */
	public class PaymentPageHandler extends Handler {

		public PaymentPageHandler() {

		}

		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			payStatus = 2;
			AppState.fromAccountSelType = false;

			String url = "";

			// 결제시스템 페이지로 이동
			if (AppState.accountSelType == 1) {

				url = payUrlPrefix
						+ orderId
						+ "&device=android&scheme=private&host=mlockerpay_new&area="+AppState.areaCode;
			}

			savePreferences();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			
		}

	};

	/**
	 * Completes the free path of command 70: it clears isPayOk and shows the completion dialog,
	 * whose OK opens LockerMyActivity.
	 */
	public class ApplyDoneHandler extends Handler {

		public ApplyDoneHandler() {

		}

		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (AppState.isPayOk) {
				AppState.isPayOk = false;
			}

			AlertDialog.Builder alertbox = new AlertDialog.Builder(
					LockerNewRegistrationActivity.this);
			alertbox.setMessage("보관함 신규신청이 완료되었습니다.");

			alertbox.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							startActivity(new Intent(
									getApplicationContext(),
									LockerMyActivity.class));
							finish();
						}
					});
			alertbox.show();
		}

	};

	/**
	 * Parses the command 74 reply into the product arrays and rebuilds the spinner and fee lists.
	 * The layout is a two-digit count at offset 5, then 11-character rows from offset 7, so the
	 * third row starts at 29.
	 */
	public class ProductListHandler extends Handler {

		public ProductListHandler() {

		}

		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				productCount = Integer.parseInt(responsePacket.readText(5, 2).trim());
			} catch (Exception e) {

			}

			// Clamped to 0..50, so a larger count cannot run past the arrays.
			productCount = Math.max(0, Math.min(productCount,
					Math.min(Math.min(unitTypes.length, durations.length),
							Math.min(twoPersonFlags.length, amounts.length))));

			int cursor = 7, i;

			// 상품 항목: 단위(1) + 기간(3) + 구분(1) + 금액(6)
			for (i = 0; i < productCount; i++) {
				unitTypes[i] = responsePacket.readText(cursor, 1).trim();
				cursor++;
				
				durations[i] = responsePacket.readText(cursor, 3).trim();
				cursor += 3;
				
				twoPersonFlags[i] = responsePacket.readText(cursor, 1).trim();
				cursor++;

				try {
					amounts[i] = Integer.parseInt(responsePacket.readText(cursor, 6).trim());
				} catch (Exception e) {

				}
				cursor += 6;
			}

			// The term adapter wraps termLabels, so clearing it empties that list; the other lists
			// are cleared directly.
			termAdapter.clear();
			termAdapter.notifyDataSetInvalidated();
			
			monthFeeAdapter.notifyDataSetInvalidated();
			
			timeFeeAdapter.notifyDataSetInvalidated();		

			termValues.clear();
			termTypes.clear();
			timeOptions.clear();
			monthOptions.clear();
			orderOptions.clear();

			for (i = 0; i < productCount; i++) {

				// Only one-person rows, flagged "N" or "n", become spinner choices;
				// refreshPaymentView finds the two-person price of the same term later.
				if (twoPersonFlags[i].equals("N")
						|| twoPersonFlags[i].equals("n")) {

					if (unitTypes[i].equals("M")) {
						termLabels.add(Integer.parseInt(durations[i]) + "개월");
						
					} else if (unitTypes[i].equals("T")) {
						int temp = 0;
						// Hour terms of 24 or more are shown in whole days by integer division, so
						// 48 reads as 2 days and 36 as 1 day; shorter terms stay in hours.
						temp = (Integer.parseInt(durations[i]) / 24);
						if (Integer.parseInt(durations[i]) >= 24) {
							termLabels.add(temp + "일");
						} else {
							termLabels.add(Integer.parseInt(durations[i]) + "시간");
						}
					}

					termValues.add(durations[i]);
					termTypes.add(unitTypes[i]);
				}
				
				if (unitTypes[i].equals("M")) {
					if (twoPersonFlags[i].equals("N")
							|| twoPersonFlags[i].equals("n")) {
						monthOptions.add(Integer.parseInt(durations[i]) 
							+ "개월     1인 사용   " + amounts[i] + "원");
					} else {
						monthOptions.add(Integer.parseInt(durations[i]) 
							+ "개월     2인 사용   " + amounts[i] + "원");
					}
				} else if (unitTypes[i].equals("T")) {
					if (twoPersonFlags[i].equals("N")
							|| twoPersonFlags[i].equals("n")) {
						int temp = 0;
						temp = (Integer.parseInt(durations[i]) / 24);
						if (Integer.parseInt(durations[i]) >= 24) {
							timeOptions.add(temp 
									+ "일     1인 사용   " + amounts[i] + "원");
						} else {
							timeOptions.add(Integer.parseInt(durations[i]) 
									+ "시간     1인 사용   " + amounts[i] + "원");
						}
						Log.i("mprivate",durations[i]);
					} else {
						int temp = 0;
						temp = (Integer.parseInt(durations[i]) / 24);
						if (Integer.parseInt(durations[i]) >= 24) {
							timeOptions.add(temp 
									+ "일     2인 사용   " + amounts[i] + "원");
						} else {
							timeOptions.add(Integer.parseInt(durations[i]) 
									+ "시간     2인 사용   " + amounts[i] + "원");
						}
					}
				} else if (unitTypes[i].equals("O")) {

					// "O" rows carry the overdue fee and are kept only as text, never as a
					// choosable product.
					orderOptions.add("연체료 : " + durations[i] + "시간에 " + amounts[i] + "원");
				}
			}

			termAdapter.notifyDataSetChanged();
			monthFeeAdapter.notifyDataSetChanged();
			timeFeeAdapter.notifyDataSetChanged();

			// 스피너에 있는 최근 텀 인덱스 불러옴
			latestTermIndex = termLabels.size() - 1;
			// The last entry is selected so that the spinner listener computes dates and price for
			// it.
			termSpinner.setSelection(latestTermIndex);
			

		}

	};

	 /**
	  * Runs after the recommend check -82 succeeds and continues with submitRegistration.
	  */
	 public class RetryHandler extends Handler{
	  
		  public RetryHandler() {
	  
		  }
	  
	   public void handleMessage(Message msg) {
		   if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		   submitRegistration();
		   
	  }
	   
	  }

}
