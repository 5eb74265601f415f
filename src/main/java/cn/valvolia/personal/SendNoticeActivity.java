/*
 * Composes and sends a notice to the members passed in as a JSON array in the "member" intent
 * extra. onCreate joins their ids with "|" and their names with commas, putting the local user
 * first, and the checkbox adds or removes the local user from those strings and the count. The
 * checkbox tag records whether the local user is included: 1 for yes, 0 for no. Sending checks
 * that title and content are filled in, sends the notice with the joined ids, rewrites the member
 * JSON to match the checkbox, stores the record, and then shows a dialog that closes the earlier
 * screens in the flow.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNoticeActivity extends BaseActivity {
	private EditText 	m_textNoticeTitle;
	private EditText  	m_textNoticeContext;
	private Button    	m_btnBack;
	private Button    	m_btnSend;
	private TextView  	m_textTitle;
	private TextView 	m_textCount;
	private TextView 	m_textMember;
	private CheckBox 	m_cbSelect;
	private MyApplication	m_application;
	private JSONArray	m_jsonArray;
	/**
	 * Raw member JSON from the intent; the send handler rewrites it to match the checkbox before
	 * it is stored in the database.
	 */
	private String		m_szMember = "";
	private String      m_szUrl = "";		//H5
	private String      m_szMemberID = "";	//拼接成用|分割的id
	private String      m_szMemberName = "";
	/**
	 * Shown in the count label; it starts at the array length and changes by one on each checkbox
	 * click.
	 */
	private int         m_nMemberCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_notice);
		
		m_application = (MyApplication)this.getApplication(); 
		m_textTitle = (TextView)this.findViewById(R.id.edit_text);
		m_btnBack = (Button)this.findViewById(R.id.button_back);
		m_btnSend = (Button)this.findViewById(R.id.button_send);
		m_textCount = (TextView)this.findViewById(R.id.text_count);
		m_cbSelect = (CheckBox)this.findViewById(R.id.cb_select);
		m_textMember = (TextView)this.findViewById(R.id.text_member);
		m_textNoticeTitle = (EditText)this.findViewById(R.id.text_notice_title);
		m_textNoticeContext = (EditText)this.findViewById(R.id.text_notice_context);
		
		m_textTitle.setText("发送通知");
		// The tag mirrors whether the local user is in the recipient strings: 1 included, 0 not.
		// The click handler and the send handler read the tag, not isChecked().
		m_cbSelect.setTag(0);
		//内容框可获取焦点并弹出键盘
		m_textNoticeContext.setFocusable(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		m_szMember = this.getIntent().getStringExtra("member");
		
		//解析成员列表, 自己排在最前, 拼接id和名字
		try {
			// If the JSON fails to parse, onCreate returns here, before the count, the names and
			// any button listeners are set up.
			m_jsonArray = new JSONArray(m_szMember);
			for(int i=0; i<(m_jsonArray.length()); i++){
				JSONObject subObject = m_jsonArray.getJSONObject(i);
				// The local user is prepended and everyone else is appended. For example, with
				// [{5,"A"},{9,"B"}] and local id 9, the ids become "5|" and then "9|5|", and the
				// names become "A, " and then "B,A, ".
				if(subObject.getLong("userid") == m_application.GetLocalUserID()){
					m_cbSelect.setChecked(true);
					m_cbSelect.setTag(1);
					m_szMemberID =  String.valueOf(subObject.getLong("userid")) + "|" + m_szMemberID;
					m_szMemberName =  String.valueOf(subObject.getString("username")) + "," + m_szMemberName;
				} else{
					m_szMemberID +=String.valueOf(subObject.getLong("userid")) + "|";
					m_szMemberName += String.valueOf(subObject.getString("username")) + ", ";				
				}
			}  
			// Cuts off everything from the last separator, so "9|5|" becomes "9|5" and "B,A, "
			// becomes "B,A".
			m_szMemberID = m_szMemberID.substring(0, m_szMemberID.lastIndexOf("|"));
			m_szMemberName = m_szMemberName.substring(0, m_szMemberName.lastIndexOf(","));
		} catch (JSONException e) {
			e.printStackTrace();
			return;  
		}  
		
		m_nMemberCount = m_jsonArray.length();
		m_textCount.setText("您将发通知给" + m_jsonArray.length() + "位联系人");
		m_textMember.setText(m_szMemberName);
		
		// Prefilled content is used only when a "msgtitle" extra exists; otherwise m_szUrl stays
		// "" and is sent as the notice URL.
		if(this.getIntent().getStringExtra("msgtitle") != null){
			m_textNoticeTitle.setText(this.getIntent().getStringExtra("msgtitle"));
			m_textNoticeContext.setText(this.getIntent().getStringExtra("msgintro"));
			m_szUrl = this.getIntent().getStringExtra("url");
		}
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				SendNoticeActivity.this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		
		//切换是否把自己加入接收人
		m_cbSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long ulUserID = m_application.GetLocalUserID();
				String ulUserName = m_application.GetLocalUserInfo().m_szNickName;
				// Removal strips the leading "id|" and "name," from the joined ids and names, where
				// the local user always sits. Adding puts the same prefixes back at the front.
				if (m_cbSelect.getTag().equals(1)) {
					String szIDPrefix = ulUserID + "|";
					String szNamePrefix = ulUserName + ",";
					if (m_szMemberID.startsWith(szIDPrefix)) {
						m_szMemberID = m_szMemberID.substring(szIDPrefix.length());
					}
					if (m_szMemberName.startsWith(szNamePrefix)) {
						m_szMemberName = m_szMemberName.substring(szNamePrefix.length());
					}
					m_nMemberCount--;
					m_textCount.setText("您将发通知给" + m_nMemberCount + "位联系人");
					m_textMember.setText(m_szMemberName);
					m_cbSelect.setChecked(false);
					m_cbSelect.setTag(0);
				} else {
					m_szMemberID = String.valueOf(ulUserID) + "|" + m_szMemberID;
					m_szMemberName = String.valueOf(ulUserName) + "," + m_szMemberName;
					m_nMemberCount++;
					m_textCount.setText("您将发通知给" + m_nMemberCount + "位联系人");
					m_textMember.setText(m_szMemberName);
					m_cbSelect.setChecked(true);
					m_cbSelect.setTag(1);
				}
			}
		});
		
		//内容较长时让 EditText 自己处理滚动
		m_textNoticeContext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the content is over 127 characters, the parent is told not to intercept
				// touches so the EditText can scroll itself. The block is released on ACTION_UP.
				if (m_textNoticeContext.getText().length() > 127
					&& v.getId() == R.id.text_notice_context) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				// Returning false leaves the event for the EditText's own handling, such as cursor
				// placement and scrolling.
				return false;
			}
		});
		
		m_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String m_szTitle = m_textNoticeTitle.getText().toString().trim();
				String m_szContent = m_textNoticeContext.getText().toString().trim();
				// Both fields are trimmed first, so input that is only whitespace is rejected as
				// empty.
				if (m_szTitle.equals("") || m_szContent.equals("")) {
					Toast toast=Toast.makeText(SendNoticeActivity.this, "通知标题和内容不能为空", Toast.LENGTH_LONG);
					toast.show();
				} else {
					//发通知
					if(m_szMemberID != null){
						Long ulMsgTime = CMTool.getCurrentTime();
						// The same timestamp is later used for the database record, which ties the
						// sent message to its stored copy.
						m_application.m_IMCImpl.SendSysMsg(ulMsgTime, m_szTitle, m_szContent, m_szUrl, "msg", m_szMemberID);
						//按勾选状态在保存的成员列表中加入或去掉自己
						long ulUserID = m_application.GetLocalUserID();
						String ulUserName = m_application.GetLocalUserInfo().m_szNickName;
						// Brings the stored member list in line with the checkbox. When the tag is
						// 1, the local user's {userid, username} object is appended unless its
						// serialized text already appears in m_szMember.
						if (m_cbSelect.getTag().equals(1)) {
							try {
								JSONArray jsonArray = new JSONArray(m_szMember);
								JSONObject subObject = new JSONObject();  
								subObject.put("userid", ulUserID);  
								subObject.put("username", ulUserName);
								if (!m_szMember.contains(subObject.toString())) {
									jsonArray.put(subObject);
									m_szMember = jsonArray.toString();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								JSONArray jsonArray = new JSONArray();
								JSONObject subObject = new JSONObject();
								subObject.put("userid", ulUserID);  
								subObject.put("username", ulUserName);
								// Removal is done only when the local user's serialized object is
								// found in the text. The list is rebuilt from m_jsonArray, parsed
								// at creation, and keeps every entry whose userid differs from the
								// local id.
								if(m_szMember.contains(subObject.toString())) {
									for (int i=0; i<(m_jsonArray.length()); i++) {
										if(m_jsonArray.getJSONObject(i).getLong("userid") != ulUserID) {
											jsonArray.put(m_jsonArray.getJSONObject(i));
										}
									}
									m_szMember = jsonArray.toString();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						//插入发通知到数据库
						DBMgr.InsertSendSysMsg(m_application.GetLocalUserID(), ulMsgTime, m_szTitle, m_szContent, 
								m_szMember, ulMsgTime, m_application.GetLocalUserInfo().m_szNickName, 
								m_application.GetLocalUserID());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SendNoticeActivity.this);    
						builder.setMessage("您已成功发送通知");    
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {    
							@Override
							public void onClick(DialogInterface dialog, int which) {       
								// On confirm, the member-selection and message-list screens are
								// finished through their static instances, which are then cleared.
								// SendMsgListActivity is opened only if the message list was open.
								if (SelectMemberActivity.m_instance != null) {
									SelectMemberActivity.m_instance.finish();
									SelectMemberActivity.m_instance = null;
								}
								if (SysMsgListActivity.m_instance != null) {
									SysMsgListActivity.m_instance.finish();
									SysMsgListActivity.m_instance = null;
									Intent intent = new Intent(SendNoticeActivity.this, SendMsgListActivity.class);
									startActivity(intent);
								}
								finish();
								SendNoticeActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}    
						});  
						
						builder.create();
						builder.show(); 
					}
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// The back key closes the screen with the same left-to-right animation as the back button
		// and returns true to consume the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			SendNoticeActivity.this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
}

}
