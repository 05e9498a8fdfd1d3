/*
 * Main locker menu screen: it enables or disables its menu buttons from server replies and opens
 * the matching screen when one is tapped. On each resume it checks Bluetooth and beacon
 * availability. Then, depending on whether a push token and a site code exist, it starts push
 * registration, shows a reduced menu, or sends the locker in-use request. Requests run one at a
 * time on ServerRequestThread over a TCP socket, which stores the reply in shared fields and posts
 * to the handler for that command on the main thread. Replies chain: token registration (96) leads
 * to the in-use request (65), whose handler sets the buttons and then asks for the notice (-94),
 * whose handler may show a notice dialog.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.altbeacon.beacon.BeaconManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Implementing View.OnClickListener lets one onClick route every menu button and the area name
 * text; the touch listeners set in onCreate only swap drawables.
 */
public class mLockerPrivateActivity extends Activity
                                    implements View.OnClickListener {

    /**
     * Number of records in the last in-use reply; besides sizing the parse loop, a count of zero
     * keeps myButton disabled even when lockers are available.
     */
    public int             lockerCount = 0;

    /**
     * These three hold the one-character flags at the end of the in-use reply; only "Y" enables
     * the matching button, so the initial empty string counts as off.
     */
    public String          deliveryAvailable="";
    public String          lockerAvailable="";
    public String          nfcAvailable="";

    SharedPreferences                prefs;
    SharedPreferences.Editor         editor;

    /**
     * Copied from AppState.groupName on every resume and shown in the header text.
     */
    String                 areaName = "";
    /**
     * True from when the notice dialog is built until its confirm button is pressed, so a repeated
     * notice reply cannot stack a second dialog over the first.
     */
    boolean                noticeShowing = false;

    /**
     * Parallel arrays indexed by record position in the in-use reply. They start with 10 slots,
     * and ensureLockerCapacity grows them all when the count is larger. Slots at or past
     * lockerCount keep values from an earlier reply, or null.
     */
    public String[]        lockerNumbers = new String[10];
    public String[]        areaNames = new String[10];
    public String[]        routineCodes = new String[10];
    public String[]        storeNames = new String[10];
    public String[]        lockerTypes = new String[10];
    public String[]        lockerUsers = new String[10];
    public String[]        storeCodes = new String[10];
    public String[]        floors = new String[10];
    public String[]        managePermissions = new String[10];
    public String[]        useEnds = new String[10];
    public String[]        detailAdmins = new String[10];

    /**
     * All four handlers are created in onCreate on the main thread, so messages posted from the
     * request thread run on the UI thread, where they may touch views and dialogs.
     */
    ErrorHandler           errorHandler = null;
    NoticeHandler          noticeHandler = null;
    LockerInUseHandler     inUseHandler = null;
    StatusHandler          statusHandler = null;

    /**
     * Non-null while a request is in flight: requestServer assigns it before starting the thread
     * and the thread clears it. Being volatile makes the worker's clearing visible to the main
     * thread's next requestServer call.
     */
    volatile ServerRequestThread    requestThread = null;
    /**
     * Set by the worker before it posts a message. Values 252 to 254 are set locally for network
     * failures; otherwise it is the reply's command code, where only 0 counts as success.
     */
    int                    responseCode;
    String                 errorMessage;
    String                 noticeFlag = "";

    LinearLayout           mainLayout;
    Dialog                 noticeDialog = null;
    long                   currentTime;

    ProgressDialog         progressDialog = null;

    BroadcastReceiver      tokenReceiver;
    /**
     * Replaced by each request thread and read by the handler the reply is posted to; a later
     * request overwrites it, so handlers read it only inside handleMessage.
     */
    Packet                 responsePacket = null;
    SimpleDateFormat       dateFormat;
    String                 todayDate = "";
    /**
     * Id of the last notice parsed by NoticeHandler. It is compared with the stored id in
     * showNotice and saved when the notice is confirmed.
     */
    String                 serverNoticeId = "";

    Button                 myButton, newButton, nfcButton, checkButton, confirmButton, settingButton, deliveryButton, currentButton;
    TextView               areaNameText, dateCheckText, noticeText, checkText, guideText;

    /**
     * App-wide default preferences, read here for the push switch.
     */
    private SharedPreferences  defaultPrefs;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Tapping empty space in the main layout hides the soft keyboard.
        mainLayout  = (LinearLayout)findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
            }
        });

        myButton = (Button)findViewById(R.id.my_private);
        newButton = (Button)findViewById(R.id.new_private);
        deliveryButton = (Button)findViewById(R.id.delivery_private);
        currentButton = (Button)findViewById(R.id.current_private);
        nfcButton = (Button)findViewById(R.id.nfc_private);
        settingButton = (Button)findViewById(R.id.setting_private);
        areaNameText = (TextView)findViewById(R.id.area_name);
        dateCheckText = (TextView)findViewById(R.id.tv_date_chek);
        guideText = (TextView)findViewById(R.id.tv_guide_msg);

        // The guide text is set but hidden, and nothing in this class makes it visible again.
        guideText.setText("보관함 사용자의 구역 등록은 오른쪽 상단\n설정-구역설정에서 설정 가능합니다.");
        guideText.setVisibility(View.INVISIBLE);

        dateCheckText.setText("20190715");

        myButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        deliveryButton.setOnClickListener(this);
        currentButton.setOnClickListener(this);
        nfcButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        areaNameText.setOnClickListener(this);

        // statusHandler is created further down, still before onResume can send the first request.
        errorHandler  = new ErrorHandler();
        inUseHandler  = new LockerInUseHandler();
        noticeHandler  = new NoticeHandler();

        // The receiver object must exist before the three registerReceiver calls below.
        initTokenReceiver();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs and editor are reused for three preference files in turn; after onCreate they
        // point at the notice file.
        this.prefs = getSharedPreferences("token_registration", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        AppState.pushToken = this.prefs.getString("token_code", "");

        // Ad flags are read with a default of true, and FirstAdInstall is then written as false,
        // so only the first launch reads it as true.
        this.prefs = getSharedPreferences("Cashburger", Context.MODE_PRIVATE);
        if( this.prefs == null ) {
            AppState.isFirstAgreeAd     = true;
            AppState.isFirstAdInstall  = true;
        } else {
            AppState.isFirstAdInstall  = this.prefs.getBoolean("FirstAdInstall", true);
            AppState.isFirstAgreeAd     = this.prefs.getBoolean("FirstAgreeAd", true);
            SharedPreferences.Editor adEditor = this.prefs.edit();
            adEditor.putBoolean("FirstAdInstall", false);
            adEditor.commit();
        }
        AppState.usePush = defaultPrefs.getBoolean("usePUSH", true);
        defaultPrefs.getBoolean("ReqAd", true);

        this.prefs = getSharedPreferences("notice", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        // Notice state from earlier sessions: noticeCheck defaults to true, and the date and id
        // default to empty strings.
        AppState.noticeCheck = this.prefs.getBoolean("notice_check", true);
        AppState.noticeDate = this.prefs.getString("notice_date", "");
        AppState.noticeId = this.prefs.getString("notice_id", "");

        this.statusHandler = new StatusHandler();

        // The same receiver is registered for three actions; onDestroy removes it with one
        // unregister call.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("PushRegReady"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("PushRegGenerating"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("PushRegComplete"));

        // On press the pressed drawable is shown and on release the normal one returns. Returning
        // false leaves the event unconsumed, so the click still reaches onClick.
        myButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    myButton.setBackgroundResource(R.drawable.btn_menu1_soldier_touched);
                }
                if( event.getAction() == MotionEvent.ACTION_UP ) {
                    myButton.setBackgroundResource(R.drawable.btn_menu1_soldier);
                    return false;
                }
                return false;
            }
        });

        newButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    newButton.setBackgroundResource(R.drawable.btn_menu2_soldier_touched);
                }
                if( event.getAction() == MotionEvent.ACTION_UP ) {
                    newButton.setBackgroundResource(R.drawable.btn_menu2_soldier);
                    return false;
                }
                return false;
            }
        });

        currentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    currentButton.setBackgroundResource(R.drawable.btn_menu3_soldier_touched);
                }
                if( event.getAction() == MotionEvent.ACTION_UP ) {
                    currentButton.setBackgroundResource(R.drawable.btn_menu3_soldier);
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Each menu id starts its own screen. Ids with no branch, such as the area name text, do
     * nothing.
     */
    public void onClick(View v) {

        if( v.getId() == R.id.my_private ) {
            startActivity(new Intent(getApplicationContext(), LockerMyActivity.class));
        }
        else if( v.getId() == R.id.new_private ) {
            startActivity(new Intent(getApplicationContext(), LockerBoxSelectActivity.class));
        }
        else if( v.getId() == R.id.current_private ) {
            startActivity(new Intent(getApplicationContext(), LockerBoxStatusActivity.class));
        }
        else if( v.getId() == R.id.nfc_private ) {
            startActivity(new Intent(getApplicationContext(), LockerNFCActivity.class));
        }
        else if( v.getId() == R.id.setting_private ) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }
        else if( v.getId() == R.id.delivery_private ) {
            startActivity(new Intent(getApplicationContext(), LockerDeliveryFindActivity.class));
        }
    }

    public class LockerInUseHandler extends Handler {

        /**
         * Parses the in-use reply: a three-character locker count at offset 5, then that many
         * records from offset 8, then three one-character flags. Each record is a two-digit name
         * length n, n characters of area name, and fixed fields of 11, 3, 19, 19, 12, 1, 3, 4, 1
         * and 1 characters, 74 in all, so a record takes 76 + n characters. Example: two records
         * with six-character names take 82 each, so the flags sit at offsets 172, 173 and 174.
         */
        public void handleMessage(Message msg) {

            // Dismisses the spinner that requestServer showed for this request.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            String areaname    = "";
            String typecode    = "";
            String usercode    = "";
            String companycode = "";
            String status      = "";
            String usecode     = "";

            int    areaname_num;

            Log.i("demo_user", "LockerInUseHandler : " + responsePacket.getText());

            // The arrays are grown before the loop so that index i stays in range when the count
            // is above 10.
            lockerCount  = Integer.parseInt(responsePacket.readText(5, 3).trim());
            ensureLockerCapacity(lockerCount);

            int start_pos = 8;

            for( int i=0; i<lockerCount; i++ ) {
                // If reading a record throws, the catch puts start_pos back to recordStart. The
                // next record and the trailing flags are then read from that offset, and any
                // fields already stored at index i stay.
                int recordStart = start_pos;
                try {
                    // 2. 구역
                    areaname_num = Integer.parseInt(responsePacket.readText(start_pos, 2).trim());
                    start_pos = start_pos + 2;

                    areaname   = responsePacket.readText(start_pos, areaname_num).trim();
                    start_pos  = start_pos + areaname_num;

                    areaNames[i] = areaname;

                    // 3. 보관함 번호
                    usercode   = responsePacket.readText(start_pos, 11).trim();
                    start_pos  = start_pos + 11;

                    lockerNumbers[i] = usercode;

                    // 4. LOCKER 종류
                    typecode   = responsePacket.readText(start_pos, 3).trim();
                    start_pos  = start_pos + 3;

                    lockerTypes[i] = typecode;

                    // 5. 보관함 관리매장 코드
                    companycode = responsePacket.readText(start_pos, 19).trim();
                    start_pos   = start_pos + 19;

                    storeCodes[i] = companycode;

                    // 6. 보관함 관리매장 이름
                    areaname    = responsePacket.readText(start_pos, 19).trim();
                    start_pos   = start_pos + 19;

                    storeNames[i] = areaname;

                    // 7. 보관함 루틴코드
                    areaname    = responsePacket.readText(start_pos, 12).trim();
                    start_pos   = start_pos + 12;

                    routineCodes[i] = areaname;

                    // 9. 보관함 관리 권한
                    usercode   = responsePacket.readText(start_pos, 1).trim();
                    start_pos  = start_pos + 1;

                    managePermissions[i] = usercode;

                    // 10. 보관함 층
                    usercode   = responsePacket.readText(start_pos, 3).trim();
                    start_pos  = start_pos + 3;

                    floors[i] = usercode;

                    // 11. 보관함 사용자
                    typecode  = responsePacket.readText(start_pos, 4).trim();
                    start_pos = start_pos + 4;

                    lockerUsers[i] = typecode;

                    // 12. 보관함 상세 관리자 여부
                    companycode = responsePacket.readText(start_pos, 1).trim();
                    start_pos   = start_pos + 1;

                    detailAdmins[i] = companycode;

                    // 13. 사용 종료자
                    usecode   = responsePacket.readText(start_pos, 1).trim();
                    start_pos = start_pos + 1;

                    useEnds[i] = usecode;
                } catch(Exception e) {
                    // 읽기에 실패한 레코드는 시작 위치로 되돌린다
                    start_pos = recordStart;
                }
            }

            // 8. 현재 복도인지 사무실인지의 여부
            usercode   = responsePacket.readText(start_pos, 1).trim();
            start_pos  = start_pos + 1;
            lockerAvailable = usercode;

            // 9. MP 보관여부
            usercode   = responsePacket.readText(start_pos, 1).trim();
            start_pos  = start_pos + 1;
            deliveryAvailable = usercode;

            // 10. NFC 공유기 사용가능여부
            usercode   = responsePacket.readText(start_pos, 1).trim();
            start_pos  = start_pos + 1;
            nfcAvailable = usercode;

            // The current-status button is enabled on every successful in-use reply, whatever the
            // flags say.
            currentButton.setEnabled(true);
            currentButton.setBackgroundResource(R.drawable.btn_menu3_soldier);

            // With lockers available, newButton is on and myButton is on only when the user has
            // lockers. Example: flag "Y" with a count of 0 leaves myButton disabled and newButton
            // enabled. Any other flag disables both.
            if( lockerAvailable.equals("Y") ) {
                if( lockerCount > 0 ) {
                    myButton.setEnabled(true);
                    myButton.setBackgroundResource(R.drawable.btn_menu1_soldier);
                }
                else {
                    myButton.setEnabled(false);
                    myButton.setBackgroundResource(R.drawable.btn_menu1_disable);
                }

                newButton.setEnabled(true);
                newButton.setBackgroundResource(R.drawable.btn_menu2_soldier);
            }
            else {
                myButton.setEnabled(false);
                myButton.setBackgroundResource(R.drawable.btn_menu1_disable);

                newButton.setEnabled(false);
                newButton.setBackgroundResource(R.drawable.btn_menu2_disable);
            }

            if( deliveryAvailable.equals("Y") ) {
                deliveryButton.setEnabled(true);
                deliveryButton.setBackgroundResource(R.drawable.btn05parcel);
            }
            else {
                deliveryButton.setEnabled(false);
                deliveryButton.setBackgroundResource(R.drawable.btn05parcel_disable);
            }

            if( nfcAvailable.equals("Y") ) {
                nfcButton.setEnabled(true);
                nfcButton.setBackgroundResource(R.drawable.btn03nfc);
            }
            else {
                nfcButton.setEnabled(false);
                nfcButton.setBackgroundResource(R.drawable.btn03nfc_disable);
            }

            // Opens the my-locker screen automatically only once. isMyLockerOpened stays true until
            // onDestroy clears it, so later replies in the same activity do not open it again.
            if (AppState.isBeaconInRange && AppState.useBeaconAlways && AppState.isBluetoothOn && !AppState.isMyLockerOpened) {
                AppState.isMyLockerOpened = true;
                startActivity( new Intent( getApplicationContext(), LockerMyActivity.class ) );
            }

            // Asks for the notice next; its reply goes to NoticeHandler. The worker cleared
            // requestThread before posting this message, so this call is not blocked as a request
            // in flight.
            requestServer((byte) -94);
        }
    };

    public class NoticeHandler extends Handler {

        /**
         * Reply layout: a flag at offset 5; if it is Y or y, a six-character notice id at 6, a
         * three-digit length at 12, and the text from 15. Example: a length field of "120" makes
         * the text span offsets 15 to 134. Any other flag leaves the screen as is, and any
         * exception is swallowed, so no notice is shown.
         */
        public void handleMessage(Message msg) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Log.i("demo_user", responsePacket.getText());

            try {
                int nDatePos  = 6;
                int noticeLen = 0;

                noticeFlag = responsePacket.readText(5, 1).trim();
                if( noticeFlag.equals("Y") || noticeFlag.equals("y") ) {
                    serverNoticeId        = responsePacket.readText(nDatePos, 6).trim();
                    nDatePos = nDatePos + 6;

                    noticeLen = Integer.parseInt(responsePacket.readText(nDatePos, 3).trim());
                    nDatePos  = nDatePos + 3;

                    // The notice text is kept in AppState.noticeText, and showNotice puts it into
                    // the dialog.
                    AppState.noticeText    = responsePacket.readText(nDatePos, noticeLen).trim();
                    nDatePos  = nDatePos + noticeLen;

                    showNotice();
                }
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Handles the push-registration reply (96). Without a site code the menu is left in the same
     * reduced state onResume uses, with only delivery enabled. Otherwise it moves on to the in-use
     * request.
     */
    public class StatusHandler extends Handler {

        /**
         * siteCode is checked when the reply arrives, not when the registration request was sent.
         */
        public void handleMessage(Message msg) {
            if( progressDialog != null ) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if( AppState.siteCode.equals("")  ) {
                myButton.setEnabled(false);
                myButton.setBackgroundResource(R.drawable.btn_menu1_disable);

                newButton.setEnabled(false);
                newButton.setBackgroundResource(R.drawable.btn_menu2_disable);

                deliveryButton.setEnabled(true);
                deliveryButton.setBackgroundResource(R.drawable.btn05parcel);

                nfcButton.setEnabled(false);
                nfcButton.setBackgroundResource(R.drawable.btn03nfc_disable);

                currentButton.setEnabled(false);
                currentButton.setBackgroundResource(R.drawable.btn_menu3_disable);
            }
            else {
                requestServer((byte) 65);
            }
        }
    };

    public class ErrorHandler extends Handler {
        /**
         * For a server error errorMessage is the reply's text, and for a network failure it is the
         * message set by the worker.
         */
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showAlert(errorMessage);
        }
    };

    /**
     * Called by the token receiver after the new token is saved; requestServer builds the packet
     * from the current AppState.pushToken.
     */
    public void sendPushRegistration() {
        requestServer((byte) 96);
    }

    /**
     * Grows all eleven record arrays together to size. Arrays.copyOf keeps existing entries and
     * pads with null. It never shrinks them, so counts up to 10 keep the original arrays, and the
     * three-digit count field caps size at 999.
     */
    private void ensureLockerCapacity(int size) {
        if( size <= lockerNumbers.length )
            return;
        lockerNumbers     = Arrays.copyOf(lockerNumbers, size);
        areaNames         = Arrays.copyOf(areaNames, size);
        routineCodes      = Arrays.copyOf(routineCodes, size);
        storeNames        = Arrays.copyOf(storeNames, size);
        lockerTypes       = Arrays.copyOf(lockerTypes, size);
        lockerUsers       = Arrays.copyOf(lockerUsers, size);
        storeCodes        = Arrays.copyOf(storeCodes, size);
        floors            = Arrays.copyOf(floors, size);
        managePermissions = Arrays.copyOf(managePermissions, size);
        useEnds           = Arrays.copyOf(useEnds, size);
        detailAdmins      = Arrays.copyOf(detailAdmins, size);
    }

    /**
     * The OK listener is empty; the builder's positive button closes the dialog by itself.
     */
    public void showAlert(String alertmsg)
    {
        android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(this);
        alertbox.setMessage(alertmsg);
        alertbox.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    }
                });
        alertbox.show();
    }

    /**
     * Performs one request/response exchange off the UI thread and reports only through the
     * handlers. Clearing requestThread before a reply is posted is what lets requestServer start
     * the next request, even from that reply's handler.
     */
    class ServerRequestThread extends Thread {
        /**
         * packet is built by requestServer. cmdCode is used only after the reply, to choose which
         * handler receives it.
         */
        Packet packet;
        byte cmdCode = 0;

        public ServerRequestThread(Packet packet, byte command) {
            this.packet = packet;
            cmdCode = command;
        }

        public void run() {
            // Host and port are read from AppState when the thread runs, not when the request is
            // built.
            String urlStr = AppState.lockerServerHost;
            int    PortNum = AppState.lockerServerPort;

            Socket sock = new Socket();
            try {
                // 20-second connect timeout; setSoTimeout gives each read the same limit.
                sock.connect(new InetSocketAddress(urlStr, PortNum ), 20000);
                sock.setSoTimeout(20000);
            } catch( Throwable t ) {
                // On connect failure the worker reports 254 and clears requestThread. The check
                // that follows reads that shared field and so skips sending.
                responseCode = 254;
                errorMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
                errorHandler.sendMessage(errorHandler.obtainMessage());
                requestThread=null;
            }
            // After a successful connect this check passes because requestServer assigned
            // requestThread before calling start.
            if( requestThread!=null )
            {
                try {
                    OutputStream outstream = sock.getOutputStream();
                    outstream.flush();
                    int len;
                    outstream.write(packet.getBuffer()); // send packet to server
                    InputStream instream = sock.getInputStream();
                    byte accept_buf[] = new byte[5000];
                    len=0;
                    int l;
                    l=0;
                    responsePacket = new Packet();
                    // Reading stops when the packet reports a full frame, the stream ends, or the
                    // 5000-byte buffer is full (l is forced to -1).
                    while( !responsePacket.hasFrame() && l >= 0 ) {
                        // Each read fills only the free tail of the buffer, and receive is given
                        // the whole buffer with the running length, so the packet sees all bytes
                        // so far each time.
                        l = instream.read(accept_buf, len, accept_buf.length - len);
                        if( l > 0 ) {
                            len += l;
                            responsePacket.receive(accept_buf, len);
                            if( len >= accept_buf.length )
                                l = -1;
                        }
                        // A 10 ms pause between reads, also taken after the read that completes
                        // the frame.
                        Thread.sleep(10);
                    }
                    sock.close();
                    // requestThread is cleared before any message is posted, so a handler can
                    // start the next request straight away.
                    requestThread = null;
                    if( len > 0 ) {
                        byte buf[] = new byte[len];
                        System.arraycopy(accept_buf, 0, buf, 0, len);
                        // Bytes arrived but no complete frame was found: reported as 253, damaged
                        // data.
                        if( responsePacket.hasFrame() ) {
                            responseCode = responsePacket.getCommandCode();
                            errorMessage = responsePacket.getText();
                            // A nonzero command code in the reply sends the reply's own text to
                            // the error dialog.
                            if( responseCode!=0 ) {
                                errorHandler.sendMessage(errorHandler.obtainMessage()); // 서버에러를 전송함.
                            }
                            else {
                                // Success dispatch: 65 goes to inUseHandler, 96 to statusHandler
                                // and -94 to noticeHandler. Any other command, even with a 0
                                // response code, goes to errorHandler.
                                if (cmdCode == 65) {
                                    inUseHandler.sendMessage(inUseHandler.obtainMessage());
                                }
                                else if (cmdCode == 96) {
                                    statusHandler.sendMessage(statusHandler.obtainMessage());
                                }
                                else if (cmdCode == -94) {
                                    noticeHandler.sendMessage(noticeHandler.obtainMessage());
                                }
                                else
                                    errorHandler.sendMessage(errorHandler.obtainMessage());
                            }
                        }
                        else {
                            responseCode = 253;
                            errorMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
                            errorHandler.sendMessage(errorHandler.obtainMessage());
                        }
                    }
                    else {
                        responseCode = 252;
                        errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
                        errorHandler.sendMessage(errorHandler.obtainMessage());
                    }
                } catch( Throwable t ) {
                    // Any exception after connecting, such as a read timeout or a lost stream,
                    // closes the socket and reports 252.
                    requestThread = null;
                    try { sock.close(); } catch (Throwable closeError) { }
                    responseCode = 252;
                    errorMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
                    errorHandler.sendMessage(errorHandler.obtainMessage());
                }
            }
        }
    }

    /**
     * Dismisses any old spinner and shows a new one before checking for a running request. If a
     * request is in flight it returns true without sending, and the handler that receives the
     * running reply dismisses this new spinner. A code of 0 returns false before any thread
     * starts. Codes other than 65, 96 and -94 send the packet as constructed. Every other path,
     * including a caught exception, returns true.
     */
    public boolean requestServer( byte cmdCode ) {
        // 서버에 요청을 보내는 쓰레드를 시작한다.
        if( progressDialog != null)
            progressDialog.dismiss();

        try {
            // Cleared so an earlier request's code is not left in place while this one runs.
            responseCode = 0;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
            progressDialog.show();
            if( requestThread != null)
            {
                // 서버로부터 아직 정보를 받지 않았다.
                return true;
            }
            Packet packet = new Packet();
            if( cmdCode == 0 )
                return false;
            else if( cmdCode == 65 ) {
                // The in-use request carries the phone number, beacon ids, group and site codes,
                // plus the fixed values '1' and 'Y'.
                packet.buildBeaconPhoneMessage(AppState.phoneNumber, AppState.beaconUuid, AppState.beaconMajor, AppState.beaconMinor, AppState.groupCode, AppState.siteCode, '1', 'Y');
            }
            else if( cmdCode == 96 ) {
                packet.buildAppTokenMessage(AppState.phoneNumber, AppState.usePush, "mPrivateLocker", AppState.pushToken);
            }
            else if( cmdCode == -94 ) {
                packet.buildSiteGroupPhoneMessage(AppState.siteCode, AppState.groupCode, AppState.phoneNumber);
            }
            // Assigned before start so that the thread's check after connecting sees a non-null
            // field.
            requestThread = new ServerRequestThread(packet, cmdCode);
            requestThread.start();
        }
        catch( Throwable t ) {t.printStackTrace();}
        return true;
    }

    @Override
    public void onResume() {
        // Runs again each time the screen returns to the front, so the whole request chain repeats
        // on every resume.
        super.onResume();

        // checkBluetooth sets isBluetoothChecked to true, so later resumes skip the Bluetooth
        // prompt while that flag stays true.
        if (AppState.isBluetoothChecked != true)
            checkBluetooth();

        try {
            // Bluetooth availability is checked again on every resume. If the beacon library
            // throws, a toast is shown and the screen finishes.
            if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                AppState.isBluetoothOn = false;
            }
            else {
                AppState.isBluetoothOn = true;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "비콘 인증 수행 불가능", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Payment flags in AppState are reset whenever this menu comes back to the front.
        AppState.isPayOk = false;
        AppState.payAmount = 0;
        AppState.isPaid = false;
        AppState.fromAccountSelType = false;
        // The header shows the current group name, which may have changed in the settings screen.
        areaName = AppState.groupName;
        areaNameText.setText(areaName);

        // Order matters. Without a push token the registration service starts and the menu waits
        // for PushRegComplete. Without a site code the reduced menu is shown. Only when both are
        // present is the in-use request sent.
        if( AppState.pushToken.equals("") ) {
            startRegistration();
        }
        else if( AppState.siteCode.equals("") ) {
            myButton.setEnabled(false);
            myButton.setBackgroundResource(R.drawable.btn_menu1_disable);

            newButton.setEnabled(false);
            newButton.setBackgroundResource(R.drawable.btn_menu2_disable);

            deliveryButton.setEnabled(true);
            deliveryButton.setBackgroundResource(R.drawable.btn05parcel);

            nfcButton.setEnabled(false);
            nfcButton.setBackgroundResource(R.drawable.btn03nfc_disable);

            currentButton.setEnabled(false);
            currentButton.setBackgroundResource(R.drawable.btn_menu3_disable);
        }
        else {
            requestServer((byte)65);
        }
    }

    /**
     * Request code 1 is for the enable-Bluetooth screen. A RuntimeException from the availability
     * check is treated as no Bluetooth LE and sets isBluetoothOn to false.
     */
    private void checkBluetooth() {
        // Set first so the prompt is not repeated on later resumes, even when the availability
        // check throws.
        AppState.isBluetoothChecked = true;

        try{
            if(!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // isBluetoothOn is left unchanged here; onResume sets it right after this call
                // from a second availability check.
                startActivityForResult(enableBtIntent, 1);
            }
            else {
                AppState.isBluetoothOn = true;
                return;
            }
        } catch (RuntimeException e) {
            AppState.isBluetoothOn = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("블루투스 LE를 사용할 수 없습니다.");
            builder.setMessage("죄송합니다. 이장치는 Bluetooth LE를 지원하지 않습니다.");
            builder.setPositiveButton(android.R.string.ok,null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            builder.show();
        }
    }

    private boolean checkPlayServices() {
        // Returns true only when the result is SUCCESS. A recoverable problem shows the library's
        // dialog with request code 9000; otherwise the screen finishes. Both failure paths return
        // false, so startRegistration starts no service.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }
            else {
                Log.d("test_user", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Runs when the menu screen is destroyed; the flags it clears are read by the next
        // instance and the beacon service.
        super.onDestroy();

        // Clearing isMyLockerOpened lets the next instance open the my-locker screen
        // automatically again.
        AppState.isMyLockerOpened = false;

        // The beacon service is stopped only when useBeaconAlways is false.
        if( !AppState.useBeaconAlways ) {
            //beacon service stop
            stopService( new Intent(this, BeaconServiceUser.class) );
            // Marks the service as stopped in AppState.
            AppState.isBeaconServiceRunning = false;
        } else {
            // With the beacon service kept running, only the launched flag is cleared.
            AppState.isAppLaunched = false;
        }
        // One call removes the receiver from all three actions it was registered for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    }

    /**
     * The receiver from initTokenReceiver handles the PushRegComplete broadcast and its "token"
     * extra. Without Play services no service starts and the menu keeps its current state.
     */
    public void startRegistration() {
        if( checkPlayServices() ) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    public void showNotice() {

        // Re-reads the notice file so the comparison uses the values last saved, not those read in
        // onCreate. It also points editor at that file for the confirm button.
        this.prefs = getSharedPreferences("notice", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        AppState.noticeDate = this.prefs.getString("notice_date", "");
        AppState.noticeId = this.prefs.getString("notice_id", "");

        // The date is formatted as yyyy-MM-dd, the same format the confirm button saves, so the
        // stored and current dates compare as strings.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        currentTime = System.currentTimeMillis();
        todayDate = dateFormat.format(currentTime);

        Log.i("demo_user", "Noticeid : " + AppState.noticeId + "\n");
        Log.i("demo_user", "strNoticeDate 시간 : " + todayDate + "\n");
        Log.i("demo_user", "m_sNoticeDate 시간 : " + AppState.noticeDate + "\n");
        Log.i("demo_user", "공지여부 : " + AppState.noticeCheck + "\n");

        // The dialog shows if the box was left unticked, the stored date is not today, or the
        // stored id differs from the server's. Example: ticked today with the same id shows
        // nothing; on the next day the date differs and the notice shows again.
        if (  (!AppState.noticeCheck || !AppState.noticeDate.equals(todayDate)
                || !AppState.noticeId.equals(serverNoticeId))) {
            if( noticeShowing==false ) {
                noticeShowing = true;
                noticeDialog = new Dialog(this);
                noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                noticeDialog.setContentView(R.layout.notice_dlg);

                confirmButton = (Button)noticeDialog.findViewById(R.id.btn_confirm);
                checkButton = (Button)noticeDialog.findViewById(R.id.btn_check);

                // The flag starts from what the box shows, so an untouched box lets the notice show again.
                AppState.noticeCheck = AppState.noticeCheck && AppState.noticeDate.equals(todayDate);
                if (AppState.noticeCheck)
                    checkButton.setBackgroundResource(R.drawable.icon_check);
                else
                    checkButton.setBackgroundResource(R.drawable.icon_not_check);

                checkText = (TextView)noticeDialog.findViewById(R.id.text_check);

                noticeText = (TextView)noticeDialog.findViewById(R.id.text_notice);
                noticeText.setText(AppState.noticeText);
                noticeText.setMovementMethod(new ScrollingMovementMethod());

                // Confirm saves the box state, today's date and the notice id, and clears
                // noticeShowing so a later reply can show a dialog again.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        noticeShowing = false;

                        editor.putBoolean("notice_check", AppState.noticeCheck);
                        editor.putString("notice_date", todayDate);
                        editor.putString("notice_id", serverNoticeId);
                        editor.commit();

                        noticeDialog.dismiss();
                    }
                });

                // The box and its label both flip noticeCheck and the icon. Nothing is saved until
                // confirm is pressed.
                checkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AppState.noticeCheck) {
                            AppState.noticeCheck = false;
                            checkButton.setBackgroundResource(R.drawable.icon_not_check);
                        } else {
                            AppState.noticeCheck = true;
                            checkButton.setBackgroundResource(R.drawable.icon_check);
                        }
                    }
                });

                checkText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AppState.noticeCheck) {
                            AppState.noticeCheck = false;
                            checkButton.setBackgroundResource(R.drawable.icon_not_check);
                        } else {
                            AppState.noticeCheck = true;
                            checkButton.setBackgroundResource(R.drawable.icon_check);
                        }
                    }
                });
                noticeDialog.show();
            }
        }
}


    /**
     * Ready and Generating are received but ignored. On PushRegComplete the token goes into
     * AppState.pushToken and the push registration request (96) is sent.
     */
    public void initTokenReceiver() {
        // The token is saved under token_code in the token_registration file, the key onCreate
        // reads, so later launches with a stored token skip registration in onResume.
        this.tokenReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("PushRegReady") || action.equals("PushRegGenerating")) {

                } else if (action.equals("PushRegComplete")) { //gcm 등록 완료 후
                    SharedPreferences.Editor tokenEditor = getSharedPreferences("token_registration", Context.MODE_PRIVATE).edit();
                    AppState.pushToken = intent.getStringExtra("token");
                    tokenEditor.putString("token_code", AppState.pushToken);
                    tokenEditor.commit();

                    sendPushRegistration();
                }
            }
        };
    }
}
