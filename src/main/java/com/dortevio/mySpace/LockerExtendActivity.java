/*
 * Extends a locker rental. The screen loads the overtime fee and price table from a socket server,
 * lets the user pick a term and an optional second user, and computes the new end date and amount.
 * It then either registers the extension directly or goes through payment. Every server call
 * starts at most one RequestThread, which stores the reply in responsePacket and posts to the
 * Handler chosen by the command byte and payStatus, so replies are processed on the UI thread. On
 * resume, command 73 runs first; its handler sends 74, and that handler fills the term spinner
 * that drives the date and price calculation. Payment progress survives leaving the app in
 * payStatus, fromPayWeb and orderId, which are kept in the instance state, and in AppState fields
 * written to SharedPreferences.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

/**
 * The activity itself handles clicks for the home, registration, couple and two question buttons;
 * every other view gets an anonymous listener.
 */
public class LockerExtendActivity extends Activity implements View.OnClickListener {
	TextView groupNameView;
    TextView paymentInfoView;
    TextView startDateView;
    TextView endDateView;
    TextView overtimeFeeView;
    String startDateText;
    String endDateText;
    ArrayAdapter<String> termAdapter;             // 사용기간 어댑터
    ArrayAdapter<String> monthFeeAdapter;         // 달사용료 어댑터
    ArrayAdapter<String> timeFeeAdapter;          // 시간사용료 어댑터
    /**
     * Rebuilt by FeeListHandler and shown only in the fee dialog: monthItems holds the type M
     * records and timeItems the type T records, each with its one- or two-person label and price.
     */
    public ArrayList<String> monthItems = new ArrayList<String>();           // listview1 의 내용을 가진다
    public ArrayList<String> overtimeItems = new ArrayList<String>();
    public ArrayList<String> timeItems = new ArrayList<String>();            // listview2 의 내용을 가진다
    /**
     * termValues, termLabels and termTypes are parallel lists indexed by the term spinner
     * position. FeeListHandler appends to all three only for single-user price records, so each
     * spinner entry has exactly one term value and one type.
     */
    public ArrayList<String> termValues = new ArrayList<String>();
    public ArrayList<String> termLabels = new ArrayList<String>();           // 사용기간
    public ArrayList<String> termTypes = new ArrayList<String>();            // 사용기간 타입 (M) 개월, (T) 시간
    Button homeButton;
	Button previousButton;
	Button registrationButton;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
    EditText couplePhoneEdit;
    Button coupleButton;
    EditText coupleDialogPhoneEdit;
    TextView coupleLabelView;
    Button coupleConfirmButton;
    Button coupleCancelButton;
	Spinner termSpinner;
    Button paymentQuestionButton;
    Button overtimeQuestionButton;

    Dialog coupleDialog = null;

    /**
     * True only while the selected term has a two-person price record. Each spinner selection
     * resets it to false, and refreshPrice sets it again when such a record matches.
     */
    Boolean coupleAllowed = true;
    int coupleFee = 0;
    public int payAmount = 0;
    int selectedTerm = 0;

    Date startDate;
    Date endDate;
    SimpleDateFormat startDateFormat;
    long startTimeMillis;
    long nowMillis;

    Dialog feeDialog = null;
    public ListView monthFeeListView;
    public ListView timeFeeListView;
    Button feeConfirmButton;
    LinearLayout mainLayout;       	// 터치하면 키보드를 숨김

    /**
     * Set by the couple dialog's confirm button and cleared by the minus button or cancel;
     * refreshPrice uses it to choose the couple price.
     */
    public boolean coupleRegistered = false;
    /**
     * twoPersonFlags, prices, termCodes and termTypeCodes are parallel arrays of 50 entries.
     * FeeListHandler clamps priceCount to their length, and only entries 0 to priceCount - 1 are
     * read.
     */
    public String[] twoPersonFlags = new String[50];   // 1인/2인 구분
	public int[] prices = new int[50];
    public int priceCount = 0;

    /**
     * Written by the request thread and shown by ErrorHandler; on a frame-complete reply
     * errorMessage also takes the reply text, even on success.
     */
    int errorCode;
    String errorMessage;
    ErrorHandler errorHandler = null;
    ExtendDoneHandler extendDoneHandler = null;
    FeeListHandler feeListHandler = null;
    OvertimeFeeHandler overtimeFeeHandler = null;
    PayResultHandler payResultHandler = null;
    PayWebHandler payWebHandler = null;
    AccountListHandler accountListHandler = null;

    /**
     * Filled from the command 73 reply. A positive overtimeFeeAmount makes the new term start now
     * instead of at the current end, and it is added to every payment amount.
     */
    public int overtimeFeeAmount = 0;
    public int overtimeUnitAmount = 0;
    public int overtimeUnitHour = 0;

    int singleFee = 0;

    public String[] termCodes = new String[50];
    public String[] termTypeCodes = new String[50];

    /**
     * Written on the worker thread, which clears it when a request ends, and read on the UI thread
     * to refuse a second concurrent request.
     */
    volatile RequestThread requestThread = null;
    boolean fromPayWeb = false;
    /**
     * RequestThread accepts a command 55 reply only in state 1 and a command 56 reply only in
     * state 3; in any other state those replies go to ErrorHandler.
     */
    int payStatus = 0;              // 0:결제중이 아님, 1:결제값산출 요청중, 2:페이웹 화면이동중, 3:결과산출 요청중
    /**
     * Set from the command 55 reply, from the oid query of the return link, or to "0" for a free
     * monthly extension; it is sent with commands 56 and 71.
     */
    String orderId = "";
    /**
     * PayResultHandler treats "0000" as a successful payment; any other code is a failure.
     */
    String resultCode = "0000";
    String resultMessage = "";
    String payUrl = "";

    public String receiptType = "";
    /**
     * term and termType are sent to the server with every order. The spinner sets them, and
     * loadPrefs overwrites them from the preference file on each resume.
     */
    public String term = "1";       // 이용기간
    public char termType = 'M';     // M, T

    /**
     * While couple use is unavailable, refreshPrice parks the typed number here and puts it back
     * when a term allows two users again.
     */
    String coupleNumber = "";

    ProgressDialog progressDialog = null;
    /**
     * Replaced on each RequestThread run; the handlers read their fields at fixed character
     * offsets from it.
     */
    Packet responsePacket = null;
    int startDay = 0;
    int startHour = 0;
    int endMonth = 0;
    int termValue = 0;

    /**
     * Restores payment progress from the saved state, wires views and handlers, and records a
     * return from the payment web page. Server requests start later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //제목표시줄 삭제

        setContentView(R.layout.activity_extend_locker);
        Uri uri;
        // Restored before the views are built so that onResume can continue a payment after the
        // activity was recreated while the browser was in front.
        if (savedInstanceState != null) {
            payStatus = savedInstanceState.getInt("m_nPayStatus");
            fromPayWeb = savedInstanceState.getBoolean("m_bFromPayWeb");
            orderId = savedInstanceState.getString("m_strOrderId");
            term = savedInstanceState.getString("my_term");              // 계약기간(String)
            termType = savedInstanceState.getChar("my_termtype");
            selectedTerm = savedInstanceState.getInt("cur_useterm_sel");// 사용기간 임시저장
            payAmount = savedInstanceState.getInt("mPayAmount");
            overtimeFeeAmount = savedInstanceState.getInt("mOvertime_fee");
            overtimeUnitHour = savedInstanceState.getInt("mOverTimeUnitHour");
            overtimeUnitAmount = savedInstanceState.getInt("mOverTimeUnitAmount");
        }

        Log.i("mprivate", "OnCreate start");
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        // A tap on the background hides the soft keyboard.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
            }
        });
        // loadPrefs reads this preference file and savePrefs writes it.
        prefs = getSharedPreferences("area_registration", Activity.MODE_PRIVATE); //액티비티 종료후 저장된 정보 불러오기
        prefsEditor = prefs.edit();

        TextView menuNameView = (TextView) findViewById(R.id.menu_name);
        TextView infoMsgView = (TextView) findViewById(R.id.info_msg);
        groupNameView = (TextView) findViewById(R.id.tv_groupname);
        TextView paymentTotalView = (TextView) findViewById(R.id.txt_payment);
        paymentInfoView = (TextView) findViewById(R.id.txt_payment_info);
        startDateView = (TextView) findViewById(R.id.start_date_time);
        endDateView = (TextView) findViewById(R.id.end_date_time);
        coupleLabelView = (TextView) findViewById(R.id.use_couple);
        overtimeFeeView = (TextView) findViewById(R.id.overtime_fee);
        homeButton = (Button) findViewById(R.id.home_private);
        registrationButton = (Button) findViewById(R.id.btn_registration); //리스너가 다른데서 들어가 있음
        coupleButton = (Button) findViewById(R.id.btn_couple_registration);
        paymentQuestionButton = (Button) findViewById(R.id.btn_payment_question);
        overtimeQuestionButton = (Button) findViewById(R.id.btn_overtime_question);
        homeButton.setBackgroundResource(AppState.siteIconId);
        previousButton = (Button) findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockerExtendActivity.this.finish();
            }
        });
        couplePhoneEdit = (EditText) findViewById(R.id.couple_phone_num);

        Spinner coupleSpinner = (Spinner) findViewById(R.id.spiner_groupname);

        termSpinner = (Spinner) findViewById(R.id.spiner_useterm);

        // termAdapter wraps termLabels directly, so FeeListHandler's clear and add calls on that
        // list change what the spinner shows.
        termAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, termLabels);
        termSpinner.setAdapter(termAdapter);
        termAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
// 사용기간 스핀너 -- 사용기간 선택에 따라 달라짐

        monthFeeAdapter = new ArrayAdapter<String>(this, R.layout.listview_layout, monthItems);
        timeFeeAdapter = new ArrayAdapter<String>(this, R.layout.listview_layout, timeItems);

        // Both Date objects are reused and mutated on every spinner selection rather than
        // recreated.
        startDate = new Date();
        endDate = new Date();

        // Fires when FeeListHandler fills the spinner and its first item becomes selected, and
        // again on every user choice. It computes the new period from the term type and value,
        // then updates the price.
        termSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //초기 위치에 대한 listener
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                selectedTerm = termSpinner.getSelectedItemPosition();
                termValue = Integer.parseInt(termValues.get(selectedTerm));
                term = termValues.get(selectedTerm);                        // 사용기간 수정
                // Cleared here so that refreshPrice enables couple use again only if a two-person
                // price exists for the new term.
                coupleAllowed = false;
                SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  // string to date
                // startTimeMillis takes the current contract end from AppState.endDate; if parsing
                // fails, it keeps its previous value.
                try {
                    startTimeMillis = parseFormat.parse(AppState.endDate).getTime();
                    nowMillis = parseFormat.parse(AppState.startDate).getTime();
                } catch (Exception e) {
                }

                // The clock gives the start of the shown period, which always begins now.
                nowMillis = System.currentTimeMillis();
                startDate.setTime(nowMillis);

                // An overdue locker's new term runs from now, for months and hours alike.
                endDate.setTime(overtimeFeeAmount > 0 ? nowMillis : startTimeMillis);

                // Monthly term. It counts from now when overtime is owed and from the current end
                // otherwise; the target month is the base month plus termValue.
                if (termTypes.get(selectedTerm).toString().equals("M")) {
                    if (overtimeFeeAmount > 0)
                        endMonth = startDate.getMonth() + termValue;
                    else
                        endMonth = endDate.getMonth() + termValue;

                    if (overtimeFeeAmount > 0)
                        startDay = startDate.getDate();
                    else
                        startDay = endDate.getDate();

                    // The term ends on the day before the same day-of-month. For example, from day
                    // 15 with a one-month term, the end is day 14 of the next month at 23:59:59.
                    // Day 1 gives 0, which setDate rolls back to the last day of the month before
                    // endMonth.
                    startDay--;
                    // From the 1st, the month cannot roll over; a day past its end stops at its last day.
                    endDate.setDate(1);
                    // Date is lenient, so an endMonth past 11 moves into the next year. For
                    // example, month index 10 plus 3 gives 13, which becomes index 1 of the
                    // following year.
                    endDate.setMonth(endMonth);
                    // new Date(year, month + 1, 0) is day 0 of the next month, which is the last
                    // day of endDate's month. A start day of 30 landing in a 28-day month is
                    // therefore capped to 28.
                    endDate.setDate(Math.min(startDay, new Date(endDate.getYear(), endDate.getMonth() + 1, 0).getDate()));

                    // Monthly terms always end at 23:59:59 of their last day.
                    endDate.setHours(23);
                    endDate.setMinutes(59);
                    endDate.setSeconds(59);

                    termType = 'M';

                } else if (termTypes.get(selectedTerm).toString().equals("T")) {
                    // Hourly term. It adds hours to the start or current end hour, and setHours
                    // rolls past 23 into later days. For example, 22 + 5 = 27 ends at 03:00 the
                    // next day, with the minutes kept.
                    if (overtimeFeeAmount > 0)
                        startHour = startDate.getHours() + termValue;
                    else
                        startHour = endDate.getHours() + termValue;

                    endDate.setHours(startHour);

                    termType = 'T';
                }

                // Both ends of the period are shown to the minute.
                startDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

                startDateText = startDateFormat.format(startDate);
                endDateText = startDateFormat.format(endDate);

                startDateView.setText(startDateText);
                endDateView.setText(endDateText);

                // Runs after termValues and selectedTerm are valid, which refreshPrice needs.
                refreshPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        homeButton.setOnClickListener(this);
        coupleButton.setOnClickListener(this);
        registrationButton.setOnClickListener(this);
        paymentQuestionButton.setOnClickListener(this);
        overtimeQuestionButton.setOnClickListener(this);
        errorHandler = new ErrorHandler();
        extendDoneHandler = new ExtendDoneHandler();
        overtimeFeeHandler = new OvertimeFeeHandler();
        feeListHandler = new FeeListHandler();
        payWebHandler = new PayWebHandler();
        payResultHandler = new PayResultHandler();
        accountListHandler = new AccountListHandler();

        couplePhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        couplePhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        if (AppState.couplePhone.equals("")) {
            couplePhoneEdit.setEnabled(false);
            couplePhoneEdit.setText("");
            coupleButton.setBackgroundResource(R.drawable.plus);
            coupleRegistered = false;
        } else {
            couplePhoneEdit.setEnabled(true);
            couplePhoneEdit.setText(AppState.couplePhone);
            coupleButton.setBackgroundResource(R.drawable.minus);
            coupleRegistered = true;
        }

        fromPayWeb = false;
        if (getIntent() != null) {
            uri = getIntent().getData();
            if (uri != null) {
                String myscheme = uri.getScheme();
                String myhost = uri.getHost();
                if (myscheme.equals("private") && myhost.equals("mlockerpay_extend")) {
                    Log.i("log_store", "m_bFromPayWeb");
                    orderId = uri.getQueryParameter("oid");
                    fromPayWeb = true;
                }
            }
        }
        Log.i("mprivate", "OnCreate end");
    }

    /**
     * Scans the price records for those matching the selected term value and type, chooses the
     * two-person or single price, adds the overtime fee, and updates the amount label and couple
     * widgets. For example, with single 30000, couple 45000 and overtime 2000, a registered second
     * user gives 47000 and none gives 32000.
     */
    public void refreshPrice() {
        int i;
        for (i = 0; i < priceCount; i++) {
            if (termCodes[i].equals(termValues.get(selectedTerm).toString()) &&
                    termTypeCodes[i].equals(termTypes.get(selectedTerm).toString()))
                if (twoPersonFlags[i].equals("Y")) {
                    coupleFee = prices[i];
                    coupleAllowed = true;
                } else if (twoPersonFlags[i].equals("N")) {
                    singleFee = prices[i];
                }
        }


        // The couple price applies only when the term allows two users and a second user is
        // registered.
        if (coupleAllowed && coupleRegistered)
            payAmount = coupleFee;
        else
            payAmount = singleFee;

        // Any overtime owed is always charged together with the new term.
        payAmount += overtimeFeeAmount;

        paymentInfoView.setText(payAmount + "원");

        if (coupleAllowed) {
            coupleButton.setVisibility(View.VISIBLE);
            couplePhoneEdit.setHint("미등록");
            coupleLabelView.setVisibility(View.VISIBLE);
            couplePhoneEdit.setVisibility(View.VISIBLE);

            // Puts back the number that was parked when the previous term did not allow two users.
            if (!coupleNumber.equals(""))
                couplePhoneEdit.setText(coupleNumber);
        } else {
            coupleAllowed = false;
            coupleButton.setVisibility(View.INVISIBLE);

            // Parks the typed number in coupleNumber before the field is cleared and hidden.
            if (!couplePhoneEdit.getText().toString().equals("")) {
                coupleNumber = couplePhoneEdit.getText().toString();
            }
            couplePhoneEdit.setHint("추가사용자 등록불가");
            couplePhoneEdit.setText("");
            coupleLabelView.setVisibility(View.INVISIBLE);
            couplePhoneEdit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps payment progress and amounts across activity recreation, for example while the payment
     * page is open; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("m_nPayStatus", payStatus);
        outState.putBoolean("m_bFromPayWeb", fromPayWeb);
        outState.putString("m_strOrderId", orderId);
        outState.putInt("cur_useterm_sel", selectedTerm); //sel에 초기 위치 값 저장함.
        outState.putInt("mPayAmount", payAmount);
        outState.putInt("mOvertime_fee", overtimeFeeAmount);
        outState.putInt("mOverTimeUnitHour", overtimeUnitHour);
        outState.putInt("mOverTimeUnitAmount", overtimeUnitAmount);

    }

    /**
     * Refills AppState and the term fields from the file that savePrefs writes. It is called on
     * every resume and before a payment result is handled, so values saved before leaving for
     * payment override the in-memory ones.
     */
    public void loadPrefs() { //앱 종료후에도 사용자가 변경한 정보를 유지하기위한 부가 저장장치
        AppState.siteName = prefs.getString("sitename", "");
        AppState.siteCode = prefs.getString("sitecode", "");
        AppState.groupName = prefs.getString("groupname", "");
        AppState.groupCode = prefs.getString("groupcode", "");
        // The phone number keeps its current AppState value when nothing was stored.
        AppState.phoneNumber = prefs.getString("myphonenum", AppState.phoneNumber);
        term = prefs.getString("my_term", "");
        // savePrefs writes termType as a one-character string, which is read back here with
        // charAt(0).
        termType = prefs.getString("my_termtype", "M").charAt(0);
        AppState.areaCode = prefs.getString("areacode", "");
        AppState.areaName = prefs.getString("areaname", "");
        AppState.boxNo = prefs.getString("boxno", "");
        AppState.couplePhone = prefs.getString("couplephone", "");
        AppState.startDate = prefs.getString("startdate", "");
        AppState.endDate = prefs.getString("enddate", "");
        // The site icon is the drawable whose name is the lowercased site code.
        AppState.siteIconId = getResources().getIdentifier(AppState.siteCode.toLowerCase(), "drawable", getPackageName());
        AppState.appVersion = "" + AppState.getVersionCode(this);
    }

    /**
     * commit writes synchronously, so the values are stored before PayWebHandler or
     * AccountListHandler starts the next activity.
     */
    public void savePrefs() { //저장장치에 텍스트로 저장됨
        prefsEditor.putString("sitename", AppState.siteName);
        prefsEditor.putString("sitecode", AppState.siteCode);
        prefsEditor.putString("groupname", AppState.groupName);
        prefsEditor.putString("groupcode", AppState.groupCode);
        prefsEditor.putString("myphonenum", AppState.phoneNumber);
        prefsEditor.putString("my_term", term);
        prefsEditor.putString("my_termtype", "" + termType);
        prefsEditor.putString("areacode", AppState.areaCode);
        prefsEditor.putString("areaname", AppState.areaName);
        prefsEditor.putString("boxno", AppState.boxNo);

        prefsEditor.putString("couplephone", AppState.couplePhone); //추가 사용자 번호
        prefsEditor.putString("startdate", AppState.startDate);
        prefsEditor.putString("enddate", AppState.endDate);
        prefsEditor.commit();
    }

    @Override
    public void onClick(View v) {
        // Goes to mLockerPrivateActivity and closes this screen.
        if (v.getId() == R.id.home_private) {
            startActivity(new Intent(getApplicationContext(), mLockerPrivateActivity.class));
            finish();
        } else if (v.getId() == R.id.btn_overtime_question) {
            // Shows the overtime rate as an amount per unit of hours, taken from the command 73
            // reply.
            showAlert("연체료 : " + overtimeUnitAmount + "원" + " / " + overtimeUnitHour + "시간");
        } else if (v.getId() == R.id.btn_registration && !termTypes.isEmpty()) {
            // The length includes the dashes added by the formatting watcher. While a second user
            // is active, fewer than 11 characters is refused before any request is sent.
            if (coupleAllowed && coupleRegistered && couplePhoneEdit.length() < 11) {
                showAlert("추가사용자 번호를 정확하게 입력해주세요");
            } else if (payAmount == 0 && termTypes.get(selectedTerm).toString().equals("M") ) {
                orderId = "0";
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage("사용 완료후\n반드시 반납 버튼을 클릭 해주세요.\n미 반납시 연체료가 부과 됩니다.\n동의 하시면 [동의]버튼을 눌러주세요.");
                alertbox.setPositiveButton("동의",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The second user's number is copied into AppState without dashes only
                        // when the field has more than 10 characters; command 71 sends
                        // AppState.couplePhone.
                        if(coupleRegistered && couplePhoneEdit.length() > 10)
                        {
                            AppState.couplePhone = couplePhoneEdit.getText().toString();
                            AppState.couplePhone = AppState.couplePhone.replace("-","");
                        }
                        AppState.fromAccountSelType = false;
                        sendCommand((byte) 71);
                    }
                });
                alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener()//취소 버튼 누르면 하는 행위
                {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                alertbox.show();
            } else if(!AppState.isPayOk || payAmount == 0 && termTypes.get(selectedTerm).toString().equals("M")){
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage("사용 완료후\n반드시 반납 버튼을 클릭 해주세요.\n미 반납시 연체료가 부과 됩니다.\n동의 하시면 [동의]버튼을 눌러주세요.");
                alertbox.setPositiveButton("동의",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Here the number is copied only when the field text is exactly 11
                        // characters long.
                        if(coupleRegistered && couplePhoneEdit.length() == 11)
                        {
                            AppState.couplePhone = couplePhoneEdit.getText().toString();
                            AppState.couplePhone = AppState.couplePhone.replace("-","");
                        }
                        AppState.fromAccountSelType = false;
                        sendCommand((byte) 97);
                    }
                });
                alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener()//취소 버튼 누르면 하는 행위
                {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
                alertbox.show();
            }

            Time t_now = new Time();
            long now = System.currentTimeMillis();
            t_now.set(now);
        } else if (v.getId() == R.id.btn_couple_registration && !termTypes.isEmpty()) {
            // Hourly terms cannot have a second user.
            if (termTypes.get(selectedTerm).toString().equals("T")) {
                showAlert("시간제 보관함은 2인이 사용할 수 없습니다");
            } else if (coupleRegistered) {
                // Removing the second user clears the field and the flag; the price is
                // recalculated at the end of this branch.
                couplePhoneEdit.setEnabled(false);
                couplePhoneEdit.setText("");
                coupleButton.setBackgroundResource(R.drawable.plus);
                coupleRegistered = false;
            } else {
                // Adding a second user goes through a dialog, and the main field is only filled
                // once the number is confirmed.
                couplePhoneEdit.setEnabled(true);
                coupleDialog = new Dialog(this);
                coupleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                coupleDialog.setContentView(R.layout.couple_dlg);

                coupleConfirmButton = (Button) coupleDialog.findViewById(R.id.btn_confirm);
                coupleCancelButton = (Button) coupleDialog.findViewById(R.id.btn_cancel);

                coupleDialogPhoneEdit = (EditText) coupleDialog.findViewById(R.id.et_couple_phone);

                coupleConfirmButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Dashes are stripped before the length checks. The dialog closes before
                        // validation, so an invalid number means reopening it.
                        AppState.couplePhone = coupleDialogPhoneEdit.getText().toString();
                        AppState.couplePhone = AppState.couplePhone.replace("-", "");
                        coupleDialog.dismiss();

                        if (AppState.couplePhone.length() == 0) {
                            showAlert("추가 사용자 휴대폰 번호를 입력하세요.");
                        } else if (AppState.couplePhone.length() < 11) {
                            showAlert("추가 사용자 휴대폰 번호를 확인하세요.");
                        } else {
                            // Only a number of 11 or more digits is accepted, shown in the main
                            // field and counted for the couple price.
                            couplePhoneEdit.setText(AppState.couplePhone);
                            coupleButton.setBackgroundResource(R.drawable.minus);
                            coupleRegistered = true;
                            refreshPrice();
                        }
                    }
                });
                coupleCancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        coupleDialog.dismiss();
                        // Cancel leaves couple use off and recalculates the single price.
                        coupleButton.setBackgroundResource(R.drawable.plus);
                        coupleRegistered = false;
                        refreshPrice();
                    }
                });

                coupleDialogPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                coupleDialogPhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                // Keeps the dialog field to a plausible mobile prefix: at most 13 characters (11
                // digits plus two dashes), a first character of 0, first two 01, and first three
                // one of the listed prefixes. Any other change is undone by restoring the text
                // captured in beforeTextChanged.
                coupleDialogPhoneEdit.addTextChangedListener(new TextWatcher() {
                    String previousText = "";

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Captured before every edit so that onTextChanged can revert to it.
                        previousText = s.toString();
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // An empty field is allowed so the whole number can be deleted.
                        if (s.toString().equals(""))
                            return;

                        if (s.length() > 13) {
                            coupleDialogPhoneEdit.setText(previousText);
                            coupleDialogPhoneEdit.setSelection(previousText.length() - 1);
                        } else if (s.length() == 1) {
                            if (!s.toString().equals("0")) {
                                coupleDialogPhoneEdit.setText(previousText);
                                coupleDialogPhoneEdit.setSelection(0);
                            }
                        } else if (s.length() == 2) {
                            if (!s.toString().equals("01")) {
                                coupleDialogPhoneEdit.setText(previousText);
                                coupleDialogPhoneEdit.setSelection(1);
                            }
                        } else if (s.length() == 3) {
                            if (!(s.toString().equals("010") || s.toString().equals("016") || s.toString().equals("017") || s.toString().equals("018") || s.toString().equals("019"))) {
                                coupleDialogPhoneEdit.setText(previousText);
                                coupleDialogPhoneEdit.setSelection(2);
                            }
                        }
                    }
                });

                coupleDialogPhoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });
                coupleDialog.show();
            }
            // Runs right after the dialog opens, before any confirmation; confirm and cancel each
            // recalculate again.
            refreshPrice();
        } else if (v.getId() == R.id.btn_payment_question) {
            //여기서 요금표 출력 하도록
            feeDialog = new Dialog(this);
            // A new dialog is built on every tap, and the shared adapters are bound to its fresh
            // list views.
            feeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            feeDialog.setContentView(R.layout.fee_dlg);

            monthFeeListView = (ListView)feeDialog.findViewById(R.id.list_view_month_fee);
            timeFeeListView = (ListView)feeDialog.findViewById(R.id.list_view_time_fee);

            monthFeeListView.setAdapter(monthFeeAdapter);
            timeFeeListView.setAdapter(timeFeeAdapter);

            // The adapters hold the lists last rebuilt by FeeListHandler, so the table is empty
            // until command 74 has answered.
            monthFeeAdapter.notifyDataSetChanged();
            timeFeeAdapter.notifyDataSetChanged();

            feeConfirmButton = (Button) feeDialog.findViewById(R.id.btn_confirm);

            feeConfirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    feeDialog.dismiss();
                }
            });

            feeDialog.show();
        }
    }

    /**
     * Chooses the next step from AppState and payStatus: continue a payment chosen on the method
     * screen, report a PC payment result, query the result after the web page, or start the fee
     * chain with command 73. Only one branch runs per resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("mprivate", "OnResume start");
        // Loaded before branching because the payment screens may have changed the stored
        // AppState.
        loadPrefs();
        Log.i("mprivate", AppState.boxNo + "번 박스, 에리어코드" + AppState.areaCode);
        Log.i("mprivate", "Globals.m_bPayOk : " + AppState.isPayOk + " Globals.fromaccountseltype : " + AppState.fromAccountSelType + " Globals.accountseltype : " + AppState.accountSelType + " m_nPayStatus :" + payStatus + " m_bFromPayWeb : " + fromPayWeb);
        // boxNo must be numeric; it is shown without leading zeros, so "007" appears as 7.
        groupNameView.setText(AppState.areaName + " - " + Integer.parseInt(AppState.boxNo));

        // Returning from the method selection screen without a completed payment. Type 1 requests
        // an order for the web page, and type 2 hands the amount to mAccountByPcActivity.
        if (!AppState.isPayOk && AppState.fromAccountSelType) {
            if (AppState.accountSelType == 1) {
                requestPayment();
            } else if (AppState.accountSelType == 2) {
                AppState.payAmount = payAmount;
                AppState.authProtocol = 1;
                // ReqType is OE when an overtime fee is part of the amount and E otherwise; term
                // and termType describe the extension.
                Intent intent = new Intent(this, mAccountByPcActivity.class);
                //request로 넘어가게 됨.
                if (overtimeFeeAmount > 0)
                    intent.putExtra("ReqType", "OE");
                else
                    intent.putExtra("ReqType", "E");

                intent.putExtra("TermType", "" + termType);
                intent.putExtra("Term", term);

                startActivity(intent);
            }
        } else if (AppState.isPaid && AppState.accountSelType == 2) {
            // isPaid is cleared first so the result is reported only once.
            AppState.isPaid = false;
            handlePaymentResult();
        } else if (payStatus == 2 || fromPayWeb) {
            // Either the browser came back, with payStatus 2 surviving in the instance state, or
            // the return link arrived. State 3 lets RequestThread accept the command 56 reply.
            Log.i("mprivate", "OnResume m_bFromPayWeb");
            fromPayWeb = false;
            payStatus = 3;
            queryPayment();
        } else {
            sendCommand((byte) 73);
        }

        Log.i("mprivate", "OnResume end");
    }

    /**
     * Sends command 56 with orderId, the phone number and the area code; PayResultHandler handles
     * the reply. If a request is already running, only the progress dialog is shown and no new
     * thread starts.
     */
    private boolean queryPayment() { //서버로 결제 결과 조회 요청
        Log.i("log_결제", "결제결과 조회");
        // The old dialog is dismissed so progress dialogs don't stack up.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            errorCode = 0;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("결제 결과를 확인하는 중입니다.");
            progressDialog.show();
            if (requestThread != null) {
                return true;
            }

            Packet tmpPacket = new Packet();
            tmpPacket.buildOrderPhoneMessage(orderId, AppState.phoneNumber, AppState.areaCode);
            requestThread = new RequestThread(tmpPacket, (byte) 56);
            requestThread.start();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri;
        Log.i("mprivate", "OnnewIntet start");
        if (intent != null) {
            uri = intent.getData();
            if (uri != null) {
                Log.i("log_store", "onNewIntent");
                String myscheme = uri.getScheme();
                String myhost = uri.getHost();
                if (myscheme.equals("private") && myhost.equals("mlockerpay_extend")) {
                    orderId = uri.getQueryParameter("oid");
                    fromPayWeb = true;
                }
            }
        }
        Log.i("mprivate", "OnnewIntet end");
    }

    /**
     * Reports the result of a PC payment. On success payStatus becomes 3, isPayOk is cleared, and
     * the OK button opens LockerMyActivity. On failure only the failure alert appears, unless
     * payStatus was already 3.
     */
    public void handlePaymentResult() { //결제 결과 안내
        if (AppState.isPayOk) {
            payStatus = 3;
            showAlert("결제 완료하였습니다.");
        } else {
            showAlert("결제 실패하였습니다.");
        }
        if (payStatus == 3) {
            if (AppState.isPayOk)
                AppState.isPayOk = false;
            //확인버튼
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setMessage("보관함 연장신청이 완료되었습니다.");
            alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    startActivity(new Intent(getApplicationContext(), LockerMyActivity.class));
                    finish();
                }
            });
            alertbox.show();
        }
    }

    /**
     * Asks the server to create an order with command 55 for payAmount, the term and the second
     * user. payStatus 1 makes RequestThread read orderId and payUrl from the reply and post to
     * PayWebHandler.
     */
    private boolean requestPayment() { //서버로 결제 정보 생성 요청
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            errorCode = 0;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("결제 정보를 생성하는 중입니다.");
            progressDialog.show();
            AppState.isPayOk = false;
            payStatus = 1;

            // Unlike sendCommand, this sets payStatus and clears isPayOk even when another request
            // is still running.
            if (requestThread == null) {
                Packet tmpPacket = new Packet();
                tmpPacket.buildOpenRequestRecommendMessage(AppState.areaCode, AppState.boxNo, payAmount, AppState.phoneNumber, true, 'N', 'Y', "E", AppState.couplePhone, termType, term, receiptType, "");
                requestThread = new RequestThread(tmpPacket, (byte) 55);
                requestThread.start();
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return true;
    }

    ////////////////////////////
    //       Handlers         //
    ////////////////////////////

    public class ExtendDoneHandler extends Handler {
        /**
         * Runs on the UI thread after a successful command 71 reply. It clears isPayOk and, once
         * OK is pressed, shows LockerMyActivity in place of this screen.
         */
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (AppState.isPayOk)
                AppState.isPayOk = false;

            AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerExtendActivity.this);
            alertbox.setMessage("보관함 연장신청이 완료되었습니다.");
            alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    startActivity(new Intent(getApplicationContext(), LockerMyActivity.class));
                    finish();
                }
            });
            alertbox.show();
        }
    }

    //가격에 대한 정보 모음.
    public class FeeListHandler extends Handler {
        /**
         * Parses the price table from the command 74 reply and rebuilds the spinner and fee dialog
         * lists; filling the spinner then triggers the selection listener.
         */
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // The count is two characters at offset 5; if it fails to parse, the previous
                // priceCount stays.
                priceCount = Integer.parseInt(responsePacket.readText(5, 2).trim());
            } catch (Exception e) {
            }
            // Keeps the loops inside the 50-entry arrays; for example, a count of 60 is read as
            // 50, and a negative one as 0.
            priceCount = Math.max(0, Math.min(priceCount, Math.min(prices.length,
                    Math.min(twoPersonFlags.length, Math.min(termCodes.length, termTypeCodes.length)))));

            // Records are 11 characters starting at offset 7: type 1, term 3, two-person flag 1,
            // price 6. Record i starts at 7 + 11 * i, so the third record starts at 29.
            int irate = 7;
            for (int i = 0; i < priceCount; i++) {
                termTypeCodes[i] = responsePacket.readText(irate, 1).trim();
                irate += 1;
                termCodes[i] = responsePacket.readText(irate, 3).trim();
                irate += 3;
                twoPersonFlags[i] = responsePacket.readText(irate, 1).trim();
                irate += 1;
                try {
                    // If the price fails to parse, that entry keeps its previous value.
                    prices[i] = Integer.parseInt(responsePacket.readText(irate, 6).trim());
                } catch (Exception e) {
                }
                irate += 6;
            }

            // clear on termAdapter empties termLabels, the list it wraps, so the labels are
            // rebuilt from scratch together with the other lists.
            termAdapter.clear();
            termAdapter.notifyDataSetInvalidated();

            monthFeeAdapter.notifyDataSetInvalidated();
            timeFeeAdapter.notifyDataSetInvalidated();

            termValues.clear();
            timeItems.clear();
            termTypes.clear();
            monthItems.clear();
            overtimeItems.clear();

            for (int i = 0; i < priceCount; i++) {
                // Only single-user records become spinner entries; two-person prices are looked up
                // by refreshPrice from the same term.
                if (twoPersonFlags[i].equals("N") || twoPersonFlags[i].equals("n")) {
                    if (termTypeCodes[i].equals("M")) {
                        termLabels.add(Integer.parseInt(termCodes[i]) + "개월");
                    } else if (termTypeCodes[i].equals("T")) {
                        // Hourly terms of 24 hours or more are labelled in whole days, so 48 gives
                        // 2 days and 36 gives 1 day; shorter terms stay in hours.
                        int time1 = Integer.parseInt(termCodes[i]);
                        int day1 = time1 / 24;
                        if (time1 >= 24) {
                            termLabels.add(day1 + "일");
                        } else {
                            termLabels.add(time1 + "시간");
                        }
                    }
                    termValues.add(termCodes[i]);
                    termTypes.add(termTypeCodes[i]);
                }

                // Every record, single or two-person, goes to the fee dialog lists; type O records
                // go to overtimeItems.
                if (termTypeCodes[i].equals("M")) {
                    if (twoPersonFlags[i].equals("N") || twoPersonFlags[i].equals("n")) {
                        monthItems.add(Integer.parseInt(termCodes[i]) + "개월     1인 사용   " + prices[i] + "원");
                    } else {
                        monthItems.add(Integer.parseInt(termCodes[i]) + "개월     2인 사용   " + prices[i] + "원");
                    }

                } else if (termTypeCodes[i].equals("T")) {
                    if (twoPersonFlags[i].equals("N") || twoPersonFlags[i].equals("n")) {
                        int time2 = Integer.parseInt(termCodes[i]);
                        int day2 = time2 / 24;
                        if (time2 >= 24) {
                            timeItems.add(day2 + "일     1인 사용   " + prices[i] + "원");
                        } else {
                            timeItems.add(time2 + "시간     1인 사용   " + prices[i] + "원");
                        }
                    } else {
                        int time2 = Integer.parseInt(termCodes[i]);
                        int day2 = time2 / 24;
                        if (time2 >= 24) {
                            timeItems.add(day2 + "일     2인 사용   " + prices[i] + "원");
                        } else {
                            timeItems.add(time2 + "시간     2인 사용   " + prices[i] + "원");
                        }

                    }
                } else if (termTypeCodes[i].equals("O")) {
                    overtimeItems.add("연체료 : " + termCodes[i] + "시간에 " + prices[i] + "원");
                }
            }
            // Notifying termAdapter makes the spinner select an entry, which runs the date and
            // price calculation.
            termAdapter.notifyDataSetChanged();
            monthFeeAdapter.notifyDataSetChanged();
            timeFeeAdapter.notifyDataSetChanged();
        }
    }

    public class OvertimeFeeHandler extends Handler {
        /**
         * Reads the overtime fee owed (6 characters at offset 5), the unit hours (3 at 11) and the
         * unit amount (6 at 14) from the command 73 reply. If one fails to parse, it and the later
         * fields keep their previous values.
         */
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                overtimeFeeAmount = Integer.parseInt(responsePacket.readText(5, 6).trim());
                overtimeUnitHour = Integer.parseInt(responsePacket.readText(11, 3).trim());
                overtimeUnitAmount = Integer.parseInt(responsePacket.readText(14, 6).trim());
            } catch (Exception e) {
            }

            overtimeFeeView.setText(overtimeFeeAmount + "원");

            // requestThread was cleared before this message was posted, so this starts command 74
            // and the price table loads next.
            sendCommand((byte) 74);
        }
    }

    public class PayWebHandler extends Handler //결제창을 출력
    {
        /**
         * Opens the payment page in a browser. The url is payUrl followed by orderId and the
         * return scheme and host that onCreate and onNewIntent recognise. payStatus 2 and
         * savePrefs keep the state for the return.
         */
        @Override
        public void handleMessage(Message msg) //결제창을 출력해주게 됨.
        {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            payStatus = 2;
            AppState.fromAccountSelType = false;
            String url = "";
            if (AppState.accountSelType == 1) {
                url = payUrl + orderId + "&device=android&scheme=private&host=mlockerpay_extend&area=" + AppState.areaCode;
            }
            savePrefs();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public class AccountListHandler extends Handler //계정 종류 가져오기
    {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {
                // The method count is one character at offset 5, so at most 9 methods. If it fails
                // to parse, the previous count is used.
                AppState.payMethodCount = Integer.parseInt(responsePacket.readText(5, 1).trim());
            } catch (Exception e) {
            }

            // Each method name is 30 characters, starting at offset 6.
            int irate = 6;
            AppState.payMethods.clear();
            for (int i = 0; i < AppState.payMethodCount; i++) {
                AppState.payMethods.add(responsePacket.readText(irate, 30).trim());
                irate += 30;
            }

            // Saved before leaving; returning from mAccountSelTypeActivity lands in onResume with
            // the user's choice in AppState.
            savePrefs();

            Intent i = new Intent(getApplicationContext(), mAccountSelTypeActivity.class);
            startActivity(i); //실행
        }
    }

    public class PayResultHandler extends Handler {
        /**
         * Handles the command 56 reply. Result 0000 sets isPayOk and, in state 3, opens
         * LockerMyActivity. Any other code resets payStatus to 0, and after OK restarts the fee
         * chain with command 73.
         */
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Log.i("결제결과조회", resultCode);
            // Restores the AppState values saved before the browser was opened.
            loadPrefs();
            if (resultCode.equals("0000")) {//받아온 결제결과가 0000일경우, 즉 성공했을경우
                AppState.isPayOk = true;
                if (payStatus == 3) {
                    startActivity(new Intent(getApplicationContext(), LockerMyActivity.class));
                    finish(); //종료.
                }
            } else //실패했을때
            {
                String alertMsg = "결제결과 : " + resultMessage + "\n확인 버튼을 눌러 이전 화면으로 이동하시기 바랍니다.";
                payStatus = 0;
                AlertDialog.Builder alertbox = new AlertDialog.Builder(LockerExtendActivity.this);
                alertbox.setMessage("결제가 실패하였습니다.");
                alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        sendCommand((byte) 73);
                    }
                });

                alertbox.show();
            }
        }
    }


    public class ErrorHandler extends Handler {
        /**
         * Shows errorMessage after connection failures, damaged or missing replies, nonzero server
         * codes and replies that match no expected command and state.
         */
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            showAlert(errorMessage);
        }
    }

    /////////////////////////////
    //   RequestThread         //
    /////////////////////////////

    class RequestThread extends Thread {
        /**
         * One request per thread: the packet to send and the command byte that selects the reply
         * handler.
         */
        Packet packet;
        byte command = 0;

        public RequestThread(Packet aPacket, byte aCommand) {
            packet = aPacket;
            command = aCommand;
        }

        @Override
        public void run() {
            Socket sock = new Socket();
            try {
                // Connect and read each time out after 20 seconds.
                sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
                sock.setSoTimeout(20000);
            } catch (Throwable thr) {
                errorCode = 254;
                errorMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";

                errorHandler.sendMessage(errorHandler.obtainMessage());

                // Clearing the field marks the failure so the check below ends the run. On success
                // the field still holds this thread, because the caller assigned it before start.
                requestThread = null;
            }
            if (requestThread == null) {
                return;
            }

            try {
                OutputStream outstream = sock.getOutputStream();
                outstream.flush();
                outstream.write(packet.getBuffer());

                InputStream instream = sock.getInputStream();
                byte[] buf = new byte[5000];
                int ret = 0;
                int len = 0;
                responsePacket = new Packet();

                // Reads until the Packet reports a complete frame, the stream ends, or the
                // 5000-byte buffer is full. Each read appends at len, and the whole buffer so far
                // is handed to receive.
                while (!responsePacket.hasFrame() && ret >= 0) {
                    // 버퍼의 남은 공간만큼만 읽음
                    ret = instream.read(buf, len, buf.length - len);
                    if (ret > 0) {
                        len += ret;
                        responsePacket.receive(buf, len);
                        // A full buffer forces the loop to stop even without a complete frame.
                        if (len >= buf.length)
                            ret = -1;
                    }
                    Thread.sleep(10);
                }
                sock.close();
                // Cleared before any handler is posted so that a handler can start the next
                // request, as OvertimeFeeHandler does.
                requestThread = null;

                if (len > 0) {
                    byte[] msg = new byte[len];
                    System.arraycopy(buf, 0, msg, 0, len);
                    if (responsePacket.hasFrame()) {
                        // A nonzero command code in the reply is treated as a server error, with
                        // the reply text as its message.
                        errorCode = responsePacket.getCommandCode();
                        errorMessage = responsePacket.getText();
                        if (errorCode != 0) {
                            errorHandler.sendMessage(errorHandler.obtainMessage());
                        } else if (command == (byte) 71) {
                            extendDoneHandler.sendMessage(extendDoneHandler.obtainMessage());
                        } else if (command == (byte) 73) {
                            overtimeFeeHandler.sendMessage(overtimeFeeHandler.obtainMessage());
                        } else if (command == (byte) 74) {
                            feeListHandler.sendMessage(feeListHandler.obtainMessage());
                        } else if (command == (byte) 97) {
                            accountListHandler.sendMessage(accountListHandler.obtainMessage());
                        } else if (payStatus == 1 && command == (byte) 55) {
                            orderId = responsePacket.getIdField('7');
                            payUrl = responsePacket.getDataField('7');
                            payWebHandler.sendMessage(payWebHandler.obtainMessage());
                        } else if (payStatus == 3 && command == (byte) 56) {
                            resultCode = responsePacket.getHeaderField('8');
                            resultMessage = responsePacket.getLengthPrefixedField('8');
                            payResultHandler.sendMessage(payResultHandler.obtainMessage());
                        } else {
                            errorHandler.sendMessage(errorHandler.obtainMessage());
                        }
                    } else {// if (responsePacket.hasFrame())
                        // Bytes arrived but never formed a complete frame.
                        errorCode = 253;
                        errorMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
                        errorHandler.sendMessage(errorHandler.obtainMessage());
                    }
                } else {  // if (len > 0)
                    // The connection closed before any byte arrived.
                    errorCode = 252;
                    errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
                    errorHandler.sendMessage(errorHandler.obtainMessage());
                }
            } catch (Throwable thr) {
                // Any I/O failure or interruption closes the socket, frees the request slot and
                // reports a lost connection.
                requestThread = null;
                try { sock.close(); } catch (Throwable closeError) { }
                errorCode = 252;
                errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
                errorHandler.sendMessage(errorHandler.obtainMessage());
            }
        }
    }

    ////////////////////////////
    // common functions       //
    ////////////////////////////
    public void showAlert(String alertMsg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(alertMsg);
        alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        alertbox.show();
    }


    // 명령 코드에 맞는 패킷을 만들어 서버로 요청
    public boolean sendCommand(byte cmdCode) {
        // Each call replaces the progress dialog; the handler that receives the reply dismisses
        // it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            errorCode = 0;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
            progressDialog.show();
            // Only one request runs at a time. While one is active, this command is dropped, but
            // the dialog is still shown and true is returned.
            if (requestThread != null) {
                return true;
            }

            Packet packet = new Packet();

            // Command 0 returns false without starting a thread.
            if (cmdCode == (byte) 0) {
                return false;
            } else if (cmdCode == (byte) 71) {
                packet.buildOrderMessage(AppState.areaCode, AppState.boxNo, termType, term, AppState.couplePhone, orderId);
            } else if (cmdCode == (byte) 73) {
                packet.buildBoxNoMessage(AppState.areaCode, AppState.boxNo);
            } else if (cmdCode == (byte) 97) {
                packet.buildAreaCodeMessage(AppState.areaCode);
            } else if (cmdCode == (byte) 74) {
                packet.buildBoxUserMessage(AppState.areaCode, AppState.boxNo, AppState.phoneNumber);
            }

            requestThread = new RequestThread(packet, cmdCode);
            requestThread.start();

        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("mprivate", "OnPause Start");
        Log.i("mprivate", "OnPause End");
    }
}
