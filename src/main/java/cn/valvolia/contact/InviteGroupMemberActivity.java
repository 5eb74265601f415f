/*
 * Lets the user pick contacts to invite into a group. onCreate collects the peers of recent
 * one-to-one chats and the IDs of the group's current members. It then shows an ExpandableListView
 * whose group 0 holds the recent-chat peers and whose other groups hold the users of the matching
 * friend groups. Tapping a row toggles that user's ID in m_listSelect unless the user is already a
 * member, and the adapter reads both ID lists to draw each row's checkbox. The confirm text asks
 * for confirmation, then sends one InviteGroupMember call per selected ID and closes.
 */
package cn.valvolia.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsGroupMemberItem;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.data.ImsUserItem;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class InviteGroupMemberActivity extends BaseActivity{

	private Button							m_btnBack;
	private TextView						m_textHeaderTitle;
	private TextView						m_textAdd;
	private MyFriendAdapter					m_adapterFriend;
	private String							m_szGroupName = "";
	private long							m_ulGroupID;
	// IDs the user has ticked. Child clicks toggle entries here, getChildView reads it to set each
	// checkbox, and the confirm dialog invites every ID in it.
	private List<Long>						m_listSelect;
	private MyApplication					m_application;
	// Messages from recent chats of type user, index-aligned with the children of list group 0.
	private List<ImsMessage>    			m_listImsMessages;
	// IDs of users already in the group. Their rows get a different checkbox image and ignore
	// taps.
	private List<Long> 						m_listMemberID;
	private List<ImsGroupMemberItem>		m_listMemberItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_group_member);
		// Inflated without a parent, then added as the list's header further down, before
		// setAdapter, which older platform versions require.
		View headerView = getLayoutInflater().inflate(R.layout.activity_header_add, null);
    	               	
		m_textHeaderTitle   = (TextView)findViewById(R.id.edit_text);
		m_textAdd			= (TextView)findViewById(R.id.text_right);
    	m_btnBack			= (Button)findViewById(R.id.button_back);
    	
    	m_textHeaderTitle.setText("邀请群成员");
    	m_textAdd.setVisibility(View.VISIBLE);
    	m_textAdd.setText("确认");
    	m_application = (MyApplication)this.getApplication();
    	m_listImsMessages = new ArrayList<ImsMessage>();
    	m_listMemberItem = new ArrayList<ImsGroupMemberItem>();
    	m_listSelect = new ArrayList<Long>();
    	m_listMemberID = new ArrayList<Long>();
    	m_ulGroupID = getIntent().getLongExtra("groupid", -1);
    	// The group name is sent along with each invitation in the confirm handler.
    	m_szGroupName = getIntent().getStringExtra("groupname");
    	List<ImsMessageItem> listImsMessageItems = m_application.m_IMCImpl.GetImsMessageItem();
		// Only message items whose type is user are kept, so group 0 lists only one-to-one chat
		// peers.
		for(ImsMessageItem item : listImsMessageItems)
		{
			if(item.m_szType.equals("user"))
				m_listImsMessages.add(item.m_imsMessage);
		} 
		
		// Replaces the empty list created above with the application's member list. Its IDs are
		// then copied into m_listMemberID for contains checks by ID.
		m_listMemberItem = m_application.GetGroupMemberList(String.valueOf(m_ulGroupID));
		for(ImsGroupMemberItem item : m_listMemberItem)
		{
			m_listMemberID.add(Long.valueOf(item.m_imsUserInfo.m_ulUserID));
		}
		
    	ExpandableListView listFriend = (ExpandableListView) findViewById(R.id.list_friend);
    	listFriend.addHeaderView(headerView);
    	
		// Created only after both lists above are filled, because its counts and rows read them.
		m_adapterFriend = new MyFriendAdapter(m_application, this);    					    		
    	listFriend.setAdapter(m_adapterFriend);

    	// Removes the default expand indicator; getGroupView draws its own arrow drawable instead.
    	listFriend.setGroupIndicator(null); 
    	listFriend.setDivider(null);
    	listFriend.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {				
				// Can be null when the message at that group-0 position is null, in which case
				// nothing is toggled.
				ImsUserInfo imsUserInfo = (ImsUserInfo)m_adapterFriend.getChild(groupPosition, childPosition);				
			if(imsUserInfo != null){
				long ulUserID = imsUserInfo.m_ulUserID;
				// Existing members cannot be selected, so the click is consumed without any
				// change.
				if(m_listMemberID.contains(ulUserID)){
					return true;
				}else{
					if(m_listSelect.contains(ulUserID)){
						// ulUserID is a primitive long, which cannot widen to int. This call
						// therefore boxes it and uses remove(Object), dropping the ID and not an
						// index.
						m_listSelect.remove(ulUserID);
					}else
						m_listSelect.add(ulUserID);					
				}
			}
			// Redraws the list so the toggled row's checkbox matches m_listSelect.
			m_adapterFriend.notifyDataSetChanged();	
			return true;
			}			
		}	
    	);
    	m_textAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty selection only shows a hint, and no dialog opens.
				if(m_listSelect.size() == 0)
				{
					Toast.makeText(InviteGroupMemberActivity.this, "请选择要添加的群成员", Toast.LENGTH_SHORT).show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(InviteGroupMemberActivity.this);
					builder.setTitle("添加群成员");
					builder.setMessage("添加所选群成员？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Sends one invite per selected ID in the order the IDs were ticked,
							// then closes the screen without waiting for any reply.
							for (long item : m_listSelect){
								m_application.m_IMCImpl.InviteGroupMember(item, m_ulGroupID, m_szGroupName);
							}
							InviteGroupMemberActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							Toast.makeText(InviteGroupMemberActivity.this, "邀请已发送，等待好友验证通过...", Toast.LENGTH_SHORT).show();
							InviteGroupMemberActivity.this.finish();
						}
					});
					// Cancel only dismisses the dialog, and the current selection is kept.
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}				
			}
		});  	
    	m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				InviteGroupMemberActivity.this.finish();
				InviteGroupMemberActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);		
			}
		});
	}	
	
	@Override
	protected void onResume(){
		super.onResume();
		// Redraws rows on return, since the adapter reads friend data from the application on
		// every call.
		if(m_adapterFriend != null)
			m_adapterFriend.notifyDataSetChanged();
	}
	
	// Reads friend groups and their users from MyApplication on each call instead of caching them,
	// so counts and rows follow whatever the application holds at that moment.
	public class MyFriendAdapter extends BaseExpandableListAdapter
	{
		private InviteGroupMemberActivity 		m_context;
		private MyApplication							m_application;

    	public MyFriendAdapter(MyApplication application, InviteGroupMemberActivity context)
    	{
    		m_application = application;
    		m_context = context;
    	}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ImsUserInfo m_ImsUserInfo = null;
			ImsGroupItem imsGroupItem;
			
			if(groupPosition != 0)
			{
				imsGroupItem = m_application.GetUserGroupItem().get(groupPosition);
				ImsUserItem imsUserItem = m_application.GetUserItem(imsGroupItem.m_ulGroupID).get(childPosition);
				m_ImsUserInfo   = imsUserItem.m_ImsUserInfo;
			}
			else
			{
				// Group 0 lists the peers of recent one-to-one conversations
				ImsMessage imsMessage = m_listImsMessages.get(childPosition);
				if(imsMessage != null)
				{
					// The peer is whichever side of the message is not the local user. For
					// example, a message from the local user to user 42 yields user 42's info.
					if(m_application.GetLocalUserID() == imsMessage.m_ulFromUserID)
					{
						m_ImsUserInfo = m_application.GetUserInfo(imsMessage.m_ulToUserID);
					}
					else
					{
						m_ImsUserInfo = m_application.GetUserInfo(imsMessage.m_ulFromUserID);
					}
				}
			}
			return m_ImsUserInfo;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			FriendUserHolder friendUserHolder;

			// Recycles row views: a row is inflated only when none is offered, and its child views
			// are cached in a holder through setTag.
			if (convertView == null) {
				friendUserHolder = new FriendUserHolder();
				convertView = m_context.getLayoutInflater().inflate(R.layout.invite_group_user_list, null);
				friendUserHolder.m_cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
				friendUserHolder.m_viewHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
				friendUserHolder.m_textNickName = (TextView) convertView.findViewById(R.id.text_nickname);
				convertView.setTag(friendUserHolder);
			} else {
				friendUserHolder = (FriendUserHolder) convertView.getTag();
			}

			ImsUserInfo imsUserInfo = (ImsUserInfo) getChild(groupPosition,childPosition);
			if (imsUserInfo != null) {
				// Members get a distinct checkbox image. The checked state is then set in both
				// branches from m_listSelect, so a recycled row never keeps an old tick.
				if(m_listMemberID.contains(imsUserInfo.m_ulUserID)){
					friendUserHolder.m_cbSelect.setButtonDrawable(R.drawable.chx_click_s);
				}else{
					friendUserHolder.m_cbSelect.setButtonDrawable(R.drawable.btn_check_item_bg);
				}
				if(m_listSelect.contains(imsUserInfo.m_ulUserID))
				{
					friendUserHolder.m_cbSelect.setChecked(true);
				}else{
					friendUserHolder.m_cbSelect.setChecked(false);
				}
				friendUserHolder.m_viewHeader.setBackgroundColor(m_context.getResources().getColor(R.color.white));
				friendUserHolder.m_viewHeader.setHeader(imsUserInfo.m_ulUserHeader);
				friendUserHolder.m_textNickName.setText(imsUserInfo.m_szNickName);
			}
			return convertView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public int getChildrenCount(int groupPosition) {
			// Must agree with getChild: group 0 counts recent-chat messages, and every other group
			// counts that user group's users.
			int count = 0;
			if(groupPosition != 0){
				ImsGroupItem imsGroupItem = m_application.GetUserGroupItem().get(groupPosition);
				count = m_application.GetUserItem(imsGroupItem.m_ulGroupID).size();
			}
			else
				count = m_listImsMessages.size();		
			return count;

		}

		@Override
		public Object getGroup(int groupPosition) {
			// Group positions map one-to-one onto GetUserGroupItem(), including position 0, whose
			// name heads the recent-chat children.
			return m_application.GetUserGroupItem().get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return m_application.GetUserGroupItem().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			FriendGroupHolder friendGroupHolder;
			
			if (convertView == null) {
				friendGroupHolder = new FriendGroupHolder();
				convertView = m_context.getLayoutInflater().inflate(R.layout.contact_friend_group_list, null);		
				friendGroupHolder.m_textIcon = (TextView) convertView.findViewById(R.id.text_icon);				
				friendGroupHolder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
				convertView.setTag(friendGroupHolder);
			} else {
				friendGroupHolder = (FriendGroupHolder) convertView.getTag();
			}
			
			Drawable drawable;
			// The arrow image follows the expansion state. Bounds are set explicitly because
			// setCompoundDrawables draws nothing for a drawable without bounds.
			if(isExpanded){
				drawable= m_application.getResources().getDrawable(R.drawable.arrow_group_expand);
				
			} 
			else{
				drawable= m_application.getResources().getDrawable(R.drawable.arrow_group);
				
			}
			drawable.setBounds(0, 0,drawable.getMinimumWidth(), drawable.getMinimumHeight());
			friendGroupHolder.m_textIcon.setCompoundDrawables(drawable, null, null, null);
			
			ImsGroupItem imsGroupItem = m_application.GetUserGroupItem().get(groupPosition);
			friendGroupHolder.m_textName.setText(imsGroupItem.m_szGroupName);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Returns false because the ids here are plain positions, which shift whenever the
			// underlying lists change.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private final class FriendGroupHolder {
			public TextView m_textIcon;
			public TextView m_textName;
		}
		
		private final class FriendUserHolder {
			public CheckBox m_cbSelect;
			public UserHeaderView m_viewHeader;
			public TextView m_textNickName;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes with the slide-right transition and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
       	} else {
       		return super.onKeyDown(keyCode, event);
       	}
	}

}
