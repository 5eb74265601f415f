/*
 * Signs a user in through two stages and then leaves for the main screen or back to the caller. A
 * click on the login button checks the input and the network, shows a spinner and starts
 * LoginTask. LoginTask validates the credentials off the main thread and stores the returned
 * profile. It then asks MyApplication to log in. The server's XNS_IM/LOGIN reply arrives through
 * the packet listener registered in onCreate and is handled by OnLogin. The login button and the
 * progress dialog are shared state: each failure path and OnLogin re-enable the button and dismiss
 * the dialog.
 */
package cn.valvolia.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.AppUpdate;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.chuang.ChuangMgr;
import cn.valvolia.data.ImsCTPUserInfo;
import cn.valvolia.personal.SetMgr;

import org.json.JSONObject;

/**
 * Implementing IPacketNotify lets MyApplication pass server packets to OnC2SReceivedPacket once
 * this activity is registered.
 */
public class Login extends MainTabActivity implements IPacketNotify
{
	private MyApplication   m_application;
	private ProgressDialog  m_progressDialog; 
	private EditText        m_editUserName;
	private EditText        m_editPassword;
	
	private TextView        m_textClose;
	private Button          m_buttonLogin;
	private Button          m_buttonReg;
	private Button          m_buttonPsd;
	
	/**
	 * Holds the "mark" intent extra. It starts as "" so the equals call in OnLogin never runs on
	 * null.
	 */
	private String          m_szMark = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// The thread policy only logs disk and network access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		// A leaked SQLite cursor or database is logged and then the process is killed, because
		// penaltyDeath follows penaltyLog.
		StrictMode.VmPolicy policy1 = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(policy1);
		
		m_application = (MyApplication)getApplication();
		// Without this registration OnLogin never receives the server's reply. It is paired with
		// the removal in onDestroy.
		m_application.AddPacketNotifyListener(this);
		
		m_textClose  = (TextView)findViewById(R.id.text_close);
		m_editUserName = (EditText)findViewById(R.id.edit_username);
		m_editPassword = (EditText)findViewById(R.id.edit_password);
		m_buttonLogin  = (Button)findViewById(R.id.button_login);
		m_buttonReg    = (Button)findViewById(R.id.button_reg);
		m_buttonPsd    = (Button)findViewById(R.id.button_password);
				
		// The extra is copied only when present, so m_szMark keeps "" otherwise.
		if ( getIntent().getStringExtra("mark") != null )
		m_szMark = getIntent().getStringExtra("mark");
		
		m_buttonLogin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v2)
			{
				// Username, password and network are checked in that order. The first failing
				// check shows a toast and nothing is sent.
				if ( m_editUserName.getText().length() == 0 )
				{
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast toast = Toast.makeText(Login.this,"请输入用户名",0);
					toast.show();
				}
				else if ( m_editPassword.getText().length() == 0 )
				{
					Toast toast = Toast.makeText(Login.this,"请输入密码",0);
					toast.show();					
				}
				else if ( !CMTool.CheckNetwork(Login.this) )
				{
					Toast.makeText(Login.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Disabled to block a second submission while the task and the server reply
					// are pending.
					m_buttonLogin.setEnabled(false);

					m_progressDialog = new ProgressDialog(Login.this);  
					m_progressDialog.setMessage("登录中...");  
					// The dialog cannot be closed with back or an outside touch, so only the
					// cancel button or a result closes it.
					m_progressDialog.setCancelable(false);  
					m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					
					m_progressDialog.setButton("取消", new DialogInterface.OnClickListener() 
					{  
						public void onClick(DialogInterface dialog, int i)
						{  
							// Only the dialog and the button are reset here. LoginTask is not
							// cancelled.
							m_progressDialog.dismiss();
							m_buttonLogin.setEnabled(true);
						}  
					});
		    
					m_progressDialog.show(); 	
					
					new LoginTask().execute();
				}
			}
		});
		
        // 注册
		m_buttonReg.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
			    startActivity(new Intent(Login.this, RegisterActivity.class));
			    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
        });
		// 忘记密码
		m_buttonPsd.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                // Opens the same screen as registration, told apart only by the "flag" extra set
                // to "1".
                Intent intent = new Intent(Login.this, RegisterActivity.class);
                intent.putExtra("flag", "1");
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
		});
		
		m_textClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Login.this.finish();
				// Closing uses the reverse slide, matching the back direction used elsewhere.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistering stops MyApplication from delivering packets to a destroyed activity.
		m_application.RemovePacketNotifyListener(this);
	}
	@Override
	protected void onResume()
	{
	    // Refills both fields on every resume with the credentials OnLogin saved, overwriting
	    // whatever was typed before.
	    m_editUserName.setText(DBMgr.GetLastLoginUsername());
	    m_editPassword.setText(DBMgr.GetLastLoginUserpwd());
		super.onResume();
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// Only the LOGIN command in the XNS_IM namespace is handled. Every other packet is
		// ignored.
		if ( szXNS.equals("XNS_IM") && szCmd.equals("LOGIN") )
		{
			OnLogin(InCmdPacket);
		}
	}	


	private void OnLogin(CmdPacket InCmdPacket)
	{
		m_buttonLogin.setEnabled(true);
		if (m_progressDialog != null)
			m_progressDialog.dismiss();
		
		// The "ret" attribute is read as follows: 3 means no such account, 0 means accepted, and
		// any other value logs the application out.
		short sRet = InCmdPacket.GetAttribUS("ret");
		if (sRet == 3)// 账号不存在
		{
			Toast.makeText(this, "帐号不存在", Toast.LENGTH_SHORT).show();
		}
		else if (sRet == 0) //帐号密码正确
		{
			String username = m_editUserName.getText().toString();// 获取用户名
			String userpwd = m_editPassword.getText().toString();//获取密码
			// Saved credentials feed onResume and LoginWebActivity's web login.
			DBMgr.UpdateLastLoginUser(username, userpwd);
		    SetMgr.PutBoolean("user_login", true);// 保存登录标记
		    
		    // With mark "login" the caller expects to be returned to, so no MainActivity is
		    // started. The activity only finishes with the backward animation.
		    if(!m_szMark.equals("login"))
		    {
		    	startActivity(new Intent(this, MainActivity.class));
		    	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		    }
		    else
		    	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}
		else
		{
		    m_application.Logout();
			Toast.makeText(this, "帐号或密码输入错误", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Performs the first stage: ChuangMgr validation in the background, then the application login
	 * on the main thread.
	 */
	private class LoginTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			String szResult = ChuangMgr.ValidataUser(m_editUserName.getText().toString(), m_editPassword.getText().toString());
			return szResult;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);			
			
			// ValidataUser returns either one of two fixed error texts, shown to the user as they
			// are, or a JSON profile.
			if (result.equals("用户名不存在"))
			{
				Toast.makeText(Login.this, result, Toast.LENGTH_SHORT).show();
				m_buttonLogin.setEnabled(true);
				if (m_progressDialog != null)
					m_progressDialog.dismiss();
				
				return;
			}
			else if (result.equals("用户名密码不匹配"))
			{
				Toast.makeText(Login.this, result, Toast.LENGTH_SHORT).show();
				m_buttonLogin.setEnabled(true);
				if (m_progressDialog != null)
					m_progressDialog.dismiss();
				return;				
			}
			else
			{
				try
				{
					// If any of the five keys is missing, getString throws a JSONException. The
					// catch below then resets the UI and stops before the application login.
					JSONObject  jsonObject = new JSONObject(result);
										
					ImsCTPUserInfo  ctpUserInfo = new ImsCTPUserInfo();
					
					ctpUserInfo.m_strLoginName = jsonObject.getString("LoginName");
					ctpUserInfo.m_strUserID = jsonObject.getString("USERID");
					ctpUserInfo.m_strType = jsonObject.getString("QYORFWJG");
					ctpUserInfo.m_strID = jsonObject.getString("id");
					ctpUserInfo.m_strCompanyName = jsonObject.getString("Name");
					m_application.m_IMCImpl.SetCTPUserInfo(ctpUserInfo);
				}
				catch (Exception e)
				{
					e.printStackTrace();
			
                    m_progressDialog.dismiss();  
                    m_buttonLogin.setEnabled(true);
					Toast.makeText(Login.this, "登录失败", Toast.LENGTH_SHORT).show();
					
					return;
				}

				// A false result is reported as network failure. On true the dialog stays up until
				// OnLogin handles the server's reply.
				if (!m_application.Login(m_editUserName.getText().toString(), m_editPassword.getText().toString(), AppUpdate.GetVerName(Login.this)))//判断网络 
				{
                    m_progressDialog.dismiss();  
                    m_buttonLogin.setEnabled(true);
					Toast toast = Toast.makeText(Login.this,"当前网络不可用，请检查网络设置",0);
					toast.show();
				}
			}
		}
	}
}
