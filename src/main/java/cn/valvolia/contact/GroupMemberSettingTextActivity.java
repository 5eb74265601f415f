/*
 * Edits one field of the local user's own record in a group: nickname, phone, email or remark,
 * chosen by the SET_TYPE intent extra. onCreate loads that record using the groupid extra and the
 * local user ID. PrepareUI then sets the title and fills the matching editor with the current
 * value and a length cap. On OK, OnBtnOK routes to the setter for the same type. That setter
 * writes the text into the shared record, passes the record to setGroupPersonalInfo and closes the
 * screen with the slide-right transition.
 */
package cn.valvolia.contact;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupMemberItem;

public class GroupMemberSettingTextActivity extends BaseActivity {

	/**
	 * Values carried by the SET_TYPE extra. SET_NULL is the default when the extra is absent, and
	 * PrepareUI treats it as unknown and closes the screen.
	 */
	public static final short SET_USERINFO_NICKNAME	= 1;
	public static final short SET_USERINFO_CELLPHONE= 2;
	public static final short SET_USERINFO_EMAIL 	= 3;
	public static final short SET_USERINFO_REMARK   = 4;
	public static final short SET_NULL				= -1;
	
	private Button			m_btnBack;
	private Button			m_btnOK;
	private TextView		m_textTitle;
	private EditText		m_editText;
	private EditText		m_remark;
	private short 			m_sSetType;
	private long			m_ulGroupID;
	private MyApplication 	m_application;
	/**
	 * Fetched from the group manager in onCreate. The setters assign into its fields directly and
	 * then hand the same object to setGroupPersonalInfo.
	 */
	private ImsGroupMemberItem memberItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_text);
		m_sSetType = getIntent().getShortExtra("SET_TYPE", SET_NULL);
		m_ulGroupID = getIntent().getLongExtra("groupid", -1);
		m_application = (MyApplication) getApplication();
		// Looks up the entry for the local user in the group named by the extra. A missing groupid
		// arrives here as -1.
		memberItem = m_application.m_GroupMgrImpl.GetGroupMemberItem(m_ulGroupID, m_application.GetLocalUserID());
		m_editText = (EditText) findViewById(R.id.set_editText);
		m_btnOK = (Button) findViewById(R.id.set_btn_ok);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_remark = (EditText) findViewById(R.id.remark);
		
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OnBtnOK();
			}
		});
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GroupMemberSettingTextActivity.this.finish();
				GroupMemberSettingTextActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// Runs last so that every view reference above is bound before PrepareUI writes to it.
		PrepareUI();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key gets the same slide-right transition as the back button. It returns true so
		// the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
       	} else {
       		return super.onKeyDown(keyCode, event);
       	}
	}

	/**
	 * Each case sets the title, the current value and an input length cap (10, 20, 30 or 50
	 * characters). The remark case hides m_editText and shows m_remark instead, so OnSetRemark has
	 * to read m_remark and not m_editText.
	 */
	private void PrepareUI(){
		switch (m_sSetType) {
		case SET_USERINFO_NICKNAME:
			m_textTitle.setText("群昵称");
			m_editText.setText(memberItem.m_szMemberName);
			m_editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			break;
		case SET_USERINFO_CELLPHONE:
			m_textTitle.setText("电话");
			m_editText.setText(memberItem.m_szMemberMobile);
			// Phone input type brings up the phone-number keyboard for this field.
			m_editText.setInputType(InputType.TYPE_CLASS_PHONE);
			m_editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			break;
		case SET_USERINFO_EMAIL:
			m_textTitle.setText("电子邮箱");
			m_editText.setText(memberItem.m_szMemberEmail);
			m_editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			break;
		case SET_USERINFO_REMARK:
			m_textTitle.setText("备注");
			m_editText.setVisibility(View.GONE);
			m_remark.setVisibility(View.VISIBLE);
			m_remark.setText(memberItem.m_szMemberRemark);
			m_remark.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
			break;
		// Any unrecognised type, including SET_NULL, closes the screen before anything is edited.
		default:
			finish();
			break;
		}
	}
	
	/**
	 * Dispatches on the same m_sSetType that PrepareUI used, so each setter reads the editor that
	 * was made visible for it.
	 */
	private void OnBtnOK(){
		switch (m_sSetType) {
		case SET_USERINFO_NICKNAME:			
			OnSetNickname();
			break;
		case SET_USERINFO_CELLPHONE:
			OnSetCellphone();			
			break;
		case SET_USERINFO_EMAIL:
			OnSetEmail();			
			break;
		case SET_USERINFO_REMARK:
			OnSetRemark();
		default:
			break;
		}
	}
	
	/**
	 * Only the nickname rejects empty input. A blank value shows a toast and leaves the screen
	 * open for another try.
	 */
	private void OnSetNickname(){
		String szNickName = m_editText.getText().toString();
		if (szNickName.equals("")) {
			Toast toast = Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			memberItem.m_szMemberName = szNickName;
			m_application.m_GroupMgrImpl.setGroupPersonalInfo(memberItem);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
	
	/**
	 * Email, phone and remark are saved exactly as typed, including empty text, with no format
	 * check.
	 */
	private void OnSetEmail(){
		memberItem.m_szMemberEmail = m_editText.getText().toString();
		m_application.m_GroupMgrImpl.setGroupPersonalInfo(memberItem);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void OnSetCellphone(){
		memberItem.m_szMemberMobile = m_editText.getText().toString();
		m_application.m_GroupMgrImpl.setGroupPersonalInfo(memberItem);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void OnSetRemark() {
		memberItem.m_szMemberRemark = m_remark.getText().toString();
		m_application.m_GroupMgrImpl.setGroupPersonalInfo(memberItem);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
