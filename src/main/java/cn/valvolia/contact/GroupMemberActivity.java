/*
 * Shows the members of one group as a sorted list that marks the creator and the managers. Tapping
 * any member except the local user opens a detail screen, passing the member's fields as intent
 * extras. The activity registers as a packet listener in onCreate and unregisters in onDestroy.
 * While registered, group packets redraw the list, and member-removal or group-deletion packets
 * set a flag. When the flag is set, leaving by the back button or the back key returns result code
 * 20.
 */
package cn.valvolia.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupMemberItem;
import cn.valvolia.data.ImsUserInfo;

import java.util.Collections;
import java.util.List;

public class GroupMemberActivity extends BaseActivity implements
		IPacketNotify
{
	private Button							m_btnBack;
	private ListView						m_listView;
	private TextView						m_textHeaderTitle;
	private List<ImsGroupMemberItem>		m_listMemberItem;
	private GroupMemberAdapter				m_adapter;
	private MyApplication					m_application;
	/**
	 * Holds -1 when the launching intent carries no "groupid" extra.
	 */
	private long							m_ulGroupID;
	/**
	 * Set only when a packet removes members or ends the group; checked on both exit paths.
	 */
	private boolean							m_isUpdate;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_listView = (ListView) findViewById(R.id.list_group_menber);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		// The header layout is inflated with no parent and is later added as a non-selectable
		// header row above the members.
		View view = LayoutInflater.from(this)
				.inflate(R.layout.activity_header_add, null);
		m_textHeaderTitle.setText("群成员");
		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);

		m_ulGroupID = getIntent().getLongExtra("groupid", -1);
		// The list is fetched once, here; later refreshes redraw this same list object rather than
		// fetching it again.
		m_listMemberItem = m_application.GetGroupMemberList(String
				.valueOf(m_ulGroupID));
		GroupMemberItemComparator comparator = new GroupMemberItemComparator(); // 排序
		Collections.sort(m_listMemberItem, comparator);

		// The header goes in before the adapter is set, because older ListView versions reject
		// headers added afterwards. It occupies list position 0.
		m_listView.addHeaderView(view, null, false);
		m_adapter = new GroupMemberAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_isUpdate == true)
				{
					setResult(20);
				}
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(
					AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Position 0 is the header, so tapping list row 1 reads member index 0.
				long ulUserID = ((ImsGroupMemberItem) m_adapter
						.getItem(arg2 - 1)).m_imsUserInfo.m_ulUserID;
				// Tapping your own entry does nothing.
				if (ulUserID != m_application.GetLocalUserID())
				{
					ImsGroupMemberItem imsGroup = m_listMemberItem
							.get(arg2 - 1);
					ImsUserInfo imsUserInfo = imsGroup.m_imsUserInfo;
					if (imsUserInfo != null)
					{
						// Looks up the role of the local user in this group, not the role of the
						// tapped member, and passes it on as "localmembertype".
						String szType = m_application.m_GroupMgrImpl
								.GetMemberType(imsGroup.m_ulGroupID,
										m_application.GetLocalUserID());
						Intent intent = new Intent(GroupMemberActivity.this,
								GroupMemberInfoActivity.class/* 跳转界面 */);
						Bundle bundle = new Bundle(); // 新建一个Bundle类型变量
														// bundle，Bundle如同一个map类型变量
						bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
						intent.putExtras(bundle);
						intent.putExtra("membername", imsGroup.m_szMemberName);
						intent.putExtra("memberemail", imsGroup.m_szMemberEmail);
						intent.putExtra("membermobile",
								imsGroup.m_szMemberMobile);
						intent.putExtra("memberremark",
								imsGroup.m_szMemberRemark);
						intent.putExtra("groupid", imsGroup.m_ulGroupID);
						intent.putExtra("membertype", imsGroup.m_szMemberType);
						intent.putExtra("localmembertype", szType);
						intent.putExtra("memberid", imsUserInfo.m_ulUserID);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Mirrors the back button, so the system back key reports the same result and plays the
		// same exit animation.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (m_isUpdate == true)
			{
				setResult(20);
			}
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering here stops packets from reaching a destroyed activity.
		m_application.RemovePacketNotifyListener(this);
		super.onDestroy();
	}

	private class GroupMemberAdapter extends BaseAdapter
	{
		private LayoutInflater	m_Inflater;

		public GroupMemberAdapter(Activity context)
		{
			this.m_Inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Counts only the members; the header row is not included.
			return m_listMemberItem.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listMemberItem.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are just positions, so they change when the list order changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are recycled. A new row is inflated only when none is offered for reuse, and
			// its child views are cached in a ViewHolder tag.
			if (convertView == null)
			{
				convertView = m_Inflater.inflate(R.layout.group_member_list,
						null);
				holder = new ViewHolder();
				holder.m_userHeader = (UserHeaderView) convertView
						.findViewById(R.id.view_header);
				holder.m_textNickName = (TextView) convertView
						.findViewById(R.id.text_nickname);
				holder.m_textTheme = (TextView) convertView
						.findViewById(R.id.text_theme);
				holder.m_textType = (TextView) convertView
						.findViewById(R.id.text_type);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			ImsGroupMemberItem memberItem = m_listMemberItem.get(position);
			// Falls back to the user's nickname when the group-specific member name is null or
			// empty.
			if ((memberItem.m_szMemberName != null)
					&& (!memberItem.m_szMemberName.equals("")))
			{
				holder.m_textNickName.setText(memberItem.m_szMemberName);
			}
			else
			{
				holder.m_textNickName.setText(memberItem.m_imsUserInfo.m_szNickName);
			}
			holder.m_userHeader.setHeader(memberItem.m_imsUserInfo.m_ulUserHeader);

			// The label is cleared for ordinary members, so a recycled row never keeps a previous
			// row's role label.
			if (memberItem.m_szMemberType.equals("creator"))
			{
				holder.m_textType.setText("[群主]");
			}
			else if (memberItem.m_szMemberType.equals("manager"))
			{
				holder.m_textType.setText("[管理员]");
			}
			else
			{
				holder.m_textType.setText("");
			}
			return convertView;
		}
		private final class ViewHolder
		{
			public UserHeaderView	m_userHeader;
			public TextView			m_textNickName;
			public TextView			m_textTheme;
			public TextView			m_textType;
		}
	}

	/**
	 * Reads "friendid" from the packet and opens a chat with that user. Nothing happens if no user
	 * info is known for that id.
	 */
	private void OnAddTempFriend(CmdPacket inCmdPacket)
	{
		long ulFriendID = inCmdPacket.GetAttribUL("friendid");
		ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulFriendID);
		if (imsUserInfo != null)
		{
			Intent intent = new Intent(this, UserChatActivity.class);
			Bundle bundle = new Bundle(); // 新建一个Bundle类型变量 bundle，Bundle如同一个map类型变量
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Redraws the rows from the current list contents each time the activity returns to the
		// foreground.
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Packets from any namespace other than XNS_GROUP are ignored.
		if (szXNS.equals("XNS_GROUP"))
		{
			// These commands only change how existing rows look, so a redraw is enough.
			if (szCmd.equals("UPDATE_MEMBER_STATUS")
					|| szCmd.equals("GROUP_ITEM")
					|| szCmd.equals("GROUP_MEMBER_ITEM")||szCmd.equals("SET_MEMBER_TYPE"))
			{
				m_adapter.notifyDataSetChanged();
			}
			else if (szCmd.equals("DELETE_GROUP_MEMBER")
					|| szCmd.equals("EXIT_GROUP")||szCmd.equals("DELETE_GROUP"))
			{
				// These commands change who belongs to the group, so the caller is told through
				// result code 20 when this screen closes.
				m_isUpdate = true;
				m_adapter.notifyDataSetChanged();
			}
		}
	}
}
