package cn.valvolia.contact;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.data.ImsUserItem;

import java.util.List;

/**
 * Group 0 is the recent message list; every other group shows the friends of the matching
 * ImsGroupItem from GetUserGroupItem.
 */
public class MyFriendAdapter extends BaseExpandableListAdapter {
	private MyApplication m_application;
	private ContactActivity m_context;

	public MyFriendAdapter(MyApplication application, ContactActivity activty) {
		m_application = application;
		m_context = activty;
	}

	public Object getGroup(int groupPosition) {
		return m_application.GetUserGroupItem().get(groupPosition);
	}

	public int getGroupCount() {
		return m_application.GetUserGroupItem().size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		FriendGroupHolder holder;
		if (convertView == null) {
			holder = new FriendGroupHolder();

			convertView = m_context.getLayoutInflater().inflate(
					R.layout.contact_friend_group_list, null);
			holder.m_textIcon = (TextView) convertView
					.findViewById(R.id.text_icon);
			holder.m_textName = (TextView) convertView
					.findViewById(R.id.text_name);
			holder.m_textCount = (TextView) convertView
					.findViewById(R.id.messages_count);
			holder.m_textCountTag = (TextView) convertView
					.findViewById(R.id.text_count1);
			convertView.setTag(holder);
		} else {
			holder = (FriendGroupHolder) convertView.getTag();
		}

		Drawable drawable = null;
		if (isExpanded) {
			drawable = m_application.getResources().getDrawable(
					R.drawable.arrow_group_expand);
		} else {
			drawable = m_application.getResources().getDrawable(
					R.drawable.arrow_group);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		holder.m_textIcon.setCompoundDrawables(drawable, null, null, null);

		ImsGroupItem item = (ImsGroupItem) getGroup(groupPosition);
		holder.m_textName.setText(item.m_szGroupName);

		int nOnlineCount = 0;
		int nFriendCount = 0;
		// For friend groups the count reads online/total, where status 0 and 4 count as offline.
		if (0 != groupPosition) {
			List<ImsUserItem> lsitImsUserItems = m_application
					.GetUserItem(item.m_ulGroupID);
			for (ImsUserItem userItem : lsitImsUserItems) {
				if (userItem.m_ImsUserInfo.m_usStatus != 0
					&& userItem.m_ImsUserInfo.m_usStatus != 4) {
					nOnlineCount++;
				}
				nFriendCount++;
			}
			
			holder.m_textCountTag.setVisibility(View.GONE);
		} else {
			List<ImsMessageItem> listImsMessageItems = 
					m_application.m_IMCImpl.GetImsMessageItem();	// 消息列表
			
			ImsUserInfo userInfo = null;
			for(ImsMessageItem messageItem : listImsMessageItems){
				// For the message group the second number is the message count, and group and
				// system entries always count toward the first number.
				if(messageItem.m_szType.equals("user")){		// 用户消息
					// In a one-to-one conversation the other party is the recipient when the local
					// user sent the message, otherwise the sender.
					if (m_application.GetLocalUserID() == messageItem.m_imsMessage.m_ulFromUserID) {
						userInfo = m_application.GetUserInfo( messageItem.m_imsMessage.m_ulToUserID );
					} 
					else {
						userInfo = m_application.GetUserInfo( messageItem.m_imsMessage.m_ulFromUserID );
					}	
					
					if( userInfo != null 
							&& userInfo.m_usStatus != 0
							&& userInfo.m_usStatus != 4) {
						nOnlineCount++;
					}
				}
				else if(messageItem.m_szType.equals("group")){		// 群组消息
					nOnlineCount++;
				}
				else if(messageItem.m_szType.equals("sys")){		// 系统消息
					nOnlineCount++;
				}
				
				nFriendCount++;
			}
			
			int nCount = m_application.m_IMCImpl.GetMessageCount() +
					m_application.m_IMCImpl.GetSysNotifyCount() +
					m_application.m_GroupMgrImpl.GetMessageCount();
			// The unread total is capped at "99", so 150 unread shows as 99.
			if (nCount > 0 && nCount < 99) {
				holder.m_textCountTag.setVisibility(View.VISIBLE);
				holder.m_textCountTag.setText(String.valueOf(nCount));
			} else if (nCount >= 99) {
				holder.m_textCountTag.setVisibility(View.VISIBLE);
				holder.m_textCountTag.setText("99");
			} else {
				holder.m_textCountTag.setVisibility(View.GONE);
			}
		}

		holder.m_textCount.setText(String
				.format("[ %d/%d ]", nOnlineCount, nFriendCount));

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		int nCount = 0;
		if (groupPosition == 0) {
			nCount = m_application.m_IMCImpl.GetImsMessageItem().size();
		} 
		else {
			ImsGroupItem item = (ImsGroupItem) m_application.GetUserGroupItem()
					.get(groupPosition);
			List<ImsUserItem> lsitImsUserItems = m_application
					.GetUserItem(item.m_ulGroupID);
			nCount = lsitImsUserItems.size();
		}

		return nCount;
	}

	public Object getChild(int groupPosition, int childPosition) {
		Object object = null;
		if (groupPosition == 0) {
			object = m_application.m_IMCImpl.GetImsMessageItem().get(childPosition);
		} else {
			ImsGroupItem item = (ImsGroupItem) m_application.GetUserGroupItem()
					.get(groupPosition);
			ImsUserItem imsUserItem = m_application.GetUserItem(
					item.m_ulGroupID).get(childPosition);
			object = imsUserItem.m_ImsUserInfo;
		}

		return object;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		FriendUserHolder holder;
		if (convertView == null) {
			holder = new FriendUserHolder();

			convertView = m_context.getLayoutInflater().inflate(
					R.layout.contact_friend_user_list, null);
			holder.m_viewHeader = (UserHeaderView) convertView
					.findViewById(R.id.view_header);
			holder.m_textNickName = (TextView) convertView
					.findViewById(R.id.text_nickname);
			holder.m_textTheme = (TextView) convertView
					.findViewById(R.id.text_theme);
			holder.m_textCount = (TextView) convertView
					.findViewById(R.id.messages_count);
			holder.m_imageClient = (ImageView) convertView
					.findViewById(R.id.image_client);
			holder.m_textTime = (TextView) convertView
					.findViewById(R.id.text_time);
			convertView.setTag(holder);
		} else {
			holder = (FriendUserHolder) convertView.getTag();
		}

		// Group 0 still needs an entry in GetUserGroupItem, because this lookup runs for both
		// branches.
		ImsGroupItem groupItem = (ImsGroupItem) m_application.GetUserGroupItem().get(groupPosition);

		if (groupPosition != 0) {	// 好友列表
			ImsUserItem userItem = m_application.GetUserItem(groupItem.m_ulGroupID).get(childPosition);
			if (userItem != null) {
				// A recycled view may hold a system or group icon as background, so the background
				// is reset to white before drawing the user header.
				holder.m_viewHeader.setBackgroundColor(m_context.getResources().getColor(R.color.white));
				holder.m_viewHeader.setHeader(userItem.m_ImsUserInfo.m_ulUserHeader);
				holder.m_textNickName.setText(userItem.m_ImsUserInfo.m_szNickName);
				if (userItem.m_ImsUserInfo.m_usStatus != 0
					&& userItem.m_ImsUserInfo.m_usStatus != 4) {
					if (userItem.m_ImsUserInfo.szClient.equals("android")
							|| userItem.m_ImsUserInfo.szClient.equals("iphone")) {
						holder.m_imageClient.setImageResource(R.drawable.client_mobile);
						holder.m_imageClient.setVisibility(View.VISIBLE);
					} 
					else
						holder.m_imageClient.setVisibility(View.GONE);
				} 
				else {
					holder.m_imageClient.setVisibility(View.GONE);
				}
				
				// The result of this call is not used.
				if( userItem.m_ImsUserInfo.m_usStatus == 1 ){
					CMTool.getOnlineClient( userItem.m_ImsUserInfo.szClient );
				}
				
				// Friend rows show no time, and clearing it stops a time from a recycled message
				// row showing up.
				holder.m_textTime.setText("");

				ImsMessageItem messageItem = m_application.m_IMCImpl.GetFriendMessage(userItem.m_ImsUserInfo.m_ulUserID);
				if (messageItem != null && messageItem.m_nMessageCount != 0) {
					// The friend's unread count is capped at "99"; only nonzero counts are shown.
					if (messageItem.m_nMessageCount > 0 && messageItem.m_nMessageCount < 99) {
						holder.m_textCount.setText(String.valueOf(messageItem.m_nMessageCount));
					} else if (messageItem.m_nMessageCount >= 99) {
						holder.m_textCount.setText("99");
					}
					holder.m_textCount.setVisibility(View.VISIBLE);
				} else {
					holder.m_textCount.setVisibility(View.GONE);
				}
			}
		} 
		else {	// 消息列表
			ImsMessageItem messageItem = (ImsMessageItem)getChild(groupPosition, childPosition);
			if( messageItem != null ){
				if(messageItem.m_szType.equals("sys")){
					holder.m_textNickName.setText(messageItem.m_imsSysNotify.m_szNotifyText);
					holder.m_textTheme.setText("");
					holder.m_textTime.setText(CMTool.getFormatedTime(messageItem.m_imsSysNotify.m_ulTime));
					// System notices use a fixed icon, and the badge shows the total system
					// notification count instead of a per-item count.
					holder.m_viewHeader.setBackgroundResource(R.drawable.icon_index3);
					holder.m_viewHeader.Reset();
					
					holder.m_textCount.setText(String.valueOf(m_application.m_IMCImpl.GetSysNotifyCount()));
					holder.m_textCount.setVisibility(View.VISIBLE);
					
					holder.m_imageClient.setVisibility(View.GONE);
				}
				else if(messageItem.m_szType.equals("group")){
					ImsGroupInfo groupInfo = m_application.m_GroupMgrImpl.GetGroupInfo( messageItem.m_imsGroupMessageItem.m_ulGroupID );
					if( groupInfo != null ){
						holder.m_textNickName.setText(groupInfo.m_szGroupName);
						holder.m_textTime.setText(CMTool.getFormatedTime(messageItem.m_imsGroupMessageItem.m_ulTime));
						holder.m_textTheme.setText(CMTool.EmotionToChianReplace(messageItem.m_imsGroupMessageItem.m_szMessage));
						
						holder.m_imageClient.setVisibility(View.GONE);
						
						if( messageItem != null && messageItem.m_nMessageCount > 0 ){
							holder.m_textCount.setVisibility(View.VISIBLE);
							if( messageItem.m_nMessageCount > 99 ){
								holder.m_textCount.setText("99");
							}
							else{
								holder.m_textCount.setText(String.valueOf(messageItem.m_nMessageCount));
							}
						}
						else{
							holder.m_textCount.setVisibility(View.GONE);
						}
						
						String szHeaderID = null;
						// Header numbers are padded to two digits, so 5 maps to drawable "group05"
						// and 12 to "group12".
						if (groupInfo.m_ulGroupHeader > 9)
							szHeaderID = "group"+groupInfo.m_ulGroupHeader;
						else 
							szHeaderID = "group0"+groupInfo.m_ulGroupHeader;
						
						// Resources are looked up by name in package "cn.valvolia", so the drawable
						// names have to keep this pattern.
						int id = m_context.getResources().getIdentifier(szHeaderID, "drawable", "cn.valvolia");
						
						holder.m_viewHeader.setBackgroundResource(id);
						holder.m_viewHeader.Reset();
					}
				}
				else if(messageItem.m_szType.equals("user")){
					ImsUserInfo userInfo = null;
					if (m_application.GetLocalUserID() == messageItem.m_imsMessage.m_ulFromUserID) {
						userInfo = m_application.GetUserInfo( messageItem.m_imsMessage.m_ulToUserID );
					} 
					else {
						userInfo = m_application.GetUserInfo( messageItem.m_imsMessage.m_ulFromUserID );
					}	
					
					if( userInfo != null ){
						holder.m_viewHeader.setBackgroundColor(m_context.getResources().getColor(R.color.white));
						holder.m_viewHeader.setHeader(userInfo.m_ulUserHeader);
						holder.m_textNickName.setText(userInfo.m_szNickName);
						holder.m_imageClient.setVisibility(View.GONE);
						holder.m_textTime.setText(CMTool.getFormatedTime(messageItem.m_imsMessage.m_ulTime));
						holder.m_textTheme.setText(CMTool.EmotionToChianReplace(messageItem.m_imsMessage.m_szMessage));
						
						// The per-friend message item supplies the unread count, which can differ
						// from the item shown in this row.
						messageItem = m_application.m_IMCImpl.GetFriendMessage(userInfo.m_ulUserID);
						if (messageItem != null && messageItem.m_nMessageCount != 0) {
							if (messageItem.m_nMessageCount > 0 && messageItem.m_nMessageCount < 99) {
								holder.m_textCount.setText(String.valueOf(messageItem.m_nMessageCount));
							} else if (messageItem.m_nMessageCount >= 99) {
								holder.m_textCount.setText("99");
							}
							holder.m_textCount.setVisibility(View.VISIBLE);
						} else {
							holder.m_textCount.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private final class FriendGroupHolder {
		public TextView m_textIcon;
		public TextView m_textName;
		public TextView m_textCount;
		public TextView m_textCountTag;
	}

	private final class FriendUserHolder {
		public UserHeaderView m_viewHeader;
		public TextView m_textNickName;
		public TextView m_textTheme;
		public TextView m_textCount;
		public ImageView m_imageClient;
		public TextView m_textTime;
	}

}
