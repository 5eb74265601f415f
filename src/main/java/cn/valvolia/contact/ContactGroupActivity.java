/*
 * Lists the local user's groups in two lists: groups the user created and groups the user joined.
 * GetGroupList splits the application's group list by creator ID into m_listMyGroup and
 * m_listGroup. These same list objects back the two adapters, so on group packets OnGroupMessage
 * clears and refills them in place, then updates the header counts, the adapters and the list
 * heights. Tapping a group opens GroupChatActivity with its ID. The create button opens
 * GroupCreateActivity unless the user already owns five or more groups.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.view.ListViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupActivity extends BaseActivity implements
		IPacketNotify {
	private Button								m_btnBack;
	private TextView							m_textHeaderTitle;
	private ListView							m_listviewGroup;
	private ListView							m_listviewMyGrop;
	private MyGroupAdapter						m_adapterGroup;
	private MyGroupAdapter						m_adapterMyGroup;
	private TextView							m_textView;
	private TextView							m_textMyView;
	private MyApplication						m_application;
	private List<ImsGroupInfo>					m_listGroup;
	private List<ImsGroupInfo>					m_listMyGroup;
	private TextView							m_textAdd;

	/**
	 * Assigned only in the create button's handler, just before GroupCreateActivity starts.
	 */
	public static ContactGroupActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_group);
 
		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);

		// Both lists are created once and passed to the adapters at 261 and 266; later refreshes
		// clear and refill these same objects rather than replacing them, which keeps the adapters
		// pointing at the current data.
		m_listGroup = new ArrayList<ImsGroupInfo>();
		m_listMyGroup = new ArrayList<ImsGroupInfo>();

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("群");
		m_listviewGroup = (ListView) findViewById(R.id.list_group);

		m_listviewMyGrop = (ListView) findViewById(R.id.list_my_group);

		// 增加新建群
		m_textAdd = (TextView) findViewById(R.id.text_right);
		m_textAdd.setVisibility(View.VISIBLE);
		m_textAdd.setText("新建");

		// Runs before the headers are built so their counts show the sizes just loaded.
		GetGroupList();

		View view = LayoutInflater.from(ContactGroupActivity.this).inflate(
				R.layout.list_group_header, null);
		m_textView = (TextView) view.findViewById(R.id.group_name);
		m_textView.setText("我加入的群(" + m_listGroup.size() + ")");
		// The header is attached only when the list has rows at creation; with no joined groups,
		// the joined list has no header.
		if (m_listGroup.size() != 0) {
			m_listviewGroup.addHeaderView(view, null, false);
		}

		View v = LayoutInflater.from(ContactGroupActivity.this).inflate(
				R.layout.list_group_header, null);
		m_textMyView = (TextView) v.findViewById(R.id.group_name);
		m_textMyView.setText("我创建的群(" + m_listMyGroup.size() + ")");
		if (m_listMyGroup.size() != 0) {
			m_listviewMyGrop.addHeaderView(v, null, false);
		}

		m_adapterGroup = new MyGroupAdapter((MyApplication) getApplication(),
				m_listGroup, this);
		m_listviewGroup.setAdapter(m_adapterGroup);
		// Recomputes the list's height from its rows after the adapter is set. OnGroupMessage
		// repeats this whenever the row counts change.
		ListViewUtil.setListViewHeightBasedOnChildren(m_listviewGroup);

		m_adapterMyGroup = new MyGroupAdapter((MyApplication) getApplication(),
				m_listMyGroup, this);

		m_listviewMyGrop.setAdapter(m_adapterMyGroup);
		ListViewUtil.setListViewHeightBasedOnChildren(m_listviewMyGrop);


		m_listviewMyGrop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// getItemAtPosition on the AdapterView goes through the header-aware wrapper, so
				// the position needs no header offset here.
				ImsGroupInfo group = (ImsGroupInfo) arg0
						.getItemAtPosition(arg2);
				Intent i = new Intent(ContactGroupActivity.this,
						GroupChatActivity.class);
				i.putExtra("groupid", group.m_ulGroupID);
				startActivity(i);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_textAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A size above 4 means five or more groups already created, which shows the toast.
				// With four, creation is allowed.
				if(m_listMyGroup.size() > 4){
					Toast toast = Toast.makeText(ContactGroupActivity.this,
							"最多只能创建5个群", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					instance = ContactGroupActivity.this;
					
					Intent i = new Intent(ContactGroupActivity.this,
							GroupCreateActivity.class);
					// Flags the creation screen with "bgroup" set to true.
					i.putExtra("bgroup", true);
					
					startActivity(i);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);			
				}
				
			}
		});

		m_listviewGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ImsGroupInfo group = (ImsGroupInfo) arg0
						.getItemAtPosition(arg2);
				Intent i = new Intent(ContactGroupActivity.this,
						GroupChatActivity.class);
				i.putExtra("groupid", group.m_ulGroupID);
				startActivity(i);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

	}

	/**
	 * Compares each group's creator ID with the local user ID: a match goes to the created list,
	 * anything else to the joined list. Groups are appended without clearing first, so callers
	 * refreshing the lists must clear them before calling this, as OnGroupMessage does.
	 */
	private void GetGroupList() {
		List<ImsGroupInfo> m_listAll = m_application.GetGroupItem();

		for (ImsGroupInfo group : m_listAll) {
			if (group.m_ulCreatorID == m_application.GetLocalUserID()) {
				m_listMyGroup.add(group);
			} else {
				m_listGroup.add(group);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters from packet callbacks before the base class tears the activity down.
		m_application.RemovePacketNotifyListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws both lists from their current contents; the lists themselves are not reloaded
		// here.
		m_adapterGroup.notifyDataSetChanged();
        m_adapterMyGroup.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bKeyDown = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

			bKeyDown = true;
		} else {
			bKeyDown = super.onKeyDown(keyCode, event);
		}

		return bKeyDown;
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Each listed group command leads to the same full refresh; other packets are ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_GROUP")) {
			if (szCmd.equals("GROUP_MSG")) {
				OnGroupMessage(InCmdPacket);
			} else if (szCmd.equals("GROUP_ITEM")) {
				OnGroupMessage(InCmdPacket);
			} else if (szCmd.equals("GROUP_MEMBER_ITEM")) {
				OnGroupMessage(InCmdPacket);
			}else if(szCmd.equals("DELETE_GROUP_MEMBER") || szCmd.equals("EXIT_GROUP") || szCmd.equals("DELETE_GROUP")){
				OnGroupMessage(InCmdPacket);
			}
		}
	}

	private void OnGroupMessage(CmdPacket InCmdPacket) {
		// Both lists are cleared first because GetGroupList only appends; without this, every
		// packet would duplicate all groups.
		m_listGroup.clear();
		m_listMyGroup.clear();

		GetGroupList();
		GetGroupCount();
		m_adapterGroup.notifyDataSetChanged();
		m_adapterMyGroup.notifyDataSetChanged();

		ListViewUtil.setListViewHeightBasedOnChildren(m_listviewGroup);
		ListViewUtil.setListViewHeightBasedOnChildren(m_listviewMyGrop);
	}

	// 显示群的数量
	private void GetGroupCount() {
		// Rewrites both header texts with the counts from the refilled lists.
		m_textMyView.setText("我创建的群(" + m_listMyGroup.size() + ")");
		m_textView.setText("我加入的群(" + m_listGroup.size() + ")");
	}

}
