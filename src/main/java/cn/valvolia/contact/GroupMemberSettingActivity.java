/*
 * Shows the local user's own card in one group (nickname, mobile, email, remark) and opens an
 * editor activity for whichever row is tapped. The values come from the group manager's stored
 * member item for the group ID in the intent and the local user ID. They are reloaded on every
 * onResume, so edits made in the editor show on return, and again whenever a GROUP_MEMBER_ITEM
 * packet arrives. The packet listener is added in onCreate and removed in onDestroy.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupMemberItem;

public class GroupMemberSettingActivity extends BaseActivity implements
		IPacketNotify, View.OnClickListener {

	private MyApplication m_app;
	private Button m_btnBack;
	private TextView m_textHeaderTitle;
	private TextView m_textNickName;
	private TextView m_textPhone;
	private TextView m_textEmail;
	private TextView m_textRemark;

	private RelativeLayout m_layoutNickName;
	private RelativeLayout m_layoutPhone;
	private RelativeLayout m_layoutEmail;
	private RelativeLayout m_layoutRemark;

	private long m_ulGroupID;

	/**
	 * The last item read by initUI; when it is null the text views keep whatever they showed
	 * before.
	 */
	private ImsGroupMemberItem memberItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_personal_card);

		m_textNickName = (TextView) findViewById(R.id.set_nickname_text);
		m_textPhone = (TextView) findViewById(R.id.set_cellphone_text);
		m_textEmail = (TextView) findViewById(R.id.set_email_text);
		m_textRemark = (TextView) findViewById(R.id.set_remark_text);
		m_btnBack = (Button) findViewById(R.id.button_back);

		m_layoutNickName = (RelativeLayout) findViewById(R.id.userset_nickname_layout);
		m_layoutPhone = (RelativeLayout) findViewById(R.id.userset_cellphone_layout);
		m_layoutEmail = (RelativeLayout) findViewById(R.id.userset_email_layout);
		m_layoutRemark = (RelativeLayout) findViewById(R.id.userset_remark_layout);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("我的群名片");

		m_app = (MyApplication) getApplication();
		m_app.AddPacketNotifyListener(this);

		// -1 when the intent has no groupid extra; that ID is then used for lookups and passed on
		// to the editor unchanged.
		m_ulGroupID = getIntent().getLongExtra("groupid", -1);

		m_btnBack.setOnClickListener(this);
		m_layoutNickName.setOnClickListener(this);
		m_layoutPhone.setOnClickListener(this);
		m_layoutEmail.setOnClickListener(this);
		m_layoutRemark.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, including after the editor activity finishes, so
		// changed fields are reloaded.
		initUI();
		super.onResume();
	}

	private void initUI() {
		memberItem = m_app.m_GroupMgrImpl.GetGroupMemberItem(m_ulGroupID,
				m_app.GetLocalUserID());
		if (memberItem != null) {
			m_textNickName.setText(memberItem.m_szMemberName);
			m_textPhone.setText(memberItem.m_szMemberMobile);
			m_textEmail.setText(memberItem.m_szMemberEmail);
			m_textRemark.setText(memberItem.m_szMemberRemark);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only GROUP_MEMBER_ITEM in the group namespace triggers a refresh; all other packets are
		// ignored here.
		if (szXNS.equals("XNS_GROUP") && szCmd.equals("GROUP_MEMBER_ITEM")) {
			OnSetGroupPersonalInfo(InCmdPacket);
		}
	}

	private void OnSetGroupPersonalInfo(CmdPacket inCmdPacket) {
		// The packet is parsed into a fresh item, but the screen is refreshed by initUI looking
		// the local user's entry up again in the group manager.
		ImsGroupMemberItem imsUserInfo = new ImsGroupMemberItem();
		m_app.m_GroupMgrImpl.PopCmdPacketToImsGroupMemberItem(inCmdPacket,
				imsUserInfo);
		initUI();
	}

	@Override
	public void onClick(View v) {
		// One listener serves the back button and the four editable rows, dispatched by view ID.
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.userset_nickname_layout:
			// Field codes passed to the editor: 1 nickname, 2 mobile, 3 email, 4 remark.
			OnShowSetTextActivity((short) 1);
			break;
		case R.id.userset_cellphone_layout:
			OnShowSetTextActivity((short) 2);
			break;
		case R.id.userset_email_layout:
			OnShowSetTextActivity((short) 3);
			break;
		case R.id.userset_remark_layout:
			OnShowSetTextActivity((short) 4);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}

	/**
	 * SET_TYPE is stored as a short extra, so the editor must read it as a short; the group ID is
	 * passed along so the edit applies to the same group.
	 */
	private void OnShowSetTextActivity(short sType) {
		Intent intent = new Intent(this, GroupMemberSettingTextActivity.class);
		intent.putExtra("SET_TYPE", sType);
		intent.putExtra("groupid", m_ulGroupID);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
