/*
 * Shows one user's profile fetched from the server and lets the viewer send that user a friend
 * request. onCreate binds the views, reads the target id from the intent, registers the activity
 * as a packet listener on the application and asks for the user's base info. The reply comes back
 * through OnC2SReceivedPacket, which passes only the matching command to OnFetchUserBaseInfo; that
 * method decodes the packet into m_imsUserInfo and fills the views. The listener is removed again
 * in onDestroy.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

public class SearchUserInfoActivity extends BaseActivity implements IPacketNotify {
	private TextView m_textNickName;
	private TextView m_textUserName;
	private TextView m_textRealName;
	private TextView m_textTheme;
	private TextView m_textGender;
	private TextView m_textLocation;
	private TextView m_textAddress;
	private TextView m_textMobile;
	private TextView m_textTelephone;
	private TextView m_textEmail;
	private UserHeaderView m_userHeader;
	private Button m_btnBack;
	private Button m_btnAdd;
	private MyApplication m_app;
	/**
	 * Read from the "userid" intent extra; 0 when the extra is absent.
	 */
	private long m_ulUserID;
	private TextView m_editText;
	/**
	 * Stays null until the fetch reply is decoded; the add button checks this before acting.
	 */
	private ImsUserInfo m_imsUserInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user_info);
		m_btnBack = (Button)findViewById(R.id.button_back);
		
		m_textNickName = (TextView)findViewById(R.id.text_nickname);
		m_textUserName = (TextView)findViewById(R.id.text_username);
		m_textRealName = (TextView)findViewById(R.id.text_realname);
		m_textTheme = (TextView)findViewById(R.id.text_theme);
		m_textGender = (TextView)findViewById(R.id.text_gender);
		m_textLocation = (TextView)findViewById(R.id.text_location);
		m_textAddress = (TextView)findViewById(R.id.text_address);
		m_textMobile = (TextView)findViewById(R.id.text_mobile);
		m_textTelephone = (TextView)findViewById(R.id.text_telephone);
		m_textEmail = (TextView)findViewById(R.id.text_email);
		m_userHeader = (UserHeaderView)findViewById(R.id.view_header);
		m_btnAdd = (Button)findViewById(R.id.button_add);
		
		m_editText = (TextView)findViewById(R.id.edit_text);
		m_editText.setText("联系人信息");
		
		m_ulUserID = getIntent().getLongExtra("userid", 0);
		m_app = (MyApplication)getApplication();
		
		m_btnBack.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} });
		m_btnAdd.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyApplication app = (MyApplication)getApplication();
				// A tap before the reply arrives is ignored and shows no dialog.
				if (m_imsUserInfo == null) {
					return;
				}
				// Uses the id from the decoded reply rather than m_ulUserID.
				app.m_IMCImpl.AddFriend(m_imsUserInfo.m_ulUserID);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchUserInfoActivity.this);
		        builder.setMessage("已发送好友请求");
		        builder.setPositiveButton("确认", null);
		        builder.create();
		        builder.show();
			} });
		
		// Registering before sending the fetch means the reply cannot arrive while no listener is
		// attached.
		m_app.AddPacketNotifyListener(this);
		m_app.m_IMCImpl.FetchUserBaseInfo(m_ulUserID);
	}
	/**
	 * Closes with the same slide animation as the back button, then still hands the key to the
	 * base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	protected void onDestroy() {
		super.onDestroy();
		// Stops the application from delivering packets to this finished activity.
		m_app.RemovePacketNotifyListener(this);
	}
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Every other namespace or command is ignored; each matching reply replaces m_imsUserInfo
		// with a fresh object.
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_USER_BASEINFO")) {
			OnFetchUserBaseInfo(InCmdPacket);
		}
	}
	private void OnFetchUserBaseInfo(CmdPacket inCmdPacket) {
		m_imsUserInfo = new ImsUserInfo();
		m_app.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, m_imsUserInfo);
		
		m_textNickName.setText(m_imsUserInfo.m_szNickName);
		m_textUserName.setText(m_imsUserInfo.m_szUserName);
		// 0 shows "男" (male); any other value shows "女" (female).
		m_textGender.setText(m_imsUserInfo.m_usGender==0?"男":"女");
		m_textMobile.setText(m_imsUserInfo.m_szMobile);
		m_textTelephone.setText(m_imsUserInfo.m_szTelephone);
		m_textEmail.setText(m_imsUserInfo.m_szEmail);
		m_userHeader.setHeader(m_imsUserInfo.m_ulUserHeader);
	}
}
