package cn.valvolia.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.AppUpdate;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.LoadPicDownloader;
import cn.valvolia.app.MyApplication;
import cn.valvolia.chuang.ChuangActivity;
import cn.valvolia.contact.ContactActivity;
import cn.valvolia.contact.GroupChatActivity;
import cn.valvolia.contact.UserChatActivity;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.news.MainPageActivity;
import cn.valvolia.news.NewsViewActivity;
import cn.valvolia.personal.PersonalCenterActivity;
import cn.valvolia.personal.SysMsgListActivity;

/**
 * The main screen: the news, chuang, contact and personal centre screens run in it as child
 * activities (their getParent() is this), switched by the bottom bar. It is singleTask, so the
 * notifications, Welcome, Login and the connect-error intent of MyApplication all reach one
 * instance, through onCreate or onNewIntent, and the extras they carry are acted on here.
 */
public class MainActivity extends ActivityGroup implements IPacketNotify
{
	/**
	 * The order must match m_layoutTabs: the array index is the tab index. The simple class name
	 * serves as the tab tag.
	 */
	private static final Class<?>[] m_tabClasses = { MainPageActivity.class, ChuangActivity.class,
			ContactActivity.class, PersonalCenterActivity.class };
	private MyApplication m_app;
	private TabHost m_tabHost;
	private View[] m_layoutTabs;
	private TextView m_textMessagesCount;
	private long m_ulBackTime = 0;
	private Handler m_handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		m_app = (MyApplication) getApplication();
		m_tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup with the local activity manager is required for tabs whose content is an Intent.
		m_tabHost.setup(getLocalActivityManager());
		for (Class<?> tabClass : m_tabClasses)
		{
			m_tabHost.addTab(m_tabHost.newTabSpec(tabClass.getSimpleName())
					.setIndicator(tabClass.getSimpleName())
					.setContent(new Intent(this, tabClass)));
		}
		m_layoutTabs = new View[] { findViewById(R.id.layout_main_page), findViewById(R.id.layout_chuang),
				findViewById(R.id.layout_contact), findViewById(R.id.layout_personal_center) };
		for (int i = 0; i < m_layoutTabs.length; i++)
		{
			final int nTab = i;
			m_layoutTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectTab(nTab);
				}
			});
		}
		m_textMessagesCount = (TextView) findViewById(R.id.text_messages_count);
		// Also brings the bottom bar's selected state in line with the tab.
		SelectTab(0);

		// Removed in onDestroy.
		m_app.AddPacketNotifyListener(this);
		CheckUpdate();
		LoadPicDownloader.CheckAndDownloadPic(this);
		// A recreated instance was already given its extras.
		if (savedInstanceState == null)
			OnIntentExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the latest intent.
		setIntent(intent);
		OnIntentExtras(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UpdateMessagesCount();
	}

	@Override
	protected void onDestroy()
	{
		m_app.RemovePacketNotifyListener(this);
		super.onDestroy();
	}

	/**
	 * The tab screens leave Back alone, so it is handled here for all four: a second Back within
	 * two seconds closes the main screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);
		// Only the first down of a press counts. Returning true for all Back events means the tab
		// screens never receive them.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
		{
			// m_ulBackTime starts at 0, so the first press always shows the toast. Example:
			// presses at 0 s and 1.5 s close the screen; presses at 0 s and 2.5 s show the toast
			// again and restart the window.
			if (System.currentTimeMillis() - m_ulBackTime > 2000)
			{
				m_ulBackTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
			else
			{
				finish();
			}
		}
		return true;
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// The managers have taken the packet in before the listeners hear of it, so the counts
		// are current here.
		UpdateMessagesCount();
	}

	private void SelectTab(int nTab)
	{
		m_tabHost.setCurrentTab(nTab);
		for (int i = 0; i < m_layoutTabs.length; i++)
			m_layoutTabs[i].setSelected(i == nTab);
	}

	/**
	 * Unread chats, group messages and system notices together, shown on the contact tab the way
	 * MyFriendAdapter shows them: capped at 99, hidden at 0.
	 */
	private void UpdateMessagesCount()
	{
		// Unread user chats, system notices and group messages.
		int nCount = m_app.m_IMCImpl.GetMessageCount() +
				m_app.m_IMCImpl.GetSysNotifyCount() +
				m_app.m_GroupMgrImpl.GetMessageCount();
		if (nCount > 0)
		{
			m_textMessagesCount.setVisibility(View.VISIBLE);
			// Counts of 99 and above show as "99".
			m_textMessagesCount.setText(nCount < 99 ? String.valueOf(nCount) : "99");
		}
		else
		{
			m_textMessagesCount.setVisibility(View.GONE);
		}
	}

	/**
	 * The version check goes to the network, so it runs on a worker thread; the popup is shown on
	 * the UI thread. The instance is made here first: it creates its Handler on this thread.
	 */
	private void CheckUpdate()
	{
		final AppUpdate appUpdate = AppUpdate.GetInstance(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (appUpdate.CheckUpdateImmediately())
				{
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							// The check can finish after the main screen has begun closing.
							if (!isFinishing())
								appUpdate.ShowUpdate(m_tabHost, MainActivity.this);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * pushnewid comes from a push through Welcome, type from MyApplication's notifications and its
	 * connect-error intent.
	 */
	private void OnIntentExtras(Intent intent)
	{
		// A pushnewid takes precedence over type.
		long nNewID = intent.getLongExtra("pushnewid", 0);
		String szType = intent.getStringExtra("type");
		if (nNewID != 0)
		{
			// The news item opens with the extras PushReceiver gives it when the app is running.
			Intent newsIntent = new Intent(this, NewsViewActivity.class);
			newsIntent.putExtra("newsid", nNewID);
			newsIntent.putExtra("type", "");
			newsIntent.putExtra("place", "");
			newsIntent.putExtra("department", "");
			newsIntent.putExtra("province", "");
			newsIntent.putExtra("city", "");
			newsIntent.putExtra("topnews", "y");
			startActivity(newsIntent);
		}
		else if (szType == null)
		{
			return;
		}
		else if (szType.equals("user"))
		{
			// A missing id reads as 0.
			ImsUserInfo userInfo = m_app.m_IMCImpl.GetUserInfo(intent.getLongExtra("id", 0));
			Intent chatIntent = new Intent(this, UserChatActivity.class);
			chatIntent.putExtra(ImsUserInfo.PAR_KEY, userInfo);
			startActivity(chatIntent);
		}
		else if (szType.equals("group"))
		{
			Intent chatIntent = new Intent(this, GroupChatActivity.class);
			chatIntent.putExtra("groupid", intent.getLongExtra("id", 0));
			startActivity(chatIntent);
		}
		else if (szType.equals("subscribe"))
		{
			// Tab 0 is the news screen.
			SelectTab(0);
		}
		else if (szType.equals("sysmsg"))
		{
			startActivity(new Intent(this, SysMsgListActivity.class));
		}
		else if (szType.equals("networkerror"))
		{
			// The connection is gone but m_router is still set, so IsLogin would still say yes.
			m_app.Logout();
			Toast.makeText(this, "网络连接已断开，请重新登录", Toast.LENGTH_SHORT).show();
		}
	}
}
