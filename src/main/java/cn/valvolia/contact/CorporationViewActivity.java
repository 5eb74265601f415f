/*
 * Shows the profile of the corporation whose user id arrives in the "userid" extra, and lets the
 * viewer dial, text or chat with it. onCreate registers the activity as a packet listener, wires
 * the back, call, SMS and chat handlers, then asks the IM layer for the corporation info. The
 * reply comes back through OnC2SReceivedPacket, which fills m_corpInfo and the text views. Chat
 * opens at once for a known user, or after a matching ADD_TEMP_FRIEND reply for an unknown one.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsCorpInfo;
import cn.valvolia.data.ImsUserInfo;

public class CorporationViewActivity extends BaseActivity implements IPacketNotify {

	private TextView m_editText;
	private Button m_btnBack;
	private TextView m_textName;
	private TextView m_textBrief;
	private TextView m_textIndustry;
	private TextView m_textField;
	private TextView m_textEmployee;
	private TextView m_textProduct;
	private TextView m_textScope;
	private TextView m_textIsHighTech;
	private TextView m_textContactName;
	private TextView m_textContactTelephone;
	private TextView m_textContactMobile;
	private TextView m_textContactEmail;
	private TextView m_textContactAddress;
	private LinearLayout m_layoutCall;
	private LinearLayout m_layoutSMS;
	private LinearLayout m_layoutIM;
	private MyApplication m_application;
	private ImsCorpInfo m_corpInfo;
	/**
	 * Id of the user whose temporary-friend request is awaiting a reply, or 0 when none is
	 * pending; set by the chat handler and cleared by OnAddTempFriend.
	 */
	private long m_ulPendingTempFriendID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_corporation_view);
		
		m_application = (MyApplication)getApplication();
		m_application.AddPacketNotifyListener(this);
		m_corpInfo = new ImsCorpInfo();
		// Falls back to 0 when the intent carries no "userid" extra.
		m_corpInfo.m_ulUserID = getIntent().getLongExtra("userid", 0);
		
		m_editText = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);		
		m_textName = (TextView)findViewById(R.id.text_name);
		m_textBrief = (TextView)findViewById(R.id.text_brief);
		m_textIndustry = (TextView)findViewById(R.id.text_industory);
		m_textField = (TextView)findViewById(R.id.text_field);
		m_textEmployee = (TextView)findViewById(R.id.text_employee);
		m_textProduct = (TextView)findViewById(R.id.text_product);
		m_textScope = (TextView)findViewById(R.id.text_scope);
		m_textIsHighTech = (TextView)findViewById(R.id.text_ishightech);
		m_textContactName = (TextView)findViewById(R.id.text_contactname);
		m_textContactTelephone = (TextView)findViewById(R.id.text_telephone);
		m_textContactMobile = (TextView)findViewById(R.id.text_mobile);		
		m_textContactEmail = (TextView)findViewById(R.id.text_email);
		m_textContactAddress = (TextView)findViewById(R.id.text_address);
		m_layoutCall = (LinearLayout)findViewById(R.id.layout_call);
		m_layoutSMS = (LinearLayout)findViewById(R.id.layout_sms);
		m_layoutIM = (LinearLayout)findViewById(R.id.layout_im);
		
		m_editText.setText("企业");
		m_btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}			
		});
		m_layoutCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The office telephone wins over the mobile: with telephone "" and mobile set,
				// szDialNum becomes the mobile. Non-friends have both cleared to "" in
				// OnFetchCorpInfo, so for them the tap does nothing.
				if(!m_corpInfo.m_strTelephone.equals("") || !m_corpInfo.m_strMobile.equals("")){
					String szDialNum = "";
					if(!m_corpInfo.m_strTelephone.equals("")) {
						szDialNum = m_corpInfo.m_strTelephone;
					}
					else if(!m_corpInfo.m_strMobile.equals("")) {
						szDialNum = m_corpInfo.m_strMobile;
					}
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+szDialNum));
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);			
				}
			}		
		});
		m_layoutSMS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Texting uses only the mobile number, never the office telephone.
				if(!m_corpInfo.m_strMobile.equals("")) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.putExtra("sms_body", "");
					it.putExtra("address", m_corpInfo.m_strMobile);
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}    			
		});
		m_layoutIM.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long ulUserID = m_corpInfo.m_ulUserID;
				// Tapping chat on one's own corporation page does nothing.
				if(ulUserID == m_application.GetLocalUserID())
					return;
				// A user already known to the application opens the chat directly; otherwise a
				// temporary friend is requested first.
				ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulUserID);
				if(imsUserInfo != null){
					Intent intent = new Intent(CorporationViewActivity.this,UserChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
					intent.putExtras(bundle);	
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				else {
					// Not yet known locally: request a temporary friend, chat opens in OnAddTempFriend
					m_ulPendingTempFriendID = ulUserID;
					m_application.m_IMCImpl.AddTempFriend(ulUserID);
				}
			}    			
		});
		
		m_application.m_IMCImpl.FetchImsCorpInfo(m_corpInfo.m_ulUserID);
	}
	
	@Override
    public void onBackPressed(){
		finish();
		// Uses the same slide-out animation as the back button.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    	super.onBackPressed();    	
    }
	
	protected void onDestroy(){
		super.onDestroy();
		MyApplication application = (MyApplication)getApplication();
		// Stops the application from delivering packets to this activity once it is destroyed.
		application.RemovePacketNotifyListener(this);
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// Packets are routed by namespace first, then by command name.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_USER_CORPORATIONINFO")){
				OnFetchCorpInfo(InCmdPacket);
			}
			else if(szCmd.equals("ADD_TEMP_FRIEND")) {
				// Only the ADD_TEMP_FRIEND reply for the friend this page requested opens a chat.
				OnAddTempFriend(InCmdPacket);
			}
		}		
	}

	private void OnFetchCorpInfo(CmdPacket inCmdPacket) {
		// Every open corporation page hears the reply; only the one for this page's user applies it.
		if (inCmdPacket.GetAttribUL("userid") != m_corpInfo.m_ulUserID) return;
		// Fills m_corpInfo from the packet fields before the friend check below overwrites the
		// contact fields.
		m_application.m_IMCImpl.PopCmdPacketToImsCorpInfo(inCmdPacket, m_corpInfo);
		
		// Contact details are only shown to friends
		if(!m_application.m_IMCImpl.IsMyFriend(m_corpInfo.m_ulUserID)){
			// Clearing these fields hides the values on screen and also switches off the call and
			// SMS handlers, which test for "".
			m_corpInfo.m_strContactName = "";
			m_corpInfo.m_strMobile = "";
			m_corpInfo.m_strTelephone = "";
			m_corpInfo.m_strEmail = "";
			m_corpInfo.m_strRegAddress = "";			
		}
		m_textName.setText(m_corpInfo.m_strCorpName);
		m_textBrief.setText(m_corpInfo.m_strIntro);
		m_textIndustry.setText(m_corpInfo.m_strIndustry);
		m_textField.setText(m_corpInfo.m_strTechField);
		// Appends the unit to the count, so 120 employees shows as "120人".
		m_textEmployee.setText(String.format("%d人", m_corpInfo.m_ulEmployee));
		m_textProduct.setText(m_corpInfo.m_strProduct);
		m_textScope.setText(m_corpInfo.m_strScope);
		// Any nonzero flag reads as yes: 0 gives "否", and 1 or 2 gives "是".
		m_textIsHighTech.setText((m_corpInfo.m_ucHighTech == 0) ? "否" : "是");
		m_textContactName.setText(m_corpInfo.m_strContactName);
		m_textContactTelephone.setText(m_corpInfo.m_strTelephone);
		m_textContactMobile.setText(m_corpInfo.m_strMobile);
		m_textContactEmail.setText(m_corpInfo.m_strEmail);
		m_textContactAddress.setText(m_corpInfo.m_strRegAddress);					
	}

	private void OnAddTempFriend(CmdPacket inCmdPacket) {
		long ulFriendID = inCmdPacket.GetAttribUL("friendid");
		// Ignores replies for friends that this page did not request, including any that arrive
		// when nothing is pending.
		if(ulFriendID != m_ulPendingTempFriendID)
			return;
		// Resetting to 0 stops a repeated reply for the same friend from opening a second chat.
		m_ulPendingTempFriendID = 0;
		ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulFriendID);
		// If the user is still unknown after the reply, no chat opens and the request is not
		// retried.
		if(imsUserInfo != null){
			Intent intent = new Intent(CorporationViewActivity.this,UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			intent.putExtras(bundle);	
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
}
