/*
 * Shows the use status of one group's locker boxes as a grid of numbered buttons. On start it asks
 * the server for the group list (command 76), and each spinner selection then asks for that
 * group's box status (command 23). Each request runs on a RequestThread that exchanges one framed
 * Packet over a TCP socket, leaves the reply in the shared packet field with responseCode and
 * responseMessage, and posts to one of three Handlers made on the UI thread. GroupListHandler
 * fills the spinner, BoxStatusHandler parses the layout and per-box flags and then rebuilds the
 * grid, and ErrorHandler shows the message. Only one request runs at a time, tracked by the
 * volatile requestThread field.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

//박스 사용상태를 화면에 표시하는 class
public class LockerBoxStatusActivity extends Activity implements View.OnClickListener{

	/**
	 * The adapter is built on groupNameList itself, so its clear() also empties that list.
	 */
	ArrayAdapter<String> groupAdapter;

	LinearLayout mainLayout;
	Button leftButton, rightButton, homeButton, registrationButton;
	TextView timeLockerText;
	
	public boolean allBoxesUsed;
	
	int groupCount=0;
	public String lockerType;   //Locker type
	/**
	 * Holds at most 20 sizes, like extraSizes. A reply with a larger count throws inside the
	 * parse, and that exception is caught there, so the fields after it are not read.
	 */
	public int[] boxSizes = new int[20];
	public int boxSizeCount=0;
	public int[] extraSizes = new int[20];
	public int extraSizeCount=0;
	/**
	 * One 3-digit value per box from the status reply, indexed like boxButtons.
	 */
	public int[] boxCounts = new int[300];
	
	/**
	 * Parallel with groupNames: entry i of each belongs to spinner position i. Only the first
	 * groupCount entries are filled and the rest are empty strings.
	 */
	String[] groupCodes = new String[300];
	String[] groupNames = new String[300];
	ArrayList<String> groupNameList = new ArrayList<String>();
	/**
	 * Starts at 1 and is replaced only by a status reply whose count passes the range check in
	 * BoxStatusHandler.
	 */
	public int boxTotal=1;    //총 박스 갯수
	public int boxNeeded;
	public String areaInfo;     //지역정보
	Spinner groupSpinner;
	Button previousButton;
	/**
	 * Its 300 slots also bound how many boxes a status reply may declare.
	 */
	Button boxButtons[] = new Button[300];

	int selectedGroup=0;
	/**
	 * Indexes boxLayouts, the rows. The arrow buttons step it between 0 and maxBoxIndex, and every
	 * status reply resets it to 0.
	 */
	public int currentBox=0;
	public int  boxRowCount, boxColumnCount;     

	LinearLayout[] boxLayouts = new LinearLayout[300];

	BoxStatusHandler boxStatusHandler = null;
	ErrorHandler errorHandler = null;
	GroupListHandler groupListHandler = null;
	/**
	 * The worker thread writes this field and sendRequest on the UI thread reads it. It is
	 * non-null while a request is in flight.
	 */
	volatile RequestThread requestThread = null;
	ProgressDialog progressDialog = null;
	/**
	 * Holds the latest reply. The worker replaces it before reading, and the handlers read it only
	 * after they are posted.
	 */
	Packet packet = null;		

	/**
	 * Reset to 0 for each request. It then holds the reply's command code, or 252, 253 or 254 for
	 * local failures.
	 */
	int responseCode;
	String responseMessage;

	public int boxWidth, boxHeight;
	public int rentedBoxCount=0;   // 사용 box count
	public int pendingBoxCount=0;    // pending box count
	public int freeBoxCount, totalBoxCount, usedBoxCount, reservedBoxCount;

	public int maxBoxIndex=1;
	/**
	 * Only the first boxTotal entries are meaningful.
	 */
	public int[] boxUsedFlags = new int[500];  //각 Box별 사용 상태 (1: 사용중)
	
	@Override    	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_locker_status);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the empty layout hides the soft keyboard.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
			}
		});	


		AppState.getScreenWidth(this);
		AppState.getScreenHeight(this);


		TextView menuText = (TextView)findViewById(R.id.menu_name);
		TextView infoText = (TextView)findViewById(R.id.info_msg);
		TextView groupText = (TextView)findViewById(R.id.tv_groupname);

		timeLockerText = (TextView)findViewById(R.id.tv_time_locker);
		homeButton = (Button)findViewById(R.id.home_private);
		leftButton = (Button)findViewById(R.id.button_left);
		rightButton = (Button)findViewById(R.id.button_right);
		registrationButton= (Button)findViewById(R.id.btn_registration);
		
		
		homeButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		registrationButton.setOnClickListener(this);
		
		homeButton.setBackgroundResource(AppState.siteIconId);
		
		previousButton = (Button)findViewById(R.id.btn_previous);  // 이전 버튼
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();                 
			}
		}); 

		groupSpinner = (Spinner)findViewById(R.id.spiner_groupname);
		groupAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, groupNameList);
		groupSpinner.setAdapter(groupAdapter);
		groupAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){          // spiner 선택 시 event 발생 처리코드 
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
						selectedGroup = groupSpinner.getSelectedItemPosition();
						// The selected group's code goes into AppState.areaCode, which the
						// status request built below sends. A Spinner also reports its first
						// selection once items appear, so loading the group list triggers a status
						// request for group 0.
						AppState.areaCode  = groupCodes[selectedGroup];
						AppState.areaName = groupNames[selectedGroup];
						sendRequest((byte) 23);  //box 상태 요청
			}
            
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			
			}
        });
		
		
		
		
		FrameLayout fl1 = (FrameLayout)findViewById(R.id.framelayout_box);
		FrameLayout fl2 = (FrameLayout)findViewById(R.id.framelayout_box_second);
		FrameLayout fl3 = (FrameLayout)findViewById(R.id.framelayout_box_third);
		FrameLayout fl4 = (FrameLayout)findViewById(R.id.framelayout_box_forth);
		
		// The handlers are made here, on the UI thread, so their handleMessage runs there and may
		// change views. They must exist before the request below, because its worker posts to
		// them.
		errorHandler = new ErrorHandler();
		groupListHandler = new GroupListHandler();
		boxStatusHandler = new BoxStatusHandler();


		// 그룹 목록 요청
		currentBox = 0;
		// Only the group list is requested here. The box status follows from the spinner selection
		// once the list loads.
		sendRequest((byte) 76);

	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.home_private) {
			startActivity(new Intent(getApplicationContext(), mLockerPrivateActivity.class));
			finish();
		}else if(v.getId() == R.id.button_left) {
			// Left stops at row 0 and right stops at maxBoxIndex. Each step repaints the buttons
			// and shows the row at the new index.
			if(currentBox > 0 ) {
				currentBox--;
				refreshBoxViews();
			}

			
		}else if(v.getId() == R.id.button_right) {
			if(currentBox < maxBoxIndex) {
				currentBox++;
				refreshBoxViews();
			}
			
		}else if(v.getId() == R.id.btn_registration) {
			
			// Registration only closes this screen.
			finish();
		}
		
	}
	

	@Override
	public void onResume() {
		super.onResume();

	}


	//alert message 표시
	public void showAlert(String alertmsg){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertmsg);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
		 //No action or redirect to any activity
		}
		});
		alertbox.show();
	}



	// 서버 요청 전송 (76: 그룹 목록, 23: box 상태)
	public boolean sendRequest(byte commandCode) {

		// Any earlier dialog is closed first so only one spinner shows. Both branches below build
		// the same dialog and reset responseCode.
		if(progressDialog!=null) {
			progressDialog.dismiss();
		}

		try {
			if( commandCode == 23) {
			
				responseCode = 0;

				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
				progressDialog.show();
			
		
			} else {   //기타
			
				responseCode = 0;
	
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
				progressDialog.show();
		
			}

			// While a request is in flight, a new call only shows the dialog and sends nothing.
			// That dialog is closed by whichever handler the running request posts to.
			if(requestThread!=null) {
				return true;
			}

			// This local shadows the packet field, so the outgoing message never replaces the
			// reply kept there.
			Packet packet = new Packet();

			// Command 0 returns false after the dialog has already been shown.
			if(commandCode==0) {
				return false;
			} else if( commandCode == 76) {
				packet.buildGroupSiteMessage(AppState.groupCode, AppState.siteCode);
			} else if( commandCode == 23) {
				packet.buildAuthCodeMessage('L', AppState.areaCode, AppState.phoneNumber, "");
			} 
			// The field is set before start, so a call arriving before this thread ends is turned
			// away above.
			requestThread = new RequestThread(packet, commandCode);
			requestThread.start();
			return true;

		} catch(Throwable ex) {
			ex.printStackTrace();                               
		}
		// A throwable above is only printed, and true is still returned.
		return true;

	}


	public void refreshBoxViews() {

		// Every button is reset to empty first, so flags from an earlier reply leave no trace;
		// each box flagged 1 is then marked used. Needs initBoxes to have made buttons for
		// boxTotal boxes.
		for(int i=0; i<boxTotal; i++) {
			boxButtons[i].setBackgroundResource(R.drawable.box_empty);
		}

		for(int i=0; i<boxTotal; i++) {
			if(boxUsedFlags[i]==1) {
				boxButtons[i].setBackgroundResource(R.drawable.box_used);
			}
		}
		
		// Needs initBoxes to have built a row at index currentBox.
		boxLayouts[currentBox].setVisibility(View.VISIBLE);

		
	}
	
	 public void initBoxes() {  
		int frameIndex = 0;
		// Zero or negative columns would divide by zero below, and more boxes than boxButtons
		// slots would overrun it. Either case leaves the old grid in place.
		if(boxColumnCount <= 0 || boxTotal < 0 || boxTotal > boxButtons.length) {
			return;
		}
		// A partial last row is laid out too: 25 boxes in 4 columns give 7 rows, the last with one
		// button.
		int cnt = Math.min((boxTotal+boxColumnCount-1)/boxColumnCount, boxLayouts.length);
		// The grid is rebuilt from scratch each time: the frame's old children are removed and a
		// new button is made for every box.
		LinearLayout grid = new LinearLayout(this);
		grid.setOrientation(LinearLayout.VERTICAL);
		FrameLayout frame = (FrameLayout)findViewById(R.id.framelayout_box);
		frame.removeAllViews();
		frame.addView(grid);
		for(int i=0; i<boxTotal; i++) {
			boxButtons[i] = new Button(this);
		}
		
		
		for(int index=0; index<cnt; index++) {

			LinearLayout groupLayout = null;

			groupLayout = boxLayouts[index] = new LinearLayout(this);

			// Each row is as tall as one square button: the screen width split by the column
			// count, less the boxgap dimension. A 1080-pixel screen with 4 columns gives 270 minus
			// the gap.
			groupLayout.setLayoutParams(new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, AppState.getScreenWidth(this)/boxColumnCount-DisplayFormat.dimenToInt(this,R.dimen.boxgap) ));
			

			// frameIndex runs across all rows, so buttons fill rows left to right in box order,
			// and the second test ends the last row early.
			for(int i=0; i<boxColumnCount && frameIndex<boxTotal; i++) {
				Button boxButton = boxButtons[frameIndex];

				if(boxButton.getParent()!=null) {
					((LinearLayout)boxButton.getParent()).removeView(boxButton);
				}
				
				//add box to layout
				boxButton.setWidth(AppState.getScreenWidth(this)/boxColumnCount-DisplayFormat.dimenToInt(this,R.dimen.boxgap));
				boxButton.setHeight(AppState.getScreenWidth(this)/boxColumnCount-DisplayFormat.dimenToInt(this,R.dimen.boxgap));
				boxButton.setTextSize(DisplayFormat.dimenToInt(this,R.dimen.textBoxNum));
				// Labels are 1-based, while the indexes into boxButtons and boxUsedFlags are
				// 0-based.
				boxButton.setText(""+(frameIndex+1));
				
				groupLayout.addView(boxButton);

				frameIndex++;
		
			}
			grid.addView(groupLayout);
		}
		refreshBoxViews();
	 }




	public class BoxStatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if(progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			int fullBoxCount = 0 ;

			// Flags are cleared for the old boxTotal before parsing, so any box the reply leaves
			// unread shows as empty.
			for(int ll=0;ll<boxTotal;ll++)   //초기값 넣기 
				boxUsedFlags[ll] = 0;

			Log.i("LockerBoxStatus", "패킷 : "+ packet.getText() );
			
			try {
				
				// After a 5-character header: a 3-digit total, then 2-digit columns, rows, needed
				// and size count. The sizes start at 17, skipping one character at 16.
				int parsedTotal = Integer.parseInt(packet.readText(5, 3).trim());
				int parsedColumns = Integer.parseInt(packet.readText(8, 2).trim());  //column 수
				// boxTotal and boxColumnCount change only after this check, so a reply out of
				// range keeps the previous grid size.
				if(parsedTotal < 0 || parsedTotal > boxButtons.length || parsedColumns <= 0) {
					throw new IllegalArgumentException("box count out of range");
				}
				boxTotal = parsedTotal;
				boxColumnCount = parsedColumns;
				boxRowCount = Integer.parseInt(packet.readText(10, 2).trim());  //row 수
				boxNeeded = Integer.parseInt(packet.readText(12, 2).trim());
				boxSizeCount = Integer.parseInt(packet.readText(14, 2).trim());
		
				int pos = 17;
				// Each size is 3 digits plus a separator. With 2 sizes they sit at 17 and 21, and
				// the extra count at 25; that count also skips a separator, so the first extra
				// size is at 28.
				for(int i=0; i<boxSizeCount; i++) {
					boxSizes[i] = Integer.parseInt(packet.readText(pos,3).trim());
					pos+=4;
				}
				extraSizeCount = Integer.parseInt(packet.readText(pos,2).trim());
				pos+=3;
				
				for(int i=0; i<extraSizeCount; i++) {
					extraSizes[i] = Integer.parseInt(packet.readText(pos,3).trim());
					pos+=4;
				}
				pendingBoxCount = Integer.parseInt(packet.readText(pos,3).trim());  //pending count    
				pos+=3;
				
				rentedBoxCount = Integer.parseInt(packet.readText(pos,3).trim());  //사용중 count
				pos+=3;
				
				//Read Area Info
				lockerType = packet.readText(pos,1).trim();  //Locker Type 정보
				pos++;
				// A 2-digit length, then that many characters of area text.
				int len = Integer.parseInt(packet.readText(pos,2).trim());   //Area Info Msg Len
				pos+=2;
				areaInfo = packet.readText(pos,len).trim();
				pos+=len;
		
				//Read Box Info
				for(int i=0; i<boxTotal; i++) {
					int useCheck = Integer.parseInt(packet.readText(pos,1).trim());
					pos++;
					if(useCheck==0) {
						boxUsedFlags[i] = 0;
					} else if(useCheck==1){
						boxUsedFlags[i] = 1;
						fullBoxCount++;
					}
				}
			
				totalBoxCount  = Integer.parseInt(packet.readText(pos,3).trim());
				pos+=3;
				freeBoxCount = Integer.parseInt(packet.readText(pos,3).trim());
				pos+=3;
				// Per-box values take 3 digits each, with no separator.
				for(int i=0; i<boxTotal; i++) {
					boxCounts[i] = Integer.parseInt(packet.readText(pos,3).trim());
					pos+=3;	
				}
			
				usedBoxCount  = Integer.parseInt(packet.readText(pos,3).trim());
				pos+=3;
				boxWidth  = Integer.parseInt(packet.readText(pos,3).trim()); 
				pos+=3;
				boxHeight  = Integer.parseInt(packet.readText(pos,3).trim()); 
				pos+=3;
				reservedBoxCount  = Integer.parseInt(packet.readText(pos,3).trim());    
			
				}
			catch(Exception ex) {
						
			}
			
			
			// Any parse failure lands here with the fields read so far kept and the rest at their
			// old values. The row index still resets and the grid is still rebuilt.
			currentBox = 0;
			
			
			// An empty locker also counts as all used, since a boxTotal of 0 equals a fullBoxCount
			// of 0.
			if(boxTotal==fullBoxCount) {
				allBoxesUsed = true;
				
			} else {
				allBoxesUsed = false;
				
			}
			
		

			initBoxes();

		}
	}

	public class GroupListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if(progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			for(int i = 0; i < 300; i++) {
				groupNames[i] = "";
				groupCodes[i] = "";
			}

			groupCount = 0;
			try {
				// A 3-digit count at 5, then per group a 2-digit name length, the name and an
				// 11-character code. With a 5-character name, the name sits at 10-14, its code at
				// 15-25, and the next entry starts at 26.
				int count = Integer.parseInt(packet.readText(5, 3).trim());
				if(count > groupNames.length) {
					count = groupNames.length;
				}

				int pos = 8;
				for(int i=0; i<count; i++) {
					int len = Integer.parseInt(packet.readText(pos, 2).trim());
					pos+=2;
					groupNames[i] = packet.readText(pos, len).trim();
					pos+=len;
					groupCodes[i] = packet.readText(pos, 11).trim();
					pos+=11;
					// Advances only after a whole entry is read, so a truncated reply shows just
					// the complete groups.
					groupCount = i + 1;
				}
			} catch(Exception ex) {

			}

			
			// clear() empties groupNameList through the adapter. The new names are then added
			// straight to that list, and the adapter is told afterward.
			groupAdapter.clear();
			groupAdapter.notifyDataSetInvalidated();

			for(int i=0; i<groupCount; i++) {
				groupNameList.add(groupNames[i]);
			}
			groupAdapter.notifyDataSetChanged();

		}

	}

	public class ErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			
			if(progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The worker sets responseMessage before posting here.
			showAlert(responseMessage);


		}
	}

	class RequestThread extends Thread {

		byte command = 0;
		Packet requestPacket;

		public RequestThread(Packet packet, byte command) {
			this.requestPacket = packet;
			this.command = command;
		}

		@Override
		public void run() {

			// The connect and each read wait at most 20 seconds.
			Socket sock = new Socket();
			try {
				SocketAddress sockaddr = new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort);

				sock.connect(sockaddr, 20000);
				sock.setSoTimeout(20000);
			} catch (Throwable ex) {
				// 254 marks a failed connect. Clearing requestThread lets the next sendRequest
				// start a thread and also skips the exchange below.
				responseCode = 254;
				responseMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());

				requestThread = null;
			}

			if(requestThread!=null) {
				try {
					OutputStream outstream = sock.getOutputStream();
					outstream.flush();
					byte[] sendMessage = requestPacket.getBuffer();
					outstream.write(sendMessage);

					InputStream instream = sock.getInputStream();
					int len = 0;
					byte[] buf = new byte[5000];
					int retlen = 0;
					// A fresh reply object is placed in the shared field before any read.
					packet = new Packet();  // 응답 packet instance 새로 만듦 
					// Reading stops when a full frame has arrived, the stream ends, or the buffer
					// is full. The whole buffer so far is passed to receive each
					// time.
					while(!packet.hasFrame() && retlen>=0) {
						retlen = instream.read(buf, len, buf.length - len);
						if(retlen>0) {
							len += retlen;
							packet.receive(buf, len);
							if(len >= buf.length) {
								// A full buffer is treated like the end of the stream, so the loop
								// stops.
								retlen = -1;
							}
						}
						// Pauses 10 ms between reads.
						Thread.sleep(10);
					}
					sock.close();
					// Cleared before posting, so a handler can start the next request, such as the
					// status request a spinner selection triggers.
					requestThread = null;
							
	

					// A len of 0 means nothing arrived before the stream ended.
					if(len>0) {

						byte[] receivedData = new byte[len];
						System.arraycopy(buf, 0, receivedData, 0, len);

						if(packet.hasFrame()) {
							// A nonzero command code in the reply is treated as an error, and its
							// text is shown.
							responseCode = packet.getCommandCode();
							responseMessage = packet.getText();

							
							if(responseCode!=0) {
								errorHandler.sendMessage(errorHandler.obtainMessage());
							} else if(command==76) {
								groupListHandler.sendMessage(groupListHandler.obtainMessage());

							} else if(command==23) {
								boxStatusHandler.sendMessage(errorHandler.obtainMessage()); 
			
							} else {
								errorHandler.sendMessage(errorHandler.obtainMessage());
							}
						} else {
							// 253 means bytes arrived but no complete frame, because the stream
							// ended or the 5000-byte buffer filled first.
							responseCode = 253;
							responseMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
							errorHandler.sendMessage(errorHandler.obtainMessage());
						}
					} else {

						responseCode = 252;
						responseMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
						errorHandler.sendMessage(errorHandler.obtainMessage());
					}
				}catch (Throwable ex) { 
					// Any I/O failure or read timeout during the exchange closes the socket and
					// reports 252.
					requestThread = null;
					try { sock.close(); } catch (Throwable closeError) { }
					responseCode = 252;
					responseMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
					errorHandler.sendMessage(errorHandler.obtainMessage());
				}
			}

		}

	}
		 
		 
}
