/*
 * Registers a phone number as a user, or resets that user's password, after checking a four-digit
 * code sent by SMS. Tapping the send-code link creates the code and runs CallSendCode in a
 * FutureTask on its own thread. A second thread waits for that task, shows the result on a Looper
 * of its own, and on success starts the 60-second UpdateUITask countdown. The main button checks
 * the form against the saved code and number, then runs CallUserRegister or CallResetPwd the same
 * way and shows the outcome in a dialog. The callables read fields the UI thread set just before
 * their thread started, and the SMS receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package cn.valvolia.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.DBMgr;
import cn.valvolia.chuang.ChuangMgr;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity
{
	/**
	 * Action string the SMS receiver's IntentFilter is built from in onCreate.
	 */
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private final String MOBILE_REG = "MobileUserRegister";
	private final String MOBILE_REG_UPDATE = "MobileUserCodeUpdate";
	private final String SEND_CODE = "SendMobileMessage";
	private final String SEND_FIND_CODE = "SendMobileFindCodeMessage";
	private TextView m_textHint;
	private EditText m_editUsername, m_editPwd, m_editPwdConfirm;
	private RelativeLayout m_layoutCode;
	private EditText m_editCode;
	private TextView m_textSendCode;
	private Button m_btnReg, m_btnLogin;

	private ProgressDialog m_progressDialog;
	/**
	 * Holds the pending server request; each send, register or reset replaces it, and the waiting
	 * threads read this field rather than a local copy.
	 */
	private FutureTask<Object> m_futureTask;
	private TextView m_textFlag;
	private EditText m_editOldPwd;
	private LinearLayout m_layoutOldPwd;

	/**
	 * Null or "" means register; only "1" switches the labels, the old-password row and the SMS
	 * wording to password reset, while the main button sends any other non-empty value to
	 * OnResetPwd as well.
	 */
	private String m_flag;
	private SMSReceiver m_receiver;	//短信接收器
	// 用户名、密码、旧密码、有效验证码、发送验证码时的手机号码
	private String 	m_szMobile = "", m_szPwd = "", m_szOldPwd = "", m_szCode = "", m_szMobileTemp = "";


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		m_textHint			= (TextView)findViewById(R.id.text_hint);			// 提示信息TextView
		m_editUsername 		= (EditText)findViewById(R.id.edit_username);		// 用户名EditText
		m_editPwd 			= (EditText)findViewById(R.id.edit_pwd);			// 密码EditText
		m_editPwdConfirm 	= (EditText)findViewById(R.id.edit_pwd_cofirm);		// 确认密码EditText
		m_layoutCode		= (RelativeLayout)findViewById(R.id.layout_code);	// 验证码RelativeLayout
		m_editCode 			= (EditText)findViewById(R.id.edit_code);			// 验证码EditText
		m_textSendCode 		= (TextView)findViewById(R.id.text_sendcode);		// 发送验证码TextView
		m_btnReg 			= (Button)findViewById(R.id.button_register);		// 注册Button
		m_btnLogin 			= (Button)findViewById(R.id.button_login);			// 返回登陆按钮Button
		m_textFlag 			= (TextView)findViewById(R.id.text_flag);			// 注册或找回密码标志textView
		m_editOldPwd 		= (EditText)findViewById(R.id.edit_old_pwd);		// 旧密码EditText
		m_layoutOldPwd 		= (LinearLayout)findViewById(R.id.layout_old_password);
		
		// 通过Intent获取用于区分是注册0或是找回密码1的标志
		m_flag = this.getIntent().getStringExtra("flag");
		// Only "1" changes the screen; any other flag value keeps the register layout from
		// R.layout.register.
		if (m_flag != null && m_flag.equals("1"))
		{
			m_textFlag.setText("找回密码");
			m_btnReg.setText("重置密码");
			m_textHint.setText("请输入注册时填写的手机号");
			m_layoutOldPwd.setVisibility(View.VISIBLE);
		}
		
		// 从手机获取电话号码
		String szPhoneNum = "";
		try
		{			
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// If the service throws, the catch logs it and szPhoneNum stays "", so the finally
			// block just leaves the field empty; a leading +86 is cut off, e.g. "+8612345678901"
			// becomes "12345678901".
			szPhoneNum = tm.getLine1Number();	//获取本机号码
			// 如果是国家码打头的...则截掉+86
			if (szPhoneNum.startsWith("+86"))
			{
				szPhoneNum = szPhoneNum.substring(3);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// 如果获取电话号码失败了只是为空而已..
			m_editUsername.setText(szPhoneNum);							
		}

		// 验证框获取焦点时,设置背景
		m_editCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The focus state only swaps the background of the layout around the code field.
				if (hasFocus)
				{
					m_layoutCode.setBackgroundResource(R.drawable.bg_input);
				}
				else
				{
					m_layoutCode.setBackgroundResource(R.drawable.bg_inputgray);
				}
			}
		});
		
		// 注册Button监听
		m_btnReg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{	
				// Null or empty flag registers; any other value resets the password.
				if (m_flag == null || m_flag.equals(""))
					OnRegister();	// 注册用户
				else
					OnResetPwd();	// 重置密码
			}
		});

		// 发送验证码TextView监听
		m_textSendCode.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Without a network no code is generated and m_szCode keeps its previous value.
				if (CMTool.CheckNetwork(RegisterActivity.this))
				{
					OnSendCode();
				}
				else
				{
					Toast toast = Toast.makeText(RegisterActivity.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		// 登陆按钮监听
		m_btnLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				// Same slide-back animation as the back key in onKeyDown.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// 注册短信监听
		m_receiver = new SMSReceiver();
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(SMS_RECEIVED_ACTION); 
	    // Stays registered for the activity's lifetime; onDestroy unregisters it.
	    registerReceiver(m_receiver, intentFilter);
	}
	
	// 系统按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturn;
		// Back finishes with the same animation as the login button and returns true so the
		// default back handling does not also run.
		switch (keyCode)
		{
			// 返回键按钮
			case KeyEvent.KEYCODE_BACK:
			{	
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

				bReturn = true;	
				break;
			}
			default:
			{
				bReturn = super.onKeyDown(keyCode, event);
				break;
			}
		}
		
		return bReturn;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(m_receiver);
	}

	// 发送验证码
	private void OnSendCode()
	{
		// 判断是否填写手机号码
		m_szMobile = m_editUsername.getText().toString().trim();
		// 6-20个数字
		if (!m_szMobile.matches("^\\d{6,20}$"))
		{
			// The number must be 6 to 20 digits and nothing else after trimming the ends, so
			// "12345" (5 digits) or "1234 5678" (inner space) is rejected.
			Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
			toast.setText("请填写正确的手机号");
			toast.show();			
		}
		else
		{
			//随机生成四位验证码
			m_szMobileTemp = m_szMobile; // 防止用户在验证码返回时修改手机号~
			// nextInt(10000) gives 0 to 9999 and %04d pads it, e.g. 42 becomes "0042"; this string
			// goes into the SMS and is later compared with what the user types.
			m_szCode = String.format("%04d", new SecureRandom().nextInt(10000));
			
			// 调起子线程向服务器发送验证码的请求
			m_futureTask = new FutureTask<Object>(new CallSendCode());
			// The network call runs on its own thread; the thread below only waits for it.
			Thread sendCodeThread = new Thread(m_futureTask);
			sendCodeThread.start();
			
			// Stays unclickable until the countdown's onPostExecute or a failed send turns it back
			// on.
			m_textSendCode.setClickable(false);
			// 网络访问会阻塞，新开线程进行
			new Thread()
			{
				public void run()
				{	
					// 当未返回结果
					while (!m_futureTask.isDone());
					try
					{
						// A Looper is prepared because Toast is created on this non-UI thread.
						Looper.prepare();
						// 获取工作线程中传入的数值
						String szRes = (String)m_futureTask.get();
						// 发送成功
						if (szRes.equals("3"))
						{
							// "3" is the success value CallSendCode returns; anything else,
							// including its "0", counts as a failed send.
							Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("验证码已发送至您的手机，请注意查收");
					    	toast.show();
							// 启动倒计时任务 (on the pool: the minute-long countdown would hold up the app's
							// other AsyncTasks, such as the sign-in's, that execute() queues behind it)
							new UpdateUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						// 发送失败
						else
						{
							Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("发送失败");
					    	toast.show();
							m_textSendCode.setClickable(true);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						CMTool.LoopWhileShown(null);
					}
				}
			}.start();
		}
	}
	
	// 注册用户
	private void OnRegister()
	{
		// 获取用户填写的手机号、密码
		m_szMobile = m_editUsername.getText().toString().trim();
		// The password is trimmed but the confirm field is not, so "abcdef" against "abcdef "
		// fails the match check.
		m_szPwd = m_editPwd.getText().toString().trim();
		Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
		// 手机号码不为空
		if (m_szMobile.equals(""))
		{
			toast.setText("请填写手机号");
			toast.show();				
		}
		// 验证码不为空且和所发送的相同
		else if (m_editCode.getText().toString().equals("") || !m_szCode.equals(m_editCode.getText().toString()))
		{
			// m_szCode starts as "" and empty input is rejected first, so no entry passes before a
			// code has been sent.
			toast.setText("请填写正确的验证码");
			toast.show();			
		}
		// 手机号修改了的话...不给晾!
		else if (!m_szMobile.equals(m_szMobileTemp))
		{
			// The number must equal the one the code was sent to, so sending a code to one number
			// and then editing the field forces a new code.
			toast.setText("手机号改变，请重新填写手机号和验证码");
			toast.show();				
		}
		// 密码长度不得小于6位
		else if (m_szPwd.length() < 6)
		{
			// Length is counted after trimming, so "  abc  " counts as 3.
			toast.setText("密码不得少于6位");
	    	toast.show();
		}
		// 确认密码与密码不同	    	
		else if (!m_szPwd.equals(m_editPwdConfirm.getText().toString()))
		{
			toast.setText("两次输入的密码不一致");
	    	toast.show();
		}
		else
		{
			// 调起子线程请求
			m_futureTask = new FutureTask<Object>(new CallUserRegister());
			Thread registerThread = new Thread(m_futureTask);
			registerThread.start();
				
			// Not cancelable; only the waiting thread dismisses it once the task is done.
			m_progressDialog = new ProgressDialog(this);
			m_progressDialog.setMessage("注册中，请稍等...");		    
			m_progressDialog.setCancelable(false);		    
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.show();
			
			new Thread()
			{			
				public void run()
				{		
					// 当未返回结果
					while (!m_futureTask.isDone());
					m_progressDialog.dismiss();					
					AlertDialog dialog = null;
					
					try
					{
						Looper.prepare();
						// "TRUE" shows the success dialog, "FALSE" a failure dialog and the exact
						// duplicate-user message a toast; any other string shows nothing and
						// leaves dialog null, while an exception from get or a null result falls
						// into the catch.
						String szRes = (String)m_futureTask.get();
						
						// 注册成功
						if (szRes.equals("TRUE"))
						{	    					
					    	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
							builder.setMessage("注册成功\n点击确认返回登录界面");
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
							{
							    public void onClick(DialogInterface arg0, int arg1)
							    {
							    	// The number and password are stored through DBMgr only when
							    	// the user confirms, then the screen closes.
							    	DBMgr.UpdateLastLoginUser(m_szMobile, m_szPwd);
							    	
							    	finish();
									overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);   	
							    }
							});
							
							builder.create();
							dialog = builder.show();
						}
						// 注册失败
						else if (szRes.equals("FALSE"))
						{	    	
							AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
							builder.setTitle("注册失败");
							builder.setMessage("请重新注册");
							builder.setPositiveButton("确认", null);
						    
							builder.create();
							dialog = builder.show();
						}
				    	// 用户名已存在
				    	else if (szRes.equals("用户名已存在"))
				    	{			    		
				    		Toast.makeText(RegisterActivity.this, szRes, Toast.LENGTH_SHORT).show();
				    	}
					} 
					catch (Exception e)
					{								
						e.printStackTrace();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
						builder.setMessage("注册失败");
						builder.setPositiveButton("确认", null);
					    
						builder.create();
						dialog = builder.show();
						
					}
					finally
					{
						// dialog is null when the result matched none of the cases above.
						CMTool.LoopWhileShown(dialog);
					}
				}
			}.start();
		}
	}
	
	// 重置密码
	private void OnResetPwd()
	{
		// 获取用户填写的手机号、密码
		m_szMobile = m_editUsername.getText().toString().trim();
		m_szPwd = m_editPwd.getText().toString().trim();
		// Reset additionally requires a non-empty old password, sent to the server with the new
		// one.
		m_szOldPwd = m_editOldPwd.getText().toString().trim();
		Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
		// 手机号码不为空
		if (m_szMobile.equals(""))
		{
			toast.setText("请填写手机号");
			toast.show();				
		}
		// 验证码不为空且和所发送的相同
		else if (m_editCode.getText().toString().equals("") || !m_szCode.equals(m_editCode.getText().toString()))
		{
			toast.setText("请填写正确的验证码");
			toast.show();			
		}	
		// 旧密码非空
		else if (m_szOldPwd.equals(""))
		{
			toast.setText("请填写旧密码");
			toast.show();
		}
		// 手机号修改了的话...不给晾!
		else if (!m_szMobile.equals(m_szMobileTemp))
		{
			toast.setText("手机号改变，请重新填写手机号和验证码");
			toast.show();				
		}
		// 密码长度不得小于6位
		else if (m_szPwd.length() < 6)
		{
			toast.setText("密码不得少于6位");
	    	toast.show();
		}
		// 确认密码与密码不同	    	
		else if (!m_szPwd.equals(m_editPwdConfirm.getText().toString()))
		{
			toast.setText("两次输入的密码不一致");
	    	toast.show();
		}
		else
		{
			// 调起子线程请求
			m_futureTask = new FutureTask<Object>(new CallResetPwd());
			Thread registerThread = new Thread(m_futureTask);
			registerThread.start();
				
			m_progressDialog = new ProgressDialog(this);
			// Uses the same progress text as registration.
			m_progressDialog.setMessage("注册中，请稍等...");		    
			m_progressDialog.setCancelable(false);		    
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.show();
			
			new Thread()
			{			
				public void run()
				{
					// 当未返回结果
					while (!m_futureTask.isDone());
					m_progressDialog.dismiss();					
					AlertDialog dialog = null;
					
					try
					{
						Looper.prepare();						
						String szRes = (String)m_futureTask.get();
						// 对返回的JSON进行解析
						JSONObject jsonObject = new JSONObject(szRes);
						String strResult = jsonObject.getString("Result");
						String strMessage = jsonObject.getString("Message");
						
						// 重置密码成功
						if (strResult != null && strResult.equals("TRUE"))
						{
					    	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
							builder.setMessage(strMessage + "\n点击确认返回登录界面");
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
							{
							    public void onClick(DialogInterface arg0, int arg1)
							    {
							    	DBMgr.UpdateLastLoginUser(m_szMobile, m_szPwd);
							    	
							    	finish();
									overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);   	
							    }
							});
							
							builder.create();
							dialog = builder.show();
						}
						// 重置密码失败
						else if (strResult != null && strResult.equals("FALSE"))
						{	    	
							AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
							// On failure the server's Message becomes the dialog title.
							builder.setTitle(strMessage);
							builder.setMessage("请重新重置");
							builder.setPositiveButton("确认", null);
						    
							builder.create();
							dialog = builder.show();
						}
				    	// 其他情况显示返回的信息
				    	else if (strMessage != null && !strMessage.equals(""))
				    	{
				    		// Any other Result shows Message as a toast when it is non-empty, and
				    		// otherwise nothing.
				    		Toast.makeText(RegisterActivity.this, strMessage, Toast.LENGTH_SHORT).show();
				    	}
					} 
					catch (Exception e)
					{								
						e.printStackTrace();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
						builder.setMessage("重置密码失败");
						builder.setPositiveButton("确认", null);
					    
						builder.create();
						dialog = builder.show();
						
					}
					finally
					{
						CMTool.LoopWhileShown(dialog);
					}
				}
			}.start();
		}
	}
	
	// 重置密码工作线程
	private class CallResetPwd implements Callable<Object>
	{
		@Override
		public Object call() throws Exception
		{
			// Reads the fields OnResetPwd set just before starting this thread.
			String strResult = ChuangMgr.ResetPassword(m_szMobile, m_szPwd, m_szOldPwd);
			
			return strResult;
		}
	}
	
	// 发送验证码的工作线程
	private class CallSendCode implements Callable<Object>
	{
		@Override
		public Object call() throws Exception
		{
			// The SMS wording depends on m_flag: "1" selects the reset text and every other value
			// the registration text.
			boolean bResult;
			
			// 如果是找回密码
			if (m_flag != null && m_flag.equals("1"))
			{
				bResult = ChuangMgr.SendSms(m_szMobile,
											"您正在通过创通票手机客户端重置密码，验证码为：" + m_szCode);
			}
			else // 注册
			{
				bResult = ChuangMgr.SendSms(m_szMobile,
											"您正在通过创通票手机客户端注册，验证码为：" + m_szCode);
			}			

			// Maps the send result to the "3"/"0" strings that OnSendCode's waiting thread checks.
			return bResult ? "3" : "0";
		}
	}

	// 注册用户的工作线程
	private class CallUserRegister implements Callable<Object>
	{
		@Override
		public Object call() throws Exception
		{
			// Sends the raw field text, so it can differ from the trimmed m_szMobile and m_szPwd
			// that OnRegister checked.
			String strResult = ChuangMgr.RegisterUser(m_editUsername.getText().toString(),
													  m_editPwd.getText().toString());
			
			return strResult;
		}
	}
	
    //实现BroadcastReceiver
    public class SMSReceiver extends BroadcastReceiver
    {
        public static final String TAG = "SMSReceiver";
        public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED"; 

        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            if (intent.getAction().equals(SMS_RECEIVED_ACTION))
            {                         
                SmsMessage[] messages = getMessagesFromIntent(intent);
                for (SmsMessage message : messages)
                {
                	message.getDisplayMessageBody();
                }
                return;
            }
        }
        
        /**
         * The "pdus" extra is an Object[] with one byte array per SMS part, and each is cast and
         * parsed by createFromPdu; an empty array gives an empty result, and a missing extra
         * throws at messages.length.
         */
        public final SmsMessage[] getMessagesFromIntent(Intent intent)
        {
            Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
            byte[][] pduObjs = new byte[messages.length][];
        
            for (int i = 0; i < messages.length; i++)
            {
                pduObjs[i] = (byte[]) messages[i];
            }
            byte[][] pdus = new byte[pduObjs.length][];
            int pduCount = pdus.length;
            SmsMessage[] msgs = new SmsMessage[pduCount];
            for (int i = 0; i < pduCount; i++)
            {
                pdus[i] = pduObjs[i];
                msgs[i] = SmsMessage.createFromPdu(pdus[i]);
            }
            return msgs;
        }
    }
    
	// 更新重新获取按钮
	private class UpdateUITask extends AsyncTask<String,String,String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// Counts from 60 to 1 with a one-second sleep before each publish, so the label shows
			// 60 down to 1 before onPostExecute resets it; an interrupt is logged and the loop
			// goes on.
			int n = 60;
			while (n != 0)
			{
				try
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				publishProgress(String.valueOf(n));
				n--;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread once the countdown ends and makes the link usable again.
			m_textSendCode.setClickable(true);
			m_textSendCode.setText("点击获取");
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			// Shows the remaining seconds, e.g. "30" becomes the retry label with (30).
			String szText = String.format("重新获取(%s)", values[0]);
			m_textSendCode.setText(szText);
			super.onProgressUpdate(values);
		}
	}
}
