/*
 * Lets the user pick a locker area from a spinner and a free box from a grid of buttons, then
 * saves the choice and opens the registration screen. Startup sends request 76 for the area list,
 * choosing an area sends 23 for that area's boxes, and tapping a free box sends -85 for its size.
 * Each request runs on a RequestThread that writes one packet to the server in AppState, reads the
 * reply into the shared replyPacket and posts to one of the Handler subclasses, which parse
 * fixed-width text fields on the UI thread. While requestThread is non-null a request is in flight
 * and sendRequest starts no other; resultCode, resultMessage, replyPacket and progressDialog are
 * shared between the thread and the handlers.
 */
package com.dortevio.mySpace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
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
import java.util.ArrayList;

public class LockerBoxSelectActivity extends Activity implements View.OnClickListener{

	LinearLayout		mainLayout;
	
	TextView			sizeText;
	TextView			frontSizeText;
	TextView			selectedBoxText;
	
	SharedPreferences 	prefs;
	SharedPreferences.Editor	prefsEditor;
	
	/**
	 * areaCodes and areaNames are parallel arrays filled by AreaListHandler, and spinner position
	 * i maps to entry i of both.
	 */
	int                 areaCount		= 0;
	String[]			areaCodes		= new String[100];
	String[]			areaNames		= new String[100];
	/**
	 * spinnerAdapter wraps this list directly, so AreaListHandler refills it to change what the
	 * spinner shows.
	 */
	ArrayList<String>	spinnerItems	= new ArrayList<String>();
	
	Spinner							groupSpinner;
	ArrayAdapter<String>			spinnerAdapter;
	
	Button	homeButton;
	
	TextView 		timeLockerText;
	
	Button			leftButton;
	Button			rightButton;
	
	Button			previousButton;
	Button			registerButton;
	
	/**
	 * All four handlers are created in onCreate on the main thread, so their handleMessage bodies
	 * run on the UI thread and may touch views.
	 */
	BoxInfoHandler		boxInfoHandler	= null;
	ErrorHandler		errorHandler	= null;
	AreaListHandler		areaListHandler	= null;
	BoxSizeHandler		boxSizeHandler	= null;
	
	/**
	 * Volatile because sendRequest sets it on the UI thread and the worker clears it; non-null
	 * means a request is in flight.
	 */
	volatile RequestThread		requestThread		= null;
	
	public int			rowCount;
	public int			columnCount;
	public int			boxWidth;
	public int			boxHeight;
	public int			sizeTypeCount;
	public int[]		sizeCodes	= new int[20];
	public int			sizeCount	= 0;
	public int			extraCodes[]	= new int[20];
	public int			extraCount		= 0;

	/**
	 * One capacity per box position, filled from the box info reply; only the first boxCount
	 * entries are meaningful.
	 */
	public int boxCapacities[]	= new int[300];
	public int	reservedCount	= 0;
	public int	boxDepth		= 0;
	public int	extraCode3;
	public int	firstBoxId		= 1;
	public int	deposit;
	public int	monthlyFee;	
    
	public int	boxCount		= 1;
	/**
	 * Per box position, 1 marks an occupied box and 0 a free one; the box at position i has id
	 * firstBoxId + i.
	 */
	public int[] boxUsed		= new int[500];
	
	/**
	 * initBoxes builds maxPages page layouts, and the right button stops at lastPage, so pages 0
	 * and 1 are reachable.
	 */
	public int	maxPages	= 20;
	public int	lastPage	= 1;
	
	Button[]	boxButtons	= new Button[300];
	/**
	 * Holds the id of the highlighted box button, or 0 when nothing is selected; registration
	 * refuses to proceed while it is 0.
	 */
	int			selectedBoxId	= 0;
	public int	currentPage		= 0;
	
	public String	areaInfo;
	
	public String	lockerType;
    
    LinearLayout[]	pageLayouts	= new LinearLayout[20];
    
    public boolean		allFull	;
    
    ProgressDialog		progressDialog	= null;
    /**
     * Written by RequestThread and read by whichever handler it posts to, so each handler parses
     * the reply of the request that just finished.
     */
    Packet replyPacket	= null;
    
    
    /**
     * Set by RequestThread before posting, and ErrorHandler shows resultMessage; 0xFE means
     * connect failure, 0xFD a reply without a full frame, 0xFC a lost connection.
     */
    int	resultCode;
	String resultMessage;
    
   	/**
   	 * Parses the size reply into three 4-character fields at offsets 5, 9 and 13 (width, height,
   	 * depth) and shows them in centimetres.
   	 */
   	public class BoxSizeHandler extends Handler  {
   		public void handleMessage(Message msg) {
   			if (progressDialog!=null) {
   				progressDialog.dismiss();
   				progressDialog	= null;
   			}
   			try {
   				
   				int width		= Integer.parseInt(replyPacket.readText(5,4).trim());
   				int height		= Integer.parseInt(replyPacket.readText(9,4).trim());
   				int depth		= Integer.parseInt(replyPacket.readText(13,4).trim());
   				sizeText.setText(width+" x "+height+" x "+depth+" (cm)");
   				
   				// AppState.boxNo holds the box id stored by onClick before the size request
   				// was sent.
   				frontSizeText.setText(AppState.boxNo+"번 보관함 크기");

   			} catch (Exception ex) {
   				// On a malformed field the labels keep their previous text; the spinner handler
   				// clears them when the area changes.
   				return;
   			}
   		}
   	}
    
	/**
	 * Reply layout from offset 5: a 3-character area count, then per area a 2-character name
	 * length, the name, and an 11-character code. With count "002" and first length "04", the
	 * first name is read at 10..13 and its code at 14..24.
	 */
	public class AreaListHandler extends Handler  {
		public void handleMessage(Message msg) {
			if (progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog	= null;
			}
			// Reset all 100 slots so entries left from an earlier, longer list read as empty.
			for (int index=0; index<100; index++) {
				areaNames[index]	= "";
				areaCodes[index]	= "";
			}

			try {
				int pos	= 5;
				
				// Capped at 100 so the loop below cannot index past areaNames or areaCodes.
				areaCount	= Math.min(Integer.parseInt(replyPacket.readText(pos,3).trim()), areaNames.length);
				pos	+= 3;
				for (int index=0; index<areaCount; index++) {
					int		length	= Integer.parseInt(replyPacket.readText(pos,2).trim());
					pos	+= 2;
					areaNames[index]	= replyPacket.readText(pos,length).trim();
					pos += length;
					
					areaCodes[index]	= replyPacket.readText(pos,11).trim();
					pos	+= 11;

				}
			} catch (Exception ex) {
			}
			// Clearing the adapter also empties spinnerItems, because the adapter holds that list;
			// the names added below appear after notifyDataSetChanged.
			spinnerAdapter.clear();
			spinnerAdapter.notifyDataSetInvalidated();
			for (int index=0; index<areaCount; index++) {
				spinnerItems.add(areaNames[index]);
			}
			spinnerAdapter.notifyDataSetChanged();
		}
	}
    
	/**
	 * Shows whatever message the worker thread stored in resultMessage before posting.
	 */
	public class ErrorHandler extends Handler  {
		public void handleMessage(Message msg) {
			if (progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog	= null;
			}
			showAlert(resultMessage);
		}
	}
	
	/**
	 * Reply layout from offset 5: box count (3), rows (2), columns (2), size types (2), size count
	 * (2), then size and extra code lists, fee, deposit, locker type, area info, one status digit
	 * per box, width and height, one capacity per box, then depth, reserved count, one more code
	 * and the first box id, each 3 characters. With box count at 5..7 the size count sits at
	 * 14..15.
	 */
	public class BoxInfoHandler extends Handler  {
		public void handleMessage(Message msg) {
			if (progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog	= null;
			}
			
			int		pos;
			int	useCount	= 0;

			// Clears the occupied flags of the previous list before the new one is parsed.
			for (int index=0; index<boxCount; index++) {
				boxUsed[index]	= 0;
			}
			
			try {
				pos	= 5;
				
				
				// The limit is min(300, 500, 300) = 300; a larger or negative count throws, the
				// catch below swallows it, and boxCount keeps its previous value.
				boxCount	= checkCount(Integer.parseInt(replyPacket.readText(pos,3).trim()),
						Math.min(boxButtons.length, Math.min(boxUsed.length, boxCapacities.length)));		pos	+= 3;									
				rowCount	= Integer.parseInt(replyPacket.readText(pos,2).trim());		pos	+= 2;
				columnCount	= Integer.parseInt(replyPacket.readText(pos,2).trim());		pos	+= 2;
				
				sizeTypeCount= Integer.parseInt(replyPacket.readText(pos,2).trim());	pos	+= 2;
				sizeCount	= checkCount(Integer.parseInt(replyPacket.readText(pos,2).trim()), sizeCodes.length);	pos	+= 2;
				// One separator character follows the count, and each 3-character code is followed
				// by another, hence the step of 4.
				pos	++;				
				for (int index=0; index<sizeCount; index++) {
					sizeCodes[index]	= Integer.parseInt(replyPacket.readText(pos,3).trim());
					pos	+= 4;				
				}
				
				extraCount	= checkCount(Integer.parseInt(replyPacket.readText(pos,2).trim()), extraCodes.length);	pos	+= 2;		pos	++;
				for (int index=0; index<extraCount; index++) {
					extraCodes[index]	= Integer.parseInt(replyPacket.readText(pos,3).trim());
					pos	+= 4;
				}
				
				monthlyFee	= Integer.parseInt(replyPacket.readText(pos,3).trim());
				pos	+= 3;
				deposit		= Integer.parseInt(replyPacket.readText(pos,3).trim());
				pos	+= 3;
				lockerType	= replyPacket.readText(pos,1).trim();	pos	++;
				int	areaInfoSize = 0;
				areaInfoSize = Integer.parseInt(replyPacket.readText(pos,2).trim());
				pos	+= 2;
				areaInfo	= replyPacket.readText(pos,areaInfoSize).trim();
				pos	+= areaInfoSize;
				
				for (int index=0; index<boxCount; index++) {
					// Status 0 marks the box free and 1 marks it used and counts it; any other
					// digit leaves the slot unchanged and uncounted.
					int status	= Integer.parseInt(replyPacket.readText(pos,1).trim());
					pos	++;
					if (status==0) {
						boxUsed[index]	= 0;
					} else {
						if (status==1) {
							boxUsed[index]	= 1;
							useCount++;
						}
					}
				}
				
				boxWidth	= Integer.parseInt(replyPacket.readText(pos,3).trim());	pos	+= 3;
				boxHeight	= Integer.parseInt(replyPacket.readText(pos,3).trim());	pos	+= 3;
				for (int index=0; index<boxCount; index++) {
					boxCapacities[index]	= Integer.parseInt(replyPacket.readText(pos,3).trim());
					pos	+= 3;	
				}
				boxDepth	= Integer.parseInt(replyPacket.readText(pos,3).trim());	pos	+= 3;
				reservedCount	= Integer.parseInt(replyPacket.readText(pos,3).trim());	pos	+= 3;
				extraCode3		= Integer.parseInt(replyPacket.readText(pos,3).trim());	pos	+= 3;
				// Box numbers start here, and initBoxes gives box i the button id and label
				// firstBoxId + i.
				firstBoxId	= Integer.parseInt(replyPacket.readText(pos,3).trim());
			} catch (Exception ex) {
			}
			// Runs whether or not parsing finished; allFull is also true when boxCount and
			// useCount are both 0.
			currentPage	= 0;
			if (boxCount==useCount) {
				allFull	= true;
			} else {
				allFull	= false;
			}
			// Rebuilds the grid from whatever fields were parsed before any failure.
			initBoxes();
		}
	}
	
	/**
	 * Carries one request over a fresh socket; commandCode decides which handler receives a
	 * successful reply.
	 */
	class	RequestThread extends Thread  {
		Packet packet;
		byte	commandCode	= 0;
		public RequestThread(Packet packet, byte cmd_locker) {
			this.packet	= packet;
			this.commandCode	= cmd_locker;
		}
		
		public void run() {
			Socket sock = new Socket();
			try {
				// Both the connect and each read wait at most 20000 ms, after which the catch
				// blocks report an error.
				sock.connect(new InetSocketAddress(AppState.lockerServerHost, AppState.lockerServerPort), 20000);
				sock.setSoTimeout(20000);
			} catch (Throwable t) {
				resultCode		= 0xFE;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. ";
				errorHandler.sendMessage(errorHandler.obtainMessage());
				// Clearing the field here makes the check below skip all I/O after a failed
				// connect.
				requestThread	= null;
			}
			if (requestThread!=null) {
				try {
					OutputStream os = sock.getOutputStream();
					os.flush();
					os.write(packet.getBuffer());
					
					InputStream is = sock.getInputStream();
					// A reply longer than 5000 bytes ends the loop once the buffer fills.
					byte[] data = new byte[5000];
					int	retlen	= 0;
	                int len = 0;
		
	                replyPacket	= new Packet();
	                // Reading stops once a whole frame is parsed, the stream ends, or the buffer
	                // is full. Each receive call is given the full prefix received so far,
	                // not just the new chunk.
	                while (!replyPacket.hasFrame() && retlen>=0) {
	                	retlen	= is.read(data, len, data.length - len);
	                	if (retlen>0) {
	                		len += retlen;
			                replyPacket.receive(data, len);
							if (len >= data.length) {
								retlen	= -1;
							}
	                	}
		                // A 10 ms pause between reads avoids spinning while the frame is
		                // incomplete.
		                Thread.sleep(10);
	                }
					sock.close();
					// Cleared before posting so a handler can start the next request through
					// sendRequest.
					requestThread = null;
					if (len > 0) {
						byte[] orgData	= new byte[len];
						System.arraycopy(data, 0, orgData, 0, len);
		
						if (replyPacket.hasFrame()) {
							// The reply's command code carries the result; 0 routes to the handler
							// matching the request, and anything else to ErrorHandler with the
							// reply's text.
							resultCode				= replyPacket.getCommandCode();
 			                resultMessage	= replyPacket.getText();						
							if (resultCode==0) {
								if (commandCode==23) {
									boxInfoHandler.sendMessage(errorHandler.obtainMessage());
								} else {
									if (commandCode==76) {
										areaListHandler.sendMessage(areaListHandler.obtainMessage());
									} else {
										if (commandCode==-85) {
											boxSizeHandler.sendMessage(boxSizeHandler.obtainMessage());
										} else {
											errorHandler.sendMessage(errorHandler.obtainMessage());											
										}
									}
								}
							} else {
								errorHandler.sendMessage(errorHandler.obtainMessage());
							}
						} else {
							// Bytes arrived but never formed a full frame.
							resultCode	= 0xFD;
	  		                resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요.";
		  		            errorHandler.sendMessage(errorHandler.obtainMessage());
						}
					} else {
						resultCode	= 0xFC;
  		                resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
  		            	errorHandler.sendMessage(errorHandler.obtainMessage());
					}
				} catch (Throwable t) {
					requestThread = null;
					try { sock.close(); } catch (Throwable closeError) { }
					resultCode	= 0xFC;
 		                resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요.";
 		            	errorHandler.sendMessage(errorHandler.obtainMessage());
				}				
			}
		}
		
	}

	
    /**
     * Finds the views, creates the handlers, wires the listeners, then asks for the area list; the
     * handlers and spinnerAdapter must exist before that request because its reply is posted to
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_box_select);
        
		mainLayout	= (LinearLayout)findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mainLayout.getWindowToken(),0);
			}
		});        
        
		FrameLayout	layout	= (FrameLayout)findViewById(R.id.framelayout_box);
		AppState.getScreenWidth(this);
		AppState.getScreenHeight(this);
		
		// The preferences that saveSelection writes the chosen site, group, area and box into.
		prefs	= getSharedPreferences("area_registration", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();        
        
		errorHandler			= new ErrorHandler();
		boxInfoHandler			= new BoxInfoHandler();
		areaListHandler	= new AreaListHandler();
		boxSizeHandler			= new BoxSizeHandler();
		
		TextView view1	= (TextView)findViewById(R.id.menu_name);
		TextView info_msg	=  (TextView)findViewById(R.id.info_msg);
		
		TextView sss = (TextView)findViewById(R.id.tv_groupname);
		selectedBoxText	= (TextView)findViewById(R.id.select_box);
		timeLockerText = (TextView)findViewById(R.id.tv_time_locker);
		sizeText	= (TextView)findViewById(R.id.tv_lokcer_size);
		frontSizeText	= (TextView)findViewById(R.id.tv_locker_frontofsize);
		// 홈 버튼
		homeButton = (Button)findViewById(R.id.home_private);
		leftButton = (Button)findViewById(R.id.button_left);
		rightButton = (Button)findViewById(R.id.button_right);
		
		// 개인사물함 정분 신규 등록 버튼
		registerButton	= (Button)findViewById(R.id.btn_registration);
			
		homeButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);	
		
		homeButton.setBackgroundResource(AppState.siteIconId);		
		
		LinearLayout selectLayout		= (LinearLayout)findViewById(R.id.select_layout);
		LinearLayout momlayout 		=  (LinearLayout)findViewById(R.id.mom_layout);		
		
		previousButton	= (Button)findViewById(R.id.btn_previous);


		previousButton.setOnClickListener(
				new View.OnClickListener() {
	    			@Override
	    			public void onClick(View arg0) {
	    				finish();
	    			}
	    		}
			);
				
		groupSpinner	= (Spinner)findViewById(R.id.spiner_groupname);

		spinnerAdapter = new ArrayAdapter<String>(this,R.layout.custom_spinner_item, spinnerItems);
		spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
		groupSpinner.setAdapter(spinnerAdapter);				
		
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The selected area's code and name go into AppState before the box list request,
				// which reads AppState.areaCode.
				selectedAreaIndex		= groupSpinner.getSelectedItemPosition();
				
				// The spinner position indexes the parallel arrays because spinnerItems was filled
				// from areaNames in the same order.
				AppState.areaCode			= areaCodes[selectedAreaIndex];
				AppState.areaName			= areaNames[selectedAreaIndex];
				
				// A new area brings a new box list, so the previous box selection and its size are
				// cleared.
				frontSizeText.setText("");
				sizeText.setText("");
				selectedBoxText.setText("");
				selectedBoxId	= 0;
				
				// request the box list of the selected area
				sendRequest((byte) 23);

			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		};			
		
		groupSpinner.setOnItemSelectedListener(spinnerListener);
		
				
		// Swaps the arrow image while pressed; returning false lets the click listener still
		// receive the tap.
		leftButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					
					leftButton.setBackgroundResource(R.drawable.the_front_hot);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					leftButton.setBackgroundResource(R.drawable.the_front);
				}
				return false;
			}
		});		
	
		rightButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					
					rightButton.setBackgroundResource(R.drawable.the_rear_hot);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					rightButton.setBackgroundResource(R.drawable.the_rear);
				}
				return false;
			}
		});
	
		currentPage	= 0;
		// request the area list of the group
		sendRequest((byte) 76);
     	   	
				
    }
	
	int			selectedAreaIndex	= 0;
	
	/**
	 * Returns count when it lies in 0..capacity, otherwise throws; checkCount(21, 20) throws and
	 * the handler's catch ends parsing there.
	 */
	private static int checkCount(int count, int capacity) {
		if (count < 0 || count > capacity) {
			throw new IllegalArgumentException("count " + count);
		}
		return count;
	}
	
	/**
	 * commit writes all nine keys synchronously, before onClick starts the registration activity.
	 */
	public void saveSelection() {
		prefsEditor.putString("sitename",AppState.siteName);
		prefsEditor.putString("sitecode",AppState.siteCode);
		prefsEditor.putString("groupname",AppState.groupName);
		prefsEditor.putString("groupcode",AppState.groupCode);
		prefsEditor.putString("myphonenum",AppState.phoneNumber);
		prefsEditor.putString("areacode", AppState.areaCode);
		prefsEditor.putString("areaname",AppState.areaName);
		prefsEditor.putString("boxno",AppState.boxNo);
		prefsEditor.putString("couplephone",AppState.couplePhone);
		prefsEditor.commit();
    }
    
    /**
     * A single OK button, which only closes the dialog.
     */
    public void showAlert(String alertmsg) {
		AlertDialog.Builder	alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(alertmsg);
		alertbox.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			}
		);
		alertbox.show();
    }
      
	/**
	 * Creates one button per box, colored by boxUsed, then replaces the frame's children with
	 * maxPages empty vertical pages and puts every button on the current page.
	 */
	public void initBoxes() {
		LinearLayout.LayoutParams	buttonLayout	= null;

		// 사물함 생성하기
		for (int index=0; index<boxCount; index++) {
			boxButtons[index]  = new Button(this);
			boxButtons[index].setId(firstBoxId+index);
			boxButtons[index].setText(""+(firstBoxId+index));
			buttonLayout	= new   LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			if(boxUsed[index]==1){
				boxButtons[index].setBackgroundResource(R.drawable.box_used);

			}else{
				boxButtons[index].setBackgroundResource(R.drawable.box_empty);

			}
			
			boxButtons[index].setOnClickListener(this);
		}

		LinearLayout.LayoutParams	layoutParams;
		FrameLayout	frame	= (FrameLayout)findViewById(R.id.framelayout_box);
		frame.removeAllViews();
		for (int index=0; index<maxPages; index++) {
			pageLayouts[index]	= new LinearLayout(this);
			pageLayouts[index].setOrientation(LinearLayout.VERTICAL);
			// FILL_PARENT makes every page cover the whole frame, so refreshBoxes shows one page
			// by hiding the others.
			layoutParams			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		
			pageLayouts[index].setLayoutParams(layoutParams);
			frame.addView(pageLayouts[index]);
		}
		
		for (int index=0; index<boxCount; index++) {
			// buttonLayout holds the params made in the last pass of the first loop; with boxCount
			// 0 this loop does not run.
			pageLayouts[currentPage].addView(boxButtons[index],buttonLayout);
		}
		
		refreshBoxes();
	}
	
	/**
	 * Recolors every box from boxUsed, which also drops the selection highlight, and shows only
	 * the current page; pageLayouts must already be built by initBoxes.
	 */
	public void refreshBoxes() {
		int		index;
		
		for (index=0; index<boxCount; index++) {
			boxButtons[index].setBackgroundResource(R.drawable.box_empty);
		}
		for (index=0; index<boxCount; index++) {
			if (boxUsed[index]==1) {
				boxButtons[index].setBackgroundResource(R.drawable.box_used);
			}
		}
		
		for (index=0; index<maxPages; index++) {
				pageLayouts[index].setVisibility(LinearLayout.INVISIBLE);
		}
		pageLayouts[currentPage].setVisibility(LinearLayout.VISIBLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}

	/**
	 * Box buttons have ids firstBoxId..firstBoxId+boxCount-1, and position is id minus firstBoxId.
	 * With firstBoxId 101 and 30 boxes, ids 101..130 are boxes, and tapping 105 checks boxUsed[4].
	 */
	@Override
	@SuppressLint("ResourceType")
	public void onClick(View v) {
		
		if ((v.getId()>firstBoxId-1) && (v.getId()<=(boxCount+(firstBoxId-1)))) {
			// Only a free box can be selected; taps on used boxes are ignored.
			if (boxUsed[v.getId()-1-(firstBoxId-1)]==0) {
				for (int index=0; index<boxCount; index++) {
					if (boxButtons[index].getId()==v.getId()) {
						boxButtons[index].setBackgroundResource(R.drawable.box_select);
	     	   		}
				}
				// The previously selected box goes back to the empty image unless it is the box
				// tapped again.
				if (selectedBoxId!=0) {
					if (v.getId()!=selectedBoxId) {
						for (int index=0; index<boxCount; index++) {
							if (boxButtons[index].getId()==selectedBoxId) {
								boxButtons[index].setBackgroundResource(R.drawable.box_empty);
			     	   		}
						}
					}
				}
				selectedBoxId	= v.getId();
				// AppState.boxNo must be set before the size request, which sends it and whose
				// handler shows it.
				AppState.boxNo=""+v.getId();
				selectedBoxText.setText(AppState.boxNo+"");
				// request the size of the selected box
				sendRequest((byte) -85);
				
			}
		}	
		
		// Non-box ids fall through to the home, page, and registration buttons.
		if(v.getId()==R.id.home_private){

			Intent	intent	= new Intent(getApplicationContext(), mLockerPrivateActivity.class);
			startActivity(intent);
			this.finish();	
		}
		
		else if (v.getId()==R.id.button_left) {
			if (currentPage>0) {
				currentPage--;
				refreshBoxes();
			}
    	} else if (v.getId()==R.id.button_right) {
    		if (currentPage<lastPage) {
    			currentPage++;
    			refreshBoxes();
    		}
    	} else if (v.getId()==R.id.btn_registration) {
    		// Registration requires a selected box; the selection is saved before the next screen
    		// opens.
    		if (selectedBoxId==0) {
    			showAlert("보관함을 선택해주세요.");
    		} else {
    			saveSelection();
    			startActivity(new Intent(getApplicationContext(), LockerNewRegistrationActivity.class));    		
    			finish();
    		}
    	} 		
	}
	
	@Override	
	public void onResume() {		
	     super.onResume();
	}		

	/**
	 * Replaces any progress dialog with a new one, then builds the packet for the command: 23 uses
	 * the area code and phone number, 76 the group and site codes, and -85 the area code and box
	 * number. Command 0 returns false, and while a request is in flight it returns true without
	 * sending; the handler for the running request dismisses whichever dialog progressDialog then
	 * holds.
	 */
	public boolean sendRequest(byte commandCode) {
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		try {
			resultCode		= 0;
			progressDialog	= new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			progressDialog.show();
	
			if (requestThread!=null) {
				return true;
			}
			
			Packet packet	= new Packet();
			
			if (commandCode==0x00) {
				return false;
			} else {
				if (commandCode==23) {
					packet.buildAuthCodeMessage('L', AppState.areaCode, AppState.phoneNumber, "");
				} else {
					if (commandCode==76) {
						packet.buildGroupSiteMessage(AppState.groupCode, AppState.siteCode);
					} else {
						if (commandCode==-85) {
							
							packet.buildAreaBoxMessage(AppState.areaCode, AppState.boxNo);
						}
					}
				}
			}
			
			// The thread owns the packet from here and clears requestThread when it finishes.
			requestThread	= new RequestThread(packet,commandCode);
			requestThread.start();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}
}
