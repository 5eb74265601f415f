/*
 * Names a user group, either creating a new one or renaming an existing one. The "groupid" intent
 * extra picks the mode. A nonzero ID prefills the name from "groupname", and Save then renames the
 * group via UpdateUserGroup; an ID of 0 or no extra makes Save create a group via AddUserGroup.
 * The "badd" extra only chooses the header title. Either path asks for confirmation in a dialog,
 * then finishes with a slide-left animation, and creating also closes any open AddContactActivity
 * through its static instance. The back button and the hardware Back key leave without saving.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;

public class UserGroupCreateActivity extends BaseActivity
{
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_group_create);
		
		m_application = (MyApplication) getApplication();
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		m_editUserGroupName = (EditText)findViewById(R.id.text_user_group_name);
		m_btnOK = (Button)findViewById(R.id.set_btn_ok);
		
		// This flag only sets the title; whether Save creates or renames is decided by
		// m_ulUserGroupID.
		boolean badd = getIntent().getBooleanExtra("badd", false);
		if (badd) {
			m_textHeaderTitle.setText("创建分组");
		} else {
			m_textHeaderTitle.setText("修改组名");
		}
		
		m_editUserGroupName.setFocusable(true);
		//设置软键盘
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard's visibility as the screen opens, so the name can be typed at
		// once.
		inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		
		// A missing extra reads as 0, which leaves m_ulUserGroupID at 0 and keeps the screen in
		// create mode.
		if (getIntent().getLongExtra("groupid", 0) != 0) {
			m_ulUserGroupID = getIntent().getLongExtra("groupid", 0);
			m_editUserGroupName.setText(getIntent().getStringExtra("groupname"));
		}
		
		//退出按钮事件处理
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//保存按钮事件处理
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Trimming makes a name of only spaces count as empty, so it is rejected by the
				// check below.
				m_szUserGroupName = m_editUserGroupName.getText().toString().trim();
				if (m_szUserGroupName == null  || m_szUserGroupName.equals("")) {
					Toast toast = Toast.makeText(UserGroupCreateActivity.this, "分组名称不能为空", Toast.LENGTH_LONG);
					toast.show();
				} else {
					
					// A nonzero ID means rename; 0 means create.
					if (m_ulUserGroupID != 0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(UserGroupCreateActivity.this);
						alert.setTitle("修改组名");
						alert.setMessage("确认修改组名？");
						alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uses the name stored in the field when Save was tapped, not the
								// text in the field at confirmation time.
								m_application.m_IMCImpl.UpdateUserGroup(m_ulUserGroupID, m_szUserGroupName);
								
								Toast toast = Toast.makeText(UserGroupCreateActivity.this, "修改组名成功", Toast.LENGTH_SHORT);
								toast.show(); 
								
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						});
						// A null listener just dismisses the dialog, keeping the screen open for
						// editing.
						alert.setNegativeButton("取消", null);
						alert.create();
						alert.show();
						
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(UserGroupCreateActivity.this);
						alert.setTitle("创建分组");
						alert.setMessage("确认创建分组？");
						alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								m_application.m_IMCImpl.AddUserGroup(m_szUserGroupName);
								
								// The static reference is also cleared, so a later creation does
								// not try to finish the same activity again.
								if (AddContactActivity.instance != null) {
									AddContactActivity.instance.finish();
									AddContactActivity.instance = null;
								}
								
								Toast toast = Toast.makeText(UserGroupCreateActivity.this, "创建分组成功", Toast.LENGTH_SHORT);
								toast.show(); 
								
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						});
						alert.setNegativeButton("取消", null);
						alert.create();
						alert.show();
					}
					
				}
			}
		});
	}
	
	//转到上一页
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
 		// Back is consumed and leaves without saving; other keys go to the superclass.
 		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return bRet;
		}

	    bRet = super.onKeyDown(keyCode, event);
	    return bRet;
	}
	
	protected static final int FLAG_CHOOSE_DEFAULT = 4;
	
	private Button m_btnBack;
	private Button m_btnOK;
	private EditText m_editUserGroupName;
	private TextView m_textHeaderTitle;
	private String m_szUserGroupName;
	/**
	 * 0 marks create mode; only a nonzero "groupid" extra replaces it.
	 */
	private Long m_ulUserGroupID = (long)0;
	private MyApplication m_application;
}
