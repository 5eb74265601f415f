/*
 * Edits one text field of the local user record, chosen by the short SET_TYPE extra in the
 * starting intent. onCreate reads the record and the type and binds the views. PrepareUI then sets
 * the title, current value, input type and length limit for that type. The OK button routes
 * through OnBtnOK to a per-field setter that writes the text into the record, calls SetUserInfo
 * and closes. Only nickname, telephone, cellphone and email are handled; any other type closes the
 * screen as soon as it opens.
 */
package cn.valvolia.contact;

import android.content.Intent;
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
import cn.valvolia.data.ImsUserInfo;

public class SetTextActivity extends BaseActivity {

	/**
	 * Default when the intent carries no SET_TYPE extra; PrepareUI treats it like any unhandled
	 * type and finishes.
	 */
	public static final short SET_NULL = -1;

	public static final short SET_USERINFO_THEME = (short) 0; // 修改个性签名
	public static final short SET_USERINFO_NICKNAME = (short) 1; // 修改昵称
	public static final short SET_USERINFO_REALNAME = (short) 2; // 修改真实姓名
	public static final short SET_USERINFO_ADDRESS = (short) 3; // 修改所在地
	public static final short SET_USERINFO_TELEPHONE = (short) 4; // 修改联系电话
	public static final short SET_USERINFO_CELLPHONE = (short) 5; // 修改手机
	public static final short SET_USERINFO_EMAIL = (short) 6; // 修改邮箱

	/**
	 * Read once in onCreate and used by both PrepareUI and OnBtnOK, so the two switches must list
	 * the same cases.
	 */
	private short m_sSetType; // set type, one of state flags

	private MyApplication m_application;

	private EditText m_editText;
	private Button m_btnOK;
	private TextView m_textTitle;
	private Button m_btnBack;

	private ImsUserInfo m_userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_text);

		m_application = (MyApplication) getApplication();
		
		m_userInfo = m_application.GetLocalUserInfo();

		Intent intent = this.getIntent();
		this.m_sSetType = intent.getShortExtra("SET_TYPE", SET_NULL);

		m_editText = (EditText) findViewById(R.id.set_editText);
		m_btnOK = (Button) findViewById(R.id.set_btn_ok);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);

		m_btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnBtnOK();
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				SetTextActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// Runs after the listeners are bound; for an unhandled type it calls finish, which closes
		// the activity once onCreate returns.
		this.PrepareUI();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	/**
	 * Chooses per type the label, the record field shown as initial text, and the maximum length:
	 * 10 characters for a nickname, 20 for both phone numbers and 50 for email. The two phone
	 * types also switch the keyboard to phone input. The theme, real name and address constants
	 * have no case here and fall to the default, which finishes.
	 */
	private void PrepareUI() {
		switch (this.m_sSetType) {
		case SET_USERINFO_NICKNAME: { // 昵称
			m_textTitle.setText("昵称");
			m_editText.setText(m_userInfo.m_szNickName);
			m_editText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							10) });
			break;
		}
		case SET_USERINFO_TELEPHONE: { // 固话
			m_textTitle.setText("联系电话");
			m_editText.setText(m_userInfo.m_szTelephone);
			m_editText.setInputType(InputType.TYPE_CLASS_PHONE);
			m_editText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							20) });
			break;
		}
		case SET_USERINFO_CELLPHONE: { // 手机
			m_textTitle.setText("手机");
			m_editText.setText(m_userInfo.m_szMobile);
			m_editText.setInputType(InputType.TYPE_CLASS_PHONE);
			m_editText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							20) });
			break;
		}
		case SET_USERINFO_EMAIL: { // 邮箱
			m_textTitle.setText("电子邮箱");
			m_editText.setText(m_userInfo.m_szEmail);
			m_editText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							50) });
			break;
		}
		default:
			this.finish();
		}
	}

	/**
	 * Dispatches on the same type as PrepareUI; the default does nothing, since an unhandled type
	 * has already finished the screen.
	 */
	private void OnBtnOK() {
		switch (m_sSetType) {
		case SET_USERINFO_NICKNAME: {
			OnSetNickname();
			break;
		}
		case SET_USERINFO_TELEPHONE: {
			OnSetTelephone();
			break;
		}
		case SET_USERINFO_CELLPHONE: {
			OnSetCellphone();
			break;
		}
		case SET_USERINFO_EMAIL: {
			OnSetEmail();
			break;
		}
		default:
			break;

		}
	}

	private void OnSetNickname() {
		String szNickName = m_editText.getText().toString();
		// Only the exact empty string is rejected, with a toast, and the screen stays open; text
		// made of spaces passes. The record is changed only on the accepted path.
		if (szNickName.equals("")) {
			Toast toast = Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			m_userInfo.m_szNickName = szNickName;
			m_application.m_IMCImpl.SetUserInfo();

			finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
		}
	}

	/**
	 * Unlike the nickname, the email, cellphone and telephone setters accept any text, including
	 * empty, then write it to the record, call SetUserInfo and close.
	 */
	private void OnSetEmail() {
		String szEmail = m_editText.getText().toString();

		m_userInfo.m_szEmail = szEmail;
		m_application.m_IMCImpl.SetUserInfo();

		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private void OnSetCellphone() {
		String szMobile = m_editText.getText().toString();

		m_userInfo.m_szMobile = szMobile;

		m_application.m_IMCImpl.SetUserInfo();

		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private void OnSetTelephone() {
		String szTelephone = m_editText.getText().toString();

		m_userInfo.m_szTelephone = szTelephone;
		m_application.m_IMCImpl.SetUserInfo();

		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
