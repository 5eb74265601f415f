/*
 * Serves as the launch screen and decides where the app goes next. On first run it adds a desktop
 * shortcut. It stops with an exit-only dialog if external storage is not mounted. When storage is
 * mounted, the app goes to MainActivity at once if a session already exists, or to FirstWelcome
 * after 2 s on first boot. Otherwise it may auto-login: credentials are validated on a worker
 * thread, then MHandler calls Login on the main thread. The LOGIN packet reply (OnLogin) or a 2 s
 * fallback timer then opens MainActivity. Every path into MainActivity forwards a nonzero
 * "pushnewid" extra.
 */
package cn.valvolia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.AppUpdate;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.chuang.ChuangMgr;
import cn.valvolia.data.ImsCTPUserInfo;
import cn.valvolia.personal.SetMgr;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Welcome extends Activity implements IPacketNotify
{
	private MyApplication m_app = null;
	private TextView m_textLogin;
	private String m_szUserName, m_szPassword;
	private Timer m_timer;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The shortcut is created only while this flag is unset, and it is cleared right away so
		// later launches skip it.
		boolean isFrist = SetMgr.GetBoolean("isfrist", true);
		if (isFrist) {
			CreateDeskShortCut();
		}
		SetMgr.PutBoolean("isfrist", false);
		setContentView(R.layout.welcome);
		// Without mounted storage, a non-cancelable dialog appears whose only button exits the
		// process.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle("警告");  
			builder.setMessage("存储卡当前不可用\n请重新加载存储卡后再启动创通票");  
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					System.exit(0); // 程序失败后直接退出即可
				}
			});  
			builder.setCancelable(false);
			builder.create();
			builder.show();
		}
		else
		{
			// The thread policy only logs disk and network access on this thread, while the VM
			// policy kills the process on a leaked SQLite object.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
			m_textLogin = (TextView) findViewById(R.id.text_login);
			m_textLogin.setVisibility(View.GONE);
			m_app = (MyApplication)getApplication();
			m_app.AddPacketNotifyListener(this);
			// A pushnewid of 0 is the default for a missing extra, so only a real id is passed on.
			if (m_app.IsLogin())
			{
				Intent intent = new Intent(Welcome.this, MainActivity.class);
				long nNewID = getIntent().getLongExtra("pushnewid", 0);
				if(nNewID != 0) {
					intent.putExtra("pushnewid", nNewID);
				}
				startActivity(intent);
				finish();
			}
			else
			{
				// On first boot FirstWelcome opens after 2000 ms; this path does not clear the
				// flag.
				boolean isFirst = SetMgr.GetBoolean("firstboot", true);
				if (isFirst) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Intent intent = new Intent(Welcome.this,
									FirstWelcome.class);
							startActivity(intent);
							finish();
						}
					}, 2000);
				} else {
					m_szUserName = DBMgr.GetLastLoginUsername();
					m_szPassword = DBMgr.GetLastLoginUserpwd();
					boolean isAutoLogin = SetMgr.GetBoolean("user_login", false);
					// Auto-login needs the user_login flag plus a non-empty stored username and
					// password; otherwise MainActivity opens after 2 s without logging in.
					if (isAutoLogin && (!m_szUserName.equals("") && !m_szPassword.equals(""))) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Validation runs on a new thread so the call stays off the main
								// thread.
								String szResult = ChuangMgr.ValidataUser(m_szUserName, m_szPassword);
								// These two fixed replies send the user to MainActivity without
								// logging in. Any other reply is parsed as a JSON user record.
								if (szResult.equals("用户名不存在") || szResult.equals("用户名密码不匹配")) {
									Intent intent = new Intent(Welcome.this, MainActivity.class);
									long nNewID = getIntent().getLongExtra("pushnewid", 0);
									if(nNewID != 0) {
										intent.putExtra("pushnewid", nNewID);
									}
									startActivity(intent);
									finish();
								} else {
									try {
										JSONObject obj = new JSONObject(szResult);
										ImsCTPUserInfo info = new ImsCTPUserInfo();
										info.m_strLoginName = obj.getString("LoginName");
										info.m_strUserID = obj.getString("USERID");
										info.m_strType = obj.getString("QYORFWJG");
										info.m_strID = obj.getString("id");
										info.m_strCompanyName = obj.getString("Name");
										m_app.m_IMCImpl.SetCTPUserInfo(info);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// This hands off to MHandler, created on the main thread with
									// the activity, so Login runs there.
									MHandler.sendEmptyMessage(1);
								}
							}
						}).start();
					} else {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								Intent intent = new Intent(Welcome.this, MainActivity.class);
								long nNewID = getIntent().getLongExtra("pushnewid", 0);
								if(nNewID != 0) {
									intent.putExtra("pushnewid", nNewID);
								}
								startActivity(intent);
								finish();
							}
						}, 2000);
					}
				}
				
			}
		}
	}

	Handler MHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if(msg.what==1){
				// If Login returns false, the main screen opens at once. If it returns true, the
				// login text is shown and the screen waits for the LOGIN packet, with a 2000 ms
				// timer as a fallback.
				boolean isOk = m_app.Login(m_szUserName, m_szPassword, AppUpdate.GetVerName(Welcome.this));
				if(!isOk){
					//直接进主界面
					Intent intent = new Intent(Welcome.this, MainActivity.class);
					long nNewID = getIntent().getLongExtra("pushnewid", 0);
					if(nNewID != 0) {
						intent.putExtra("pushnewid", nNewID);
					}
					startActivity(intent);
					finish();
				}else{
					m_textLogin.setVisibility(View.VISIBLE);
					m_timer = new Timer();
					// The task runs on the Timer's own thread. OnLogin cancels it, so it only
					// fires when no LOGIN reply came within 2 s; it then logs out and opens
					// MainActivity.
					m_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							m_app.Logout();
							Intent intent = new Intent(Welcome.this, MainActivity.class);
							long nNewID = getIntent().getLongExtra("pushnewid", 0);
							if(nNewID != 0) {
								intent.putExtra("pushnewid", nNewID);
							}
							startActivity(intent);
							finish();
						}
					}, 2000);
					//登录中
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// m_app is only set once external storage was found mounted
		if (m_app != null) {
			m_app.RemovePacketNotifyListener(this);
		}
	}
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        if (szXNS.equals("XNS_IM") && szCmd.equals("LOGIN"))
        	OnLogin(InCmdPacket);
	}

	private void OnLogin(CmdPacket InCmdPacket) {
		// The fallback timer is cancelled first, so it cannot log out after a reply has arrived.
		if(m_timer!=null){
			m_timer.cancel();
		}
		m_textLogin.setVisibility(View.GONE);
		short sRet = InCmdPacket.GetAttribUS("ret");
		// A ret of 0 opens MainActivity with a slide transition; any other ret also opens it, but
		// without the animation.
		if (sRet == 0)
		{
			Intent intent = new Intent(Welcome.this, MainActivity.class );
			long nNewID = getIntent().getLongExtra("pushnewid", 0);
			if(nNewID != 0) {
				intent.putExtra("pushnewid", nNewID);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		} else {
			Intent intent = new Intent(Welcome.this, MainActivity.class );
			long nNewID = getIntent().getLongExtra("pushnewid", 0);
			if(nNewID != 0) {
				intent.putExtra("pushnewid", nNewID);
			}
			startActivity(intent);
			finish();
		}
	}
	/**
	 * Asks the launcher, via the INSTALL_SHORTCUT broadcast, to add a home-screen icon named after
	 * the app that starts this activity.
	 */
	public void CreateDeskShortCut() {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 是否允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 设置名字
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// 设置图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.logo);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 点击快捷图片，运行的程序主入口
		Intent intent = new Intent(getApplicationContext(), Welcome.class);

		// MAIN plus LAUNCHER makes the shortcut start the app just as the launcher icon does.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 发送广播
		sendBroadcast(shortcutintent);
	}
}
