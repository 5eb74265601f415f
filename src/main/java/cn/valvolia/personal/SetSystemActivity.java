/*
 * Settings screen that binds each row to a preference, another screen or an action. The sound and
 * vibration checkboxes read their saved values from SetMgr and write each change straight back.
 * The feedback row goes to feedback only when logged in and to the login screen otherwise.
 * Confirmed logout clears the session, notifies listeners by broadcast, blanks cached user data
 * and returns result code 100 to the caller. Whether the update row offers an update or a notice
 * is decided once in onCreate.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.AppUpdate;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsSysMsgItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.main.Login;

/**
 * Settings screen for message sound and vibration, traffic statistics, data cleanup, feedback,
 * about, update check and logout. The logout button is shown only while m_app.IsLogin() is true,
 * and this is rechecked on every resume.
 */
public class SetSystemActivity extends BaseActivity {
	private Button m_btnBack;
	private MyApplication m_app;
	private Button m_logoutBtn;
	private CheckBox m_checkMsgSound;
	private CheckBox m_checkMsgVibrate;
	private RelativeLayout m_layoutAbout;
	private RelativeLayout m_layoutTrafficStats;
	private RelativeLayout m_layoutClearsMessage;
	private RelativeLayout m_layoutCheckUpdate;
	private RelativeLayout m_layoutFeedback;
	private TextView m_textUpdate;
	private TextView m_textHeaderTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_system);
		m_app = (MyApplication) getApplication();
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_logoutBtn = (Button) findViewById(R.id.set_logout_btn);
		m_checkMsgSound = (CheckBox) findViewById(R.id.checkbox_msg_sound);
		m_checkMsgVibrate = (CheckBox) findViewById(R.id.checkbox_msg_vibrate);
		m_layoutAbout = (RelativeLayout) findViewById(R.id.set_about_layout);
		m_layoutTrafficStats = (RelativeLayout) findViewById(R.id.layout_traffic_stats);
		m_layoutClearsMessage = (RelativeLayout) findViewById(R.id.layout_clears_message);
		m_layoutCheckUpdate = (RelativeLayout) findViewById(R.id.layout_checkupdate);
		m_layoutFeedback = (RelativeLayout) findViewById(R.id.layout_feedback);
		m_textUpdate = (TextView) findViewById(R.id.text_update);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("系统设置");

		// Both flags default to true when nothing has been saved yet. The states are set before
		// the listeners below are attached, so this first load does not trigger a write back to
		// SetMgr.
		m_checkMsgSound.setChecked(SetMgr.GetBoolean("msg_sound", true));
		m_checkMsgVibrate.setChecked(SetMgr.GetBoolean("msg_vibrate", true));

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_layoutAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetSystemActivity.this, AboutActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutTrafficStats.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetSystemActivity.this, SetTrafficStatsActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutClearsMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetSystemActivity.this, ClearsMessageActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		// Each toggle is saved at once under the same key it was read from, so there is no
		// separate save step.
		m_checkMsgSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SetMgr.PutBoolean("msg_sound", isChecked);
			}
		});
		m_checkMsgVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SetMgr.PutBoolean("msg_vibrate", isChecked);
			}
		});
		m_layoutFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login state is checked on each tap, not cached, so logging in on the login
				// screen and coming back makes the next tap open feedback.
				if (m_app.IsLogin()) {
					startActivity(new Intent(SetSystemActivity.this, FeedbackActivity.class));
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent(SetSystemActivity.this, Login.class);
					intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}

			}
		});
		// This refers to the same application object as m_app. It is held in a final local so the
		// anonymous dialog listener can use it.
		final MyApplication m_application = (MyApplication) getApplication();
		m_logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SetSystemActivity.this);
				builder.setTitle("退出登录");
				builder.setMessage("退出当前用户登录？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Steps run in order: end the session, broadcast the logout, clear cached
						// profile and message count, then persist the logged-out flag. setResult
						// must come before finish so the calling activity receives code 100.
						m_application.Logout();
						SendBroadcast();
						ResetUserData();
						SetMgr.PutBoolean("user_login", false);
						setResult(100);
						finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});

		// The flag is read only here, so the update row keeps the behaviour chosen at creation
		// even if the flag changes while this screen stays open.
		if (AppUpdate.m_bNewVersion) {
			m_textUpdate.setVisibility(View.VISIBLE);
			m_layoutCheckUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The decor view is passed as the anchor for the update UI shown over this
					// window.
					AppUpdate.GetInstance(SetSystemActivity.this).ShowUpdate(getWindow().getDecorView(), SetSystemActivity.this);
				}
			});
		} else {
			m_textUpdate.setVisibility(View.GONE);
			m_layoutCheckUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(SetSystemActivity.this).setTitle("提示").setMessage("您的软件已经是最新版啦!").setPositiveButton("确定", null).show();
				}
			});
		}

	}

	/**
	 * Sends an implicit broadcast with action "cn.valvolia.ChuangActivity" and boolean extra "logonout"
	 * = true. Any receiver registered for that action gets it.
	 */
	private void SendBroadcast() {
		Intent intent = new Intent();
		intent.setAction("cn.valvolia.ChuangActivity");
		intent.putExtra("logonout", true);
		sendBroadcast(intent);
	}

	/**
	 * Resets the application's data, then blanks the cached local profile and zeroes the system
	 * message counter, so that no previous user's details or unread count remain visible after
	 * logout. Each object is skipped when the IM layer returns null for it.
	 */
	private void ResetUserData() {
		m_app.InitAppData();
		EmptyLocalUserinfo();
		ImsSysMsgItem sysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		if (null != sysMsgItem) {
			sysMsgItem.m_nMsgCount = 0;
		}
	}

	/**
	 * The fields are set to empty strings rather than the object being dropped, so code that keeps
	 * a reference to this profile object sees it emptied in place.
	 */
	private void EmptyLocalUserinfo() {
		ImsUserInfo imsUserInfo = m_app.m_IMCImpl.GetLocalUserInfo();
		if (null != imsUserInfo) {
			imsUserInfo.m_szNickName = "";
			imsUserInfo.m_szUserName = "";
			imsUserInfo.m_szEmail = "";
			imsUserInfo.m_szMobile = "";
			imsUserInfo.m_szTelephone = "";
		}
	}

	@Override
	protected void onResume() {
		if (m_app.IsLogin()) {
			m_logoutBtn.setVisibility(View.VISIBLE);
		} else {
			m_logoutBtn.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen with the same left-to-right slide as the header
		// back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
