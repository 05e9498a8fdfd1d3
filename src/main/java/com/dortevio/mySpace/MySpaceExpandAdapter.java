/*
 * Backs an expandable list whose group rows show a title, description and icon, and whose child
 * rows show a panel of locker controls filled from static AppState fields rather than from the
 * ChildItem. Most buttons write an action code into AppState.myLockerButton and call
 * callback.onComplete so the host can act on it. Password change goes to the server from here:
 * sendCommand builds a Packet and starts at most one ServerThread, which does a blocking socket
 * round trip. The thread hands its outcome back through the shared fields resultCode,
 * resultMessage and responsePacket and posts to one of three Handlers, which dismiss the progress
 * dialog and show the result on the Handlers' thread.
 */
package com.dortevio.mySpace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MySpaceExpandAdapter extends BaseExpandableListAdapter {

	/**
	 * Shared across both row kinds and overwritten on every bind, so it only holds the holder of
	 * the row being bound at that moment, never a per-row reference.
	 */
	private ViewHolder viewHolder; // 뷰 홀더 패턴
	public LayoutInflater inflater;
	/**
	 * Parallel to childList: childList.get(i) holds the children of groupList.get(i), so the two
	 * lists must have the same length or getChildrenCount and getChild throw.
	 */
	private ArrayList<GroupItem> groupList;
	// 부모메뉴(대분류)
	private ArrayList<ArrayList<ChildItem>> childList;
	// 자식메뉴(중분류) arraylist 안에 arraylist 이중배열
	
	Dialog coupleDialog = null; // 커플 번호 입력창
	/**
	 * Re-bound each time the couple dialog opens, so they always point at the most recent dialog's
	 * widgets.
	 */
	Button coupleConfirmButton;
	Button coupleCancelButton;
	EditText couplePhoneEdit; // 커플 휴대폰 번호
	PasswordChangedHandler passwordChangedHandler = null ; // 비밀번호 변경 완료
	/**
	 * Filled from the password dialog before validation runs; sendCommand reads these fields when
	 * it builds the 0x59 password-change packet.
	 */
	String oldPassword = "";
	ErrorHandler errorHandler = null ; // 에러 처리
	OpenHandler openHandler = null ; // 시건장치 연다.
	
	// 사물함 비밀번호 변경
	String newPassword = "";
	
	// 사물함 비밀번호 변경
	Dialog pwdDialog = null; // 사용자 비밀번호 변경
	Button pwdConfirmButton; // 변경완료
	Button pwdCancelButton; // 변경취소
	EditText oldPasswordEdit; // 기존 비밀번호
	EditText newPasswordEdit; // 신규 비밀번호
	EditText newPasswordConfirmEdit; // 신규 비밀번호 재입력
	
	/**
	 * Non-null while a request is in flight. sendCommand refuses to start another thread while it
	 * is set, and the worker clears it when it finishes or fails; volatile because the UI thread
	 * and the worker both read and write it.
	 */
	volatile ServerThread serverThread = null ; // 서버와의 통신
	ProgressDialog progressDialog = null ; // 서버와의 통신
	/**
	 * Written by the worker thread just before it posts to a handler; the handlers read these
	 * three fields on their own thread to build the alert.
	 */
	int resultCode ; // 서버와의 통신 결과 코드
	String resultMessage ; // 서버와의 통신 결과 메시지
	Packet responsePacket = null ; // 서버로 부터 받는 패킷
	
	/**
	 * Null until setCallback is called, and the button listeners call onComplete without a null
	 * check, so the host must set it before any button can be pressed.
	 */
	public Callback callback = null;
	
	/* 화면에 출력되어야 할 group/child의 layout과 연결함 */
	public MySpaceExpandAdapter(Context context, ArrayList<GroupItem> groups, ArrayList<ArrayList<ChildItem>> childList){
		// The three Handlers use the no-argument constructor, so they bind to the Looper of the
		// thread that builds the adapter; the adapter has to be built on a thread with a Looper
		// for worker results to reach the UI.
		inflater = LayoutInflater.from(context);
		this.groupList = groups;
		this.childList = childList;
		this.errorHandler = new ErrorHandler() ;
		this.passwordChangedHandler = new PasswordChangedHandler() ;
		this.openHandler = new OpenHandler() ;
		this.callback = null;
	}
	
	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	/* 주어진(groupPosition) 그룹에 있는 자식 개수 반환 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws IndexOutOfBoundsException if childList has no entry for this group.
		return childList.get(groupPosition).size();
	}

	/* 주어진(groupPosition) 그룹 반환 */
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	/* 주어진(groupPosition) 그룹에 있는 childPosition 자식 반환 */
	/* 위에서 데이터를 childList에 추가했으므로 자식을 반환하려면
	 * 이와 같이 반환한다.
	 * groupPosition번째 childRow 에 childPosition번째를 반환하겠다.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves; child ids repeat across groups because only
		// childPosition is used.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/* 고유 ID 기반으로 기본 구현 제공 여부  */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows take no row clicks; only the buttons inside the panel react.
		return false;
	}

	/* group(부모 메뉴)가 펼쳐졌을때 group(부모 메뉴)의 view(layout)를 설정하는 메소드 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// groupPosition: group(부모 메뉴)의 위치(0~)
		// isExpanded: 그룹이 펼쳐져있으면 true, 닫혀있으면 false
		// convertView: 이전에 사용된 view, 즉 객체
		View view = convertView;  // 이전에 사용된 view를 불러와서 사용
		
		// A new row view is inflated once, and its widgets are looked up and cached in a holder
		// stored as the view's tag. A recycled convertView skips the lookups and takes the holder
		// back from its tag.
		if (view == null){
			// 객체 생성
			this.viewHolder = new ViewHolder();
			
			/* XML 리졸버(resolver)를 통해서 inflate method를 사용자 상황에 맞는 
			 * xml레이아웃으로 inflate한다.
			 * LayoutInflater에서 inflate 메소드로 새로운 View 를 생성하려면 호출할 때
			 * 넘겨주는 정보가 있다.
			 * inflate(int resource, ViewGroup root);
			 * 첫 번째 요소는 만들고자 하는 view에 대한 XML 리소스 ID
			 * 두 번째 인자는 root가 될 개체에 대한 ID
			 * View findViewById(int id);-- id에 해당하는 자식 뷰를 검색하고 반환한다.
			 */
			view = inflater.inflate(R.layout.custom_list_item, parent,false);
			this.viewHolder.imgExpand = (ImageView)view.findViewById(R.id.img_expand);
			this.viewHolder.textItem = (TextView)view.findViewById(R.id.text_item);
			this.viewHolder.textDesc = (TextView)view.findViewById(R.id.text_desc);
			
			// 개체에 태그를 설정한다. Tags can be used to attach extra data to the views in the tree, 
			// potentially for later retrieval during a tree traversal.
			view.setTag(viewHolder);
		}
		else{
			// Reuses the cached widgets of the recycled row, so no findViewById calls happen on
			// this path.
			this.viewHolder = (ViewHolder)view.getTag();
		}
		
		// ArrayList에서 groupRow의 위치(인덱스)에 해당하는 데이터를 얻는다.
		GroupItem groupItem = groupList.get(groupPosition);
		
		// groupRow의 정보를 표시
		this.viewHolder.textItem.setText(groupItem.title);
		this.viewHolder.textDesc.setText(groupItem.description);
		
		// The hot flag only swaps the icon; title and description are always taken from the item.
		if (groupItem.hot)
			this.viewHolder.imgExpand.setImageResource(R.drawable.btn_list_hot);
		else
			this.viewHolder.imgExpand.setImageResource(R.drawable.btn_list);
		return view;	// group row
	} // method getGroupView

	
	/* 
	 * groupPosition(부모 메뉴)가 펼쳐질때 나오는 child(자식 메뉴)의 view를 설정
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		// Inflated without a parent, unlike the group row. The setup in this branch, including the
		// couple visibility chosen from AppState.coupleAllowed, runs only when the view is first
		// created. A recycled child row keeps the visibility it got then, even if coupleAllowed
		// has changed since.
		if (view == null){
			// 객체 생성
			this.viewHolder = new ViewHolder();
			
			/* XML 리졸버(resolver)를 통해서 inflate method를 사용자 상황에 맞는 
			 * xml레이아웃으로 inflate한다.
			 * LayoutInflater에서 inflate 메소드로 새로운 View 를 생성하려면 호출할 때
			 * 넘겨주는 정보가 있다.
			 * inflate(int resource, ViewGroup root);
			 * 첫 번째 요소는 만들고자 하는 view에 대한 XML 리소스 ID
			 * 두 번째 인자는 root가 될 개체에 대한 ID
			 * View findViewById(int id);-- id에 해당하는 자식 뷰를 검색하고 반환한다.
			 */
			view = inflater.inflate(R.layout.custom_list_item_sub, null);
			this.viewHolder.txtStartDate = (TextView)view.findViewById(R.id.txt_start_date);
			this.viewHolder.txtEndDate = (TextView)view.findViewById(R.id.txt_end_date);
			this.viewHolder.txtOvertime = (TextView) view.findViewById(R.id.txt_overtime);
			
			this.viewHolder.startDateInfo = (TextView)view.findViewById(R.id.start_date_info);
			this.viewHolder.endDateInfo = (TextView)view.findViewById(R.id.end_date_info);
			
			this.viewHolder.txtCouple = (TextView)view.findViewById(R.id.txt_couple);
			this.viewHolder.editCouplePhone = (EditText)view.findViewById(R.id.couple_phone_num);
			this.viewHolder.txtPassword = (TextView)view.findViewById(R.id.txt_password);
			this.viewHolder.passwordNum = (TextView)view.findViewById(R.id.password_num);
			
			this.viewHolder.btnCouplePlus = (Button)view.findViewById(R.id.btn_couple_plus);
			this.viewHolder.btnPasswordChange = (Button)view.findViewById(R.id.btn_password_change);
			this.viewHolder.btnReturn = (Button)view.findViewById(R.id.btn_my_return);
			this.viewHolder.btnExtend = (Button)view.findViewById(R.id.btn_my_extend);
			this.viewHolder.btnOpen = (Button)view.findViewById(R.id.btn_my_open);
			
			// 전화번호 입력 창 숫자만 입력 가능하게
			viewHolder.editCouplePhone.setInputType(InputType.TYPE_CLASS_PHONE);
			// 핸드폰 형식에 딱 맞게
			viewHolder.editCouplePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			
			// Either "Y" or "y" shows the couple controls; any other value hides them. INVISIBLE
			// keeps their space in the layout.
			if ((!AppState.coupleAllowed.equals("Y")) && (!AppState.coupleAllowed.equals("y")))
			{
				// 커플 및 비밀번호 변경 비활성화
				viewHolder.txtCouple.setVisibility(View.INVISIBLE) ;
				viewHolder.editCouplePhone.setVisibility(View.INVISIBLE) ;
				viewHolder.btnCouplePlus.setVisibility(View.INVISIBLE) ;	
			}
			else
			{
				// 커플 및 비밀번호 변경 활성화
				viewHolder.txtCouple.setVisibility(View.VISIBLE) ;
				viewHolder.editCouplePhone.setVisibility(View.VISIBLE) ;
				viewHolder.btnCouplePlus.setVisibility(View.VISIBLE) ;					
			}
			
			// childRow에 태그를 설정한다.
			view.setTag(viewHolder);
		}
		else{
			this.viewHolder = (ViewHolder)view.getTag();
		}
		
		ChildItem childItem = (ChildItem)getChild(groupPosition, childPosition);
		
		// 대여 시작/종료 날짜 정보 표시
		viewHolder.startDateInfo.setText (com.dortevio.mySpace.AppState.startDate.substring(0,16)) ;
		viewHolder.endDateInfo.setText (com.dortevio.mySpace.AppState.endDate.substring(0,16)) ;
		
		// 연장 버튼 활성화/비활성화
		if (com.dortevio.mySpace.AppState.extendable.equals("Y"))
		{
			viewHolder.btnExtend.setEnabled(true) ;
			viewHolder.btnExtend.setBackgroundResource(R.drawable.extend) ;
		}
		else
		{
			viewHolder.btnExtend.setEnabled(false) ;
			viewHolder.btnExtend.setBackgroundResource(R.drawable.my_btn_extend_disable) ;				
		}
		
		// 커플 아이디 표시
		if (com.dortevio.mySpace.AppState.couplePhone.equals("")){ // 아직 메이트가 등록되지 않은 경우
			viewHolder.btnCouplePlus.setBackgroundResource(R.drawable.plus);
			viewHolder.editCouplePhone.setText("");
		}
		else{
			viewHolder.btnCouplePlus.setBackgroundResource(R.drawable.change);
			viewHolder.editCouplePhone.setText(com.dortevio.mySpace.AppState.couplePhone);
		}	
				
		// 커플 등록
		viewHolder.editCouplePhone.setEnabled(false); // 커플 번호 창 비활성화
		// Listeners are set again on every bind, replacing the previous ones, so a recycled row's
		// buttons always act on the current AppState.
		viewHolder.btnCouplePlus.setOnClickListener (new Button.OnClickListener () {
			public void onClick (View v)
			{
				// 모달 다이얼로그 창 다시 폼
				coupleDialog = new Dialog(inflater.getContext());       
				coupleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				coupleDialog.setContentView(R.layout.couple_dlg);
				
				coupleConfirmButton = (Button) coupleDialog.findViewById(R.id.btn_confirm);
				coupleCancelButton = (Button) coupleDialog.findViewById(R.id.btn_cancel);
				couplePhoneEdit = (EditText) coupleDialog.findViewById(R.id.et_couple_phone);
				
				coupleConfirmButton.setOnClickListener(new View.OnClickListener() {
					// 확인 버튼 누르면,
					@Override
					public void onClick(View v) {
						// The dialog is closed before validating, so a validation alert appears
						// alone and the user has to reopen the dialog to retry.
						coupleDialog.dismiss();

						// Strips the hyphens the formatting watcher inserts. For example,
						// "010-1234-5678" becomes "01012345678", 11 digits, which passes.
						// "010-123-4567" becomes 10 digits and gets the check-number alert. Only
						// the lower bound is checked here.
						String input_phone_num = couplePhoneEdit.getText().toString().replace("-", "");

						if (input_phone_num.length() == 0){
							showAlert("추가 사용자 휴대폰 번호를 입력하세요.");
						}
						// 입력 된 휴대폰 번호는 11자리 인가?
						else if(input_phone_num.length() < 11)
						{
							showAlert("추가 사용자 휴대폰 번호를 확인하세요.");
						}
						else
						{
							// The action code is set before onComplete runs, so the host sees code
							// 3 and the stripped number in AppState.inputCouplePhone.
							AppState.myLockerButton = 3;
							AppState.inputCouplePhone = input_phone_num;
							callback.onComplete();
						}
					} // void onClick(View v
				});

				// 취소 눌면
				coupleCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						coupleDialog.dismiss();
					}
				});
				
				// 전화번호 입력 창 숫자만 입력 가능하게
				couplePhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				// 핸드폰 형식에 딱 맞게
				couplePhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				// 휴대폰 번호 앞자리(010, 016~019)와 길이를 제한
				couplePhoneEdit.addTextChangedListener(new TextWatcher(){
		            // Captured in beforeTextChanged so onTextChanged can put back the last
		            // accepted text when a change breaks a rule.
		            String previousText = "";
		            @Override
		            public void onTextChanged(CharSequence s, int start, int before, int count) {
		            	// The early return matters for the reverts below. Reverting at length 1
		            	// sets previousText "", which calls this watcher again with empty text and
		            	// must stop here without further checks.
		            	if(s.toString().equals("")) {
		            		return;
		            	}
		            	else {
		                	// 13 characters is 11 digits plus two hyphens. Anything longer is
		                	// reverted, and the caret goes one before the end of the restored
		                	// text.
		                	if(s.length() > 13) {
		                		couplePhoneEdit.setText(previousText);
		                		couplePhoneEdit.setSelection(previousText.length() - 1);
		                	}
		                	else if(s.length() == 1) {
		        				if( !s.toString().equals("0") ) {
		        					couplePhoneEdit.setText(previousText);
		                        	couplePhoneEdit.setSelection(0);
		           				}
		                	}
		                	else if(s.length() == 2) {
		                		if( !s.toString().equals("01") ) {
		                			couplePhoneEdit.setText(previousText);
		                        	couplePhoneEdit.setSelection(1);
		           				}
		                	}
		                	else if(s.length() == 3) {
		                		// Only the mobile prefixes 010 and 016 to 019 are kept at the
		                		// third character.
		                		if( !(s.toString().equals("010") || s.toString().equals("016") || s.toString().equals("017")
		                				|| s.toString().equals("018") || s.toString().equals("019")) ) {
		                			couplePhoneEdit.setText(previousText);
		                        	couplePhoneEdit.setSelection(2);
		           				}
		                	}
		            	}
		           	}

		            @Override
		            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		            	previousText = s.toString();
		            }
		            @Override
		            public void afterTextChanged(Editable s) {
		            }
		        });
				// Returning false leaves the editor action to the default handling.
				couplePhoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {

						return false;
					}
				});				
				coupleDialog.show();
			} // void onClick(View v)
		}); 
		
		// 비밀번호 변경 버튼을 누르면 
		viewHolder.btnPasswordChange.setOnClickListener (new Button.OnClickListener () {
			public void onClick (View v)
			{
				pwdDialog = new Dialog(inflater.getContext());       
				pwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				pwdDialog.setContentView(R.layout.pwd_dlg);
				
				pwdConfirmButton = (Button) pwdDialog.findViewById(R.id.btn_confirm);
				pwdCancelButton = (Button) pwdDialog.findViewById(R.id.btn_cancel);

				oldPasswordEdit = (EditText) pwdDialog.findViewById(R.id.et_old_password);
				newPasswordEdit = (EditText) pwdDialog.findViewById(R.id.et_new_password);
				newPasswordConfirmEdit = (EditText) pwdDialog.findViewById(R.id.et_new_password_confirm);
				
				pwdConfirmButton.setOnClickListener(new View.OnClickListener() {
					// 확인 버튼 누르면,
					@Override
					public void onClick(View v) {
						// Stored in the shared fields before any check, so sendCommand builds its
						// packet from these values.
						oldPassword = oldPasswordEdit.getText().toString(); // 기존 비밀번호
						newPassword = newPasswordEdit.getText().toString(); // 신규 비밀번호
						
						// 다이얼로그 창 닫는다.
						pwdDialog.dismiss();

						// Checks run in order: each field must be non-empty, then the two new
						// entries must match, then the old entry must equal AppState.password
						// locally. The server is contacted only when all of them pass.
						if(oldPasswordEdit.getText().length() == 0)
						{
							showAlert("기존 비밀번호를 입력하세요.");
						}
						else if(newPasswordEdit.getText().length() == 0)
						{
							showAlert("신규 비밀번호를 입력하세요.");
						}
						else if(newPasswordConfirmEdit.getText().length() == 0)
						{
							showAlert("신규 비밀번호를 한번더 입력하세요.");
						}
						else if( ! newPasswordEdit.getText().toString().equals(newPasswordConfirmEdit.getText().toString()))
						{
							showAlert("신규 비밀번호와 재입력번호가 다릅니다.");
						}						
						else if(! oldPasswordEdit.getText().toString().equals(com.dortevio.mySpace.AppState.password))
						{
							showAlert("기존 비밀번호를 확인하세요.");
						}
						else
						{
							// 0x59 is the same byte as 'Y', so it selects the password-change case
							// in sendCommand and the 0x59 branch in ServerThread.
							sendCommand ((byte)0x59);
						}

					} // void onClick(View v)
				});

				// 취소 눌면
				pwdCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pwdDialog.dismiss();
					}
				});
				pwdDialog.show();
			} // void onClick(View v)
		});		
		
		// 사물함 반납
		viewHolder.btnReturn.setOnClickListener (new Button.OnClickListener () {
			public void onClick (View v)
			{
				// 반납하기
				com.dortevio.mySpace.AppState.myLockerButton = 0;
				callback.onComplete();
			}
		});
		
		// 사물함 연장
		viewHolder.btnExtend.setOnClickListener (new Button.OnClickListener () {
			public void onClick (View v)
			{
				com.dortevio.mySpace.AppState.myLockerButton = 1;
				callback.onComplete();
			}
		});
		
		// 사물함 열기
		viewHolder.btnOpen.setOnClickListener (new Button.OnClickListener () {
			public void onClick (View v)
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(inflater.getContext());
				
				// parseInt drops leading zeros from the box number, so "007" is shown as 7. A
				// non-numeric boxNo throws NumberFormatException inside this click.
				alertbox.setMessage(Integer.parseInt(com.dortevio.mySpace.AppState.boxNo) + "번 보관함을 열겠습니까?");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 예인 경우 정말로 열지를 물어본다.
						AlertDialog.Builder alertbox = new AlertDialog.Builder(inflater.getContext());
						
						// A second confirmation is needed here; only pressing OK on both dialogs
						// sets code 2 and notifies the host.
						alertbox.setMessage("보관함 앞이 아닌 곳에서 열기할 경우 분실 책임은 개인에게 있습니다. \n그래도 열겠습니까?");
						alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								com.dortevio.mySpace.AppState.myLockerButton = 2;
								callback.onComplete();								
							} // void onClick(DialogInterface dialog, int which) {
						});
						
						// 아니오의 경우
						alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			
				 			// do nothing
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						alertbox.show();
					} //void onClick(DialogInterface dialog, int which) {
				});
				
				// 아니오의 경우
				alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	
		 			// do nothing
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				alertbox.show();
				
				
			}
		});
		
		// 버튼 활성화/비활성화
		// 등록된 커플 번호가 스토어 코드와 일치한다면 사용자등록버튼 비 활성화
		if (com.dortevio.mySpace.AppState.couplePhone.equals(com.dortevio.mySpace.AppState.phoneNumber))
		{
			viewHolder.btnCouplePlus.setEnabled(false);	
		}
		else
		{
			viewHolder.btnCouplePlus.setEnabled(true) ;
		}
		
		// 사물함 열기 버튼 활성화/비활성화
		long end_time = 0;
		long cur_time = 0;
		
		try {
			SimpleDateFormat sdfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			end_time = sdfm.parse(com.dortevio.mySpace.AppState.endDate).getTime();
			cur_time = System.currentTimeMillis();
		} catch (Exception e1) { }
		
		// Once the current time passes the end of the rental, the overtime label is shown and
		// opening is disabled.
		if (cur_time > end_time) {
			viewHolder.txtOvertime.setVisibility(View.VISIBLE);
			viewHolder.btnOpen.setEnabled(false);
			viewHolder.btnOpen.setBackgroundResource(R.drawable.open_disable);
		} else {
			viewHolder.txtOvertime.setVisibility(View.INVISIBLE);
			viewHolder.btnOpen.setEnabled(true);
			viewHolder.btnOpen.setBackgroundResource(R.drawable.open);
		}
		return view;
	}

	
	public void showAlert(String alertmsg)
	{
		// Builds the alert on the inflater's context; it must run on the UI thread, which is why
		// the worker reports through the handlers instead of calling this method.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(inflater.getContext());
		
				alertbox.setMessage(alertmsg);
				// 닫기 버튼을 추가한다.
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
					// 닫기버튼 이벤트 처리
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertbox.show();
	}
	
	// 서버와 통신
	public boolean sendCommand(byte cmd_locker)
	{
		// Any earlier progress dialog is dismissed first, so at most one is on screen.
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss() ;
		}
		
		try
		{
			// The spinner is shown before the in-flight check. If a request is already running,
			// this call returns true, and the running thread's handler later dismisses this new
			// dialog through the shared field.
			this.resultCode = 0 ;
			this.progressDialog = new ProgressDialog(inflater.getContext());			 
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage("사용자 정보를 확인하는 중입니다.");
			this.progressDialog.show();
			
			if(this.serverThread != null)
			{
				return true ;
			}
			
			Packet packet = new Packet() ;
			
			switch(cmd_locker)
			{
				// 0x00 returns false without starting a thread.
				case 0x00:
					return false ;
				// Builds the password-change packet from AppState's area code, box number and
				// phone number, plus the passwords saved from the dialog.
				case 'Y':
					packet.buildPasswordChangeMessage(com.dortevio.mySpace.AppState.areaCode, com.dortevio.mySpace.AppState.boxNo, com.dortevio.mySpace.AppState.phoneNumber, this.oldPassword, this.newPassword) ;
					break ;					
				case '9': // ir_Open
					packet.buildBeaconUuidMessage(com.dortevio.mySpace.AppState.beaconUuid, com.dortevio.mySpace.AppState.beaconMajor, com.dortevio.mySpace.AppState.beaconMinor) ;
					break ;
				// Any other command sends a Packet with nothing built into it.
				default:
					break ;
			}
			// The field is assigned before start, so a second sendCommand on the UI thread already
			// sees a request in flight.
			this.serverThread = new ServerThread(packet, cmd_locker) ;
			this.serverThread.start() ;
		}
		catch(Throwable t)
		{
			// Failures are only printed, and the method still returns true.
			t.printStackTrace() ;
		}
		return true ;
	}

	class ServerThread extends Thread {
		Packet requestPacket; // 서버로 보내는 패킷
		byte command = 0x00 ;
		
		public ServerThread(Packet packet, byte cmd_locker)
		{
			this.requestPacket = packet;
			this.command = cmd_locker ;
		}
		
		@Override
		public void run() {
			// Both the connect timeout and the read timeout are 20000 ms. A read that times out
			// throws and ends in the 0xFC branch at the bottom.
			Socket sock = new Socket();
			try{
				sock.connect(new InetSocketAddress (AppState.lockerServerHost, AppState.lockerServerPort ), 20000);
				sock.setSoTimeout(20000);
			}
			catch (Throwable e)
			{
				// Connect failure reports 0xFE and clears serverThread; the null check below then
				// stops the thread before any I/O.
				resultCode = 0xFE ;
				resultMessage = "서버와 연결할 수 없습니다.\n\n다시 시도해주세요. " ;
				errorHandler.sendMessage(errorHandler.obtainMessage()) ;
				serverThread = null ;
			}
			
			if (serverThread == null)
			{
				return ;
			}
			
			try
			{
				OutputStream outstream = sock.getOutputStream();
				outstream.flush();
				
				outstream.write(requestPacket.getBuffer());
				// 연결을 끊지 않고 응답을 기다린다.
				InputStream instream = sock.getInputStream();
				
				// Reads accumulate in one fixed 5000-byte buffer. After each chunk the whole
				// prefix so far is passed to receive, until a frame is recognised, the stream ends
				// (-1) or the buffer fills. For example, 20 bytes then 10 bytes leads to
				// receive(buf, 20) and then receive(buf, 30). Each pass sleeps 10 ms.
				byte buf[] = new byte[5000];
				int len = 0, retlen = 0;
				responsePacket = new Packet() ;
				while (responsePacket.hasFrame() == false && retlen >= 0)
				{
					retlen = instream.read(buf, len, buf.length - len) ;
					if (retlen > 0)
					{
						len += retlen ;
						responsePacket.receive(buf, len) ;
						if (len >= buf.length)
						{
							retlen = -1 ;
						}
					}
					Thread.sleep(10) ;
				}
				// serverThread is cleared before dispatching, so a new request can start even
				// before the handler has run.
				sock.close() ;
				serverThread = null;
				
				
				if(len > 0)
				{					
					byte buf2[] = new byte[len] ;
					System.arraycopy(buf, 0, buf2, 0, len);
					// 결과에 따른 처리를 한다.
					if(responsePacket.hasFrame() == true)
					{
						// A frame with command code 0 counts as success; any other code is shown
						// as an error using the server's text.
						resultCode = responsePacket.getCommandCode() ;
						resultMessage = responsePacket.getText() ;
						if(resultCode != 0x00)
						{
							errorHandler.sendMessage(errorHandler.obtainMessage()) ;
						} 
						else
						{
							// The success handler depends on the command that was sent: 0x59 goes
							// to the password handler and '9' to the open handler. Any other
							// command goes to the error handler, carrying code 0 and the server's
							// text.
							if(this.command == 0x59)
							{
								// 비밀번호 변경 된것을 알려준다.
								passwordChangedHandler.sendMessage(passwordChangedHandler.obtainMessage()) ;
							}
							else if(this.command == '9') // ir_Open
							{
								openHandler.sendMessage(openHandler.obtainMessage()) ;
							}
							else
							{
								errorHandler.sendMessage(errorHandler.obtainMessage()) ;
							}
						}
					}
					else
					{
						// 0xFD means bytes arrived but never formed a frame; 0xFC means nothing
						// arrived or an exception occurred.
						resultCode = 0xFD ;
						resultMessage = "서버로부터 전달된 데이터가 손상되었습니다.\n\n다시 시도해주세요." ;
						errorHandler.sendMessage(errorHandler.obtainMessage()) ;
					}
				}
				else
				{
					resultCode = 0xFC ;
					resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요." ;
					errorHandler.sendMessage(errorHandler.obtainMessage()) ;
				}
			}
			catch(Throwable t)
			{
				// Any exception during the exchange clears the in-flight marker, closes the socket
				// and reports 0xFC.
				serverThread = null;
				try { sock.close(); } catch (Throwable closeError) { }
				resultCode = 0xFC ;
				resultMessage = "서버와의 연결이 끊겼습니다.\n\n다시 시도해주세요." ;
				errorHandler.sendMessage(errorHandler.obtainMessage()) ;
			}
		}
	}
	
	public class PasswordChangedHandler extends Handler{
		public void handleMessage (Message msg)
		{
			if(progressDialog != null)
			{
				// Dismissing and nulling the field lets the next sendCommand skip its own dismiss.
				progressDialog.dismiss();
				progressDialog = null ;
			}
			showAlert("비밀번호가 변경되었습니다.") ;
		}
	}
	
	public class ErrorHandler extends Handler{
		public void handleMessage (Message msg)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null ;
			}
			showAlert(resultMessage) ;
		}
	}
	
	public class OpenHandler extends Handler {
		public void handleMessage (Message msg)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null ;
			}
			
			// The response's area code is compared with AppState.areaCode. A match opens at once
			// with code 2, and a mismatch asks for confirmation before setting the same code.
			String beacon_mAreaCode = responsePacket.readText(5, 11).trim() ;
			String beacon_ServerAddress = responsePacket.readText(18, Integer.parseInt(responsePacket.readText(16, 2).trim())).trim() ;
			
			// 응답의 지역 코드가 일치하면 바로 연다.
			if(beacon_mAreaCode.equals(com.dortevio.mySpace.AppState.areaCode))
			{
				com.dortevio.mySpace.AppState.myLockerButton = 2;
				callback.onComplete();				
			}
			else
			{
				// 사용자가 실수로 다른 곳에서 열려고 할때.
				// 보관함 앞이 아닌 곳에서 열기할 경우 분실 책임은 개인에게 있습니다. 그래도 열겠습니까?
				AlertDialog.Builder alertbox = new AlertDialog.Builder(inflater.getContext());
				
				alertbox.setMessage("보관함 앞이 아닌 곳에서 열기할 경우 분실 책임은 개인에게 있습니다. 그래도 열겠습니까?");
				alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						com.dortevio.mySpace.AppState.myLockerButton = 2;
						callback.onComplete();			
					} // void onClick(DialogInterface dialog, int which) {
				});
				
				// 아니오의 경우
				alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	
		 			// do nothing
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				alertbox.show();				
			}
		}
	}

	/**
	 * Must be called before the list can be clicked, since every action button calls this
	 * callback.
	 */
	public void setCallback(Callback cb){
		callback = cb;
	}

	/**
	 * One holder type serves both row kinds: group rows fill only imgExpand, textItem and
	 * textDesc, and child rows fill the rest.
	 */
	class ViewHolder {
		public ImageView imgExpand;
		public TextView textItem;
		public TextView textDesc;
		public TextView txtStartDate;    // 사용 시작 시간
		public TextView txtEndDate;      // 사용 종료 시간
		public TextView startDateInfo;		// 사용 시작 시간 정보
		public TextView endDateInfo;        // 사용 종료 시간 정보
		public TextView txtCouple;				// 커플 정보 (공유자 핸드폰 번호)
		public EditText editCouplePhone ; // 커플핸드폰번호
		public TextView txtPassword;			// 메이트 비밀번호
		public TextView passwordNum;				// 메이트 비밀번호
		public Button btnCouplePlus; // 커플 추가
		public Button btnPasswordChange ; // 비밀번호 변경
		public Button btnReturn;    // 반납 버튼
		public Button btnExtend;		// 연장 버튼
		public Button btnOpen;      // 열기 버튼
		public TextView txtOvertime;
	}
}
