/*
 * Shows one expert's profile page for the user id passed in the launching intent, and lets the
 * viewer dial, text or chat with that expert. onCreate registers the activity as a packet listener
 * on the application and on its HTTP response helper, then queues a tagged request for the
 * expert's details. Replies come either as JSON arrays, which OnHttpRequestSuccess turns into
 * command packets, or as packets directly; both reach OnC2SReceivedPacket, which routes the
 * expert-info and temp-friend commands. The reply fills the shared m_expertInfo that the click
 * handlers read at click time, so call and SMS do nothing until a reply has set the phone fields.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsExpertInfo;
import cn.valvolia.data.ImsUserInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class ExpertViewActivity extends BaseActivity implements IPacketNotify, IHttpRequest{
	
	private MyApplication m_application;
	private RequestQueue m_queue;

	/**
	 * Holds only the user id until a fetch reply arrives; after that, every click handler sees
	 * whatever the latest reply wrote here.
	 */
	private ImsExpertInfo m_expertInfo;
	
	private TextView m_editTitle;
	private Button m_btnBack;
	
	private TextView m_textName;
	private TextView m_textBrief;
	private TextView m_textFstCompany;
	private TextView m_textSndCompany;
	private TextView m_textField;
	private TextView m_textTitle;
	private TextView m_textContactTelephone;
	private TextView m_textContactMobile;
	private TextView m_textContactEmail;
	private TextView m_textContactAddress;
	
	private LinearLayout m_layoutCall;
	private LinearLayout m_layoutSMS;
	private LinearLayout m_layoutIM;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_view);
		
		m_application = (MyApplication) getApplication();
		// This listener and the one on m_responseSuccess are both removed in onDestroy; without
		// that, callbacks would keep reaching this finished activity.
		m_application.AddPacketNotifyListener(this);
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		m_expertInfo = new ImsExpertInfo();
		// A missing "userid" extra gives 0, and 0 is then the id sent in the fetch request.
		m_expertInfo.m_ulUserID = getIntent().getLongExtra("userid", 0);
		
		m_editTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		
		m_textName = (TextView)findViewById(R.id.text_name);
		m_textBrief = (TextView)findViewById(R.id.text_brief);
		m_textFstCompany = (TextView)findViewById(R.id.text_firstcompany);
		m_textSndCompany = (TextView)findViewById(R.id.text_secondcompany);
		m_textField = (TextView)findViewById(R.id.text_field);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textContactTelephone = (TextView)findViewById(R.id.text_telephone);
		m_textContactMobile = (TextView)findViewById(R.id.text_mobile);
		m_textContactEmail = (TextView)findViewById(R.id.text_email);
		m_textContactAddress = (TextView)findViewById(R.id.text_address);
		
		m_layoutCall = (LinearLayout)findViewById(R.id.layout_call);
		m_layoutSMS = (LinearLayout)findViewById(R.id.layout_sms);
		m_layoutIM = (LinearLayout)findViewById(R.id.layout_im);
		
		m_editTitle.setText("专家");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpertViewActivity.this.finish();
				ExpertViewActivity.this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		
		m_layoutCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dial the telephone number if present, otherwise the mobile number
				if ((m_expertInfo.m_strTelephone != null && !m_expertInfo.m_strTelephone.equals("")) ||
						(m_expertInfo.m_strMobile != null && !m_expertInfo.m_strMobile.equals(""))) {
					// Here at least one number is non-empty. If the telephone is empty, the outer
					// test guarantees the mobile is non-null, so the else-if cannot throw.
					// Example: telephone "" and mobile "123" dials tel:123.
					String szDialNum = "";
					if (m_expertInfo.m_strTelephone != null && !m_expertInfo.m_strTelephone.equals("")) {
						szDialNum = m_expertInfo.m_strTelephone;
					}
					else if (!m_expertInfo.m_strMobile.equals("")) {
						szDialNum = m_expertInfo.m_strMobile;
					}
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + szDialNum));
					startActivity(intent);
					ExpertViewActivity.this.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});
		
		m_layoutSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For non-friends OnFetchExpertInfo blanks the mobile, so this does nothing for
				// them.
				if (m_expertInfo.m_strMobile != null && !m_expertInfo.m_strMobile.equals("")) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.putExtra("sms_body", "");
					it.putExtra("address", m_expertInfo.m_strMobile);
					// With this type plus the "address" and "sms_body" extras, the messaging app
					// opens a new message to the mobile number with an empty body.
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
					ExpertViewActivity.this.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});
		
		m_layoutIM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long ulUserID = m_expertInfo.m_ulUserID;
				// Tapping chat on your own expert page does nothing.
				if (ulUserID != m_application.GetLocalUserID()) {
					ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulUserID);
					
					if (imsUserInfo != null) {
						Intent intent = new Intent(ExpertViewActivity.this, UserChatActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
						intent.putExtras(bundle);
						startActivity(intent);
						ExpertViewActivity.this.overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
					else {
						// Unknown user: request a temporary friendship, the chat opens on ADD_TEMP_FRIEND
						m_application.m_IMCImpl.AddTempFriend(ulUserID);
					}
				}
			}
		});
		
		GetExpertInfo();
	}
	
	/**
	 * The "expertview" tag is what lets onDestroy cancel this request with cancelAll.
	 */
	private void GetExpertInfo() {
		JsonArrayRequest postRequest = m_application.m_responseSuccess.GetExpertInfo(m_expertInfo.m_ulUserID, m_application.m_szSessionId);
		postRequest.setTag("expertview");
		m_queue.add(postRequest);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// The slide-out animation is requested right after finish, so the page leaves to the right
		// as it does with the back button.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onBackPressed();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any still-pending request queued by GetExpertInfo under this tag.
        m_queue.cancelAll("expertview");
        m_application.RemovePacketNotifyListener(this);
        m_application.m_responseSuccess.RemovePacketNotifyListener(this);
    }
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Packets in any other namespace, or with any other command, are ignored.
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_USER_EXPERTINFO")) {
				OnFetchExpertInfo(InCmdPacket);
			}
			else if (szCmd.equals("ADD_TEMP_FRIEND")) {
				OnAddTempFriend(InCmdPacket);
			}
		}
	}
	
	private void OnFetchExpertInfo(CmdPacket inCmdPacket) {
		// Every open expert page hears the reply; only the one for this page's user applies it.
		if (inCmdPacket.GetAttribUL("userid") != m_expertInfo.m_ulUserID) return;
		// Copies the packet's fields into the shared m_expertInfo that the click handlers read.
		m_application.m_IMCImpl.PopCmdPacketToImsExpertInfo(inCmdPacket, m_expertInfo);
		
		// Contact details are only shown to friends
		boolean bFriend = m_application.m_IMCImpl.IsMyFriend(m_expertInfo.m_ulUserID);
		if (!bFriend) {
			// Empty strings rather than null, so the call and SMS handlers see no number and do
			// nothing, and the contact views show blank text.
			m_expertInfo.m_strMobile = "";
			m_expertInfo.m_strTelephone = "";
			m_expertInfo.m_strEmail = "";
			m_expertInfo.m_strAddress = "";
		}
		
		m_textName.setText(m_expertInfo.m_strExpertName);
		m_textBrief.setText(m_expertInfo.m_strIntro);
		m_textFstCompany.setText(String.format("%s\n%s", m_expertInfo.m_strFirstCompany, m_expertInfo.m_strFirstJob));
		m_textSndCompany.setText(String.format("%s\n%s", m_expertInfo.m_strSecondCompany, m_expertInfo.m_strSecondJob));
		// Example: Field1 "A" and Field2 "B" show "A、B"; an empty or null Field2 shows just "A".
		if (m_expertInfo.m_strField2 != null && !m_expertInfo.m_strField2.equals("")) {
			m_textField.setText(m_expertInfo.m_strField1 + "、" + m_expertInfo.m_strField2);
		}
		else {
			m_textField.setText(m_expertInfo.m_strField1);
		}
		m_textTitle.setText(m_expertInfo.m_strProfessionalTitle);
		m_textContactTelephone.setText(m_expertInfo.m_strTelephone);
		m_textContactMobile.setText(m_expertInfo.m_strMobile);
		m_textContactEmail.setText(m_expertInfo.m_strEmail);
		m_textContactAddress.setText(m_expertInfo.m_strAddress);
	}
	
	private void OnAddTempFriend(CmdPacket inCmdPacket) {
		// Whichever friend id the reply names is opened; this does not check it against this
		// page's user.
		long ulFriendID = inCmdPacket.GetAttribUL("friendid");
		
		// If the user is still unknown after the temp-friend reply, no chat opens and nothing is
		// shown.
		ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulFriendID);
		if (imsUserInfo != null) {
			Intent intent = new Intent(this, UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			intent.putExtras(bundle);
			startActivity(intent);
			this.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}
	}

	/**
	 * Errors are ignored, so the page stays as first laid out and its contact buttons stay
	 * inactive.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonData) {
		// Each array element is one serialized command packet. Any exception while reading,
		// parsing or handling an element is swallowed, and the loop goes on to the next element.
		for (int i = 0; i < jsonData.length(); i++) {
			try {
				String szRes = jsonData.getString(i);
				CmdPacket cmdPkt = new CmdPacket();
				cmdPkt.SetString(szRes);
				OnC2SReceivedPacket(cmdPkt);
			} catch (Exception e) {
			}
		}
	}
}
