/*
 * Shows the contacts tab, which is either a logged-out panel with a login button or, when logged
 * in, an expandable list drawn by MyFriendAdapter from the application's IM and group managers.
 * onResume picks the panel on every resume. When logged in, it registers this activity for server
 * packets and wires the list listeners; onPause unregisters it, so packet callbacks come only
 * between those two calls. Group 0 of the list holds recent-conversation entries of type group,
 * user or sys, other groups hold friends, and groups above index 2 can be deleted or renamed.
 * Incoming packets are routed by namespace and command to handlers that redraw the list.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.data.ImsUserItem;
import cn.valvolia.main.Login;
import cn.valvolia.main.SysNotifyActivity;

import java.util.List;

public class ContactActivity  extends BaseActivity implements IPacketNotify {
	private RelativeLayout m_layoutCreateGroup;
	private LinearLayout m_linearSearch;
	private ExpandableListView m_listFriend;
	private MyFriendAdapter m_adapterFriend;
	/**
	 * Shared application object that supplies login state, the local user id, the packet listener
	 * registry and the m_IMCImpl and m_GroupMgrImpl managers used throughout.
	 */
	private MyApplication m_application;
	/**
	 * The two panels m_layoutUnLogin and m_layoutConatct are shown one at a time, switched in
	 * onResume by login state.
	 */
	private LinearLayout m_layoutUnLogin;
	private LinearLayout m_layoutConatct;
	private Button m_buttonLogin;
	/**
	 * Right-hand header text, visible only while logged in; its click listener is attached in
	 * SetContact.
	 */
	private TextView m_textAdd;
	private TextView m_textHeaderTitle;

	
	private TextView m_textGroupCount;

	/**
	 * Finds the views, sets the header title and creates the adapter once; later resumes only
	 * refresh it. List listeners are not set here but in SetContact, which runs only when logged
	 * in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		m_buttonLogin = (Button)findViewById(R.id.btn_login);
		m_layoutUnLogin = (LinearLayout)findViewById(R.id.layout_unlogin);
		m_layoutConatct = (LinearLayout)findViewById(R.id.layout_contact);
		m_layoutCreateGroup = (RelativeLayout)findViewById(R.id.layout_create_group);
		m_linearSearch = (LinearLayout)findViewById(R.id.linear_search);
		m_textHeaderTitle =(TextView)findViewById(R.id.edit_text);
		m_textAdd = (TextView) findViewById(R.id.text_right);
		m_listFriend = (ExpandableListView)findViewById(R.id.list_friend);
		
		m_textHeaderTitle.setText("联系人");
		
		m_application = (MyApplication)this.getApplication();
		m_adapterFriend = new MyFriendAdapter(m_application, this);
		m_listFriend.setAdapter(m_adapterFriend);
		m_buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ContactActivity.this,	Login.class);
				// Login receives a "mark" extra set to "login".
				intent.putExtra("mark", "login");
				startActivity(intent);
				// The slide animation is applied through getParent(), as with every launch in this
				// activity, so the screen is expected to run embedded in a parent activity.
				ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		
		m_layoutCreateGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ContactActivity.this,ContactGroupActivity.class);
				startActivity(intent);
				ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		
		// The departments, experts and service providers rows open their lists the same way.
		View.OnClickListener listenerList = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Chooses the target by view id: the depart row opens ContactDepartActivity, the
				// expert row ExpertListActivity, and any other id, here the servicer row,
				// ServiceListActivity.
				Class<?> cls = (v.getId() == R.id.layout_depart) ? ContactDepartActivity.class :
					(v.getId() == R.id.layout_expert) ? ExpertListActivity.class : ServiceListActivity.class;
				startActivity(new Intent(ContactActivity.this, cls));
				ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		};
		findViewById(R.id.layout_depart).setOnClickListener(listenerList);
		findViewById(R.id.layout_expert).setOnClickListener(listenerList);
		findViewById(R.id.layout_servicer).setOnClickListener(listenerList);
	}
	
	
	/**
	 * Login state is rechecked on each resume, so returning from Login after signing in switches
	 * straight to the contact panel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(m_application.IsLogin()) {
			// From here until onPause, this activity receives OnC2SReceivedPacket calls.
			m_application.AddPacketNotifyListener(this);
			m_layoutConatct.setVisibility(View.VISIBLE);
			m_layoutUnLogin.setVisibility(View.GONE);
			m_textAdd.setVisibility(View.VISIBLE);
			m_textAdd.setText("添加");
			// Runs on every logged-in resume and replaces the previous listeners with fresh ones.
			SetContact();	
			if (m_adapterFriend != null) {
				// Refreshes the group manager's message count before the list is redrawn.
				NotifyGroupMessageCount();
				m_adapterFriend.notifyDataSetChanged();
			}	
		} else {
			m_layoutUnLogin.setVisibility(View.VISIBLE);
			m_layoutConatct.setVisibility(View.GONE);
			m_textAdd.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is removed even when onResume skipped adding it because the user was logged
	 * out.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// onResume adds the listener again.
		m_application.RemovePacketNotifyListener(this);
	}


	/**
	 * Sets up the list's look and its long-press and child-click handlers, plus the add and search
	 * clicks. Handlers read items through m_adapterFriend at event time, so they see the adapter's
	 * current data.
	 */
	private void SetContact() {
		m_listFriend.setGroupIndicator(null);		
		m_listFriend.setDivider(null);
		
		m_listFriend.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				
				// Flat position 0 is the first row, the header of group 0; a long press there is
				// consumed without a dialog.
				if(position == 0) {
					return true;
				}
				
				// The id is tested as a packed value to tell a group header from a child row, and
				// the indexes are then read from the flat position via getExpandableListPosition.
				if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
					long packedPos = ((ExpandableListView)parent).getExpandableListPosition(position);
	                final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
	                // Only group headers above index 2 offer delete and rename. For example, a
	                // long press on group 3 opens the dialog, while groups 1 and 2 do nothing.
	                if(groupPosition > 2) {
	                	//删除分组
		                AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
		    			builder.setTitle("选择操作");
		    			builder.setCancelable(true);
		    			builder.setPositiveButton("删除分组",new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface arg0, int arg1) {	    					
		    					// The group is fetched again by its index when the button is
		    					// pressed. Each member is moved to group id 0 before
		    					// DeleteUserGroup runs. With two members, UpdateFriendGroup runs
		    					// twice and the toast switches to the longer text; an empty group
		    					// keeps the short toast.
		    					ImsGroupItem imsGroupItem = (ImsGroupItem)m_adapterFriend.getGroup(groupPosition);
		    					List<ImsUserItem> listUserItem = m_application.m_IMCImpl.GetUserItemList(imsGroupItem.m_ulGroupID);
		    					String szHintString = "删除分组成功";
		    					if(imsGroupItem != null) {
		    						for(ImsUserItem imsuserItem : listUserItem) {
		    							m_application.m_IMCImpl.UpdateFriendGroup(imsuserItem.m_ImsUserInfo.m_ulUserID, 0L);
		    							szHintString = "删除分组成功,组内联系人已移动到“我的好友”";
		    						}
		    					}
		    					
		    					m_application.m_IMCImpl.DeleteUserGroup(imsGroupItem.m_ulGroupID);
		    					Toast.makeText(ContactActivity.this, szHintString, Toast.LENGTH_SHORT).show();
		    				}
		    			});
		    			// Rename opens UserGroupCreateActivity with the group's id and current
		    			// name as the "groupid" and "groupname" extras.
		    			builder.setNegativeButton("修改组名", new DialogInterface.OnClickListener() {		
		    						public void onClick(DialogInterface arg0,int arg1) {
		    							ImsGroupItem imsGroupItem = (ImsGroupItem)m_adapterFriend.getGroup(groupPosition);
		    							Intent intent = new Intent(ContactActivity.this,UserGroupCreateActivity.class);		    							
		    							intent.putExtra("groupid", imsGroupItem.m_ulGroupID);
		    							intent.putExtra("groupname", imsGroupItem.m_szGroupName);
		    							startActivity(intent);
		    							ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
		    									R.anim.out_to_left);
		    						}
		    					});
		    			builder.create();
		    			builder.show();
	                }
				}
	            // Child rows build one confirm dialog from three cases and show it below; cases
	            // that return early show nothing.
	            if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
	            {
	                final ExpandableListView lv = (ExpandableListView)parent;
	                long packedPos = lv.getExpandableListPosition(position);
	                final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
	                final int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
	                AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
	                
	                // Children of group 0 are ImsMessageItem recent entries, not friends, so
	                // deleting one only removes it from the recent list.
	                if(groupPosition == 0) {
	                	ImsMessageItem imsMessageItem = (ImsMessageItem)m_adapterFriend.getChild(groupPosition, childPosition);
	                	if(imsMessageItem == null) {
	                		return true;
	                	}
	                	if(imsMessageItem.m_szType.equals("group")) {
	                		// A recent group entry with no GroupInfo in the manager gets no
	                		// dialog; confirming calls DeleteRecentGroup with the id captured
	                		// here.
	                		final long ulGroupID = imsMessageItem.m_imsGroupMessageItem.m_ulGroupID; 
	                		ImsGroupInfo imsGroupinfo = m_application.m_GroupMgrImpl.GetGroupInfo(ulGroupID);
	                		if(imsGroupinfo == null) {
	                			return true;
	                		}

							builder.setMessage("确定从最近联系人列表中删除群("+imsGroupinfo.m_szGroupName+")?");
							builder.setTitle("提示");
							builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											m_application.m_GroupMgrImpl.DeleteRecentGroup(ulGroupID);
										}
									}).setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int which) {
													dialog.dismiss();
												}
											});
	                	} else if(imsMessageItem.m_szType.equals("user")) {
	                		// The peer is whichever side of the message is not the local user. For
	                		// example, with local id 100, a message from 100 to 200 gives 200, and
	                		// a message from 300 to 100 gives 300.
	                		final ImsUserInfo imsUserInfo = m_application.m_IMCImpl.GetUserInfo(
	                				(imsMessageItem.m_imsMessage.m_ulFromUserID == m_application.GetLocalUserID()) ? 
	                						imsMessageItem.m_imsMessage.m_ulToUserID : imsMessageItem.m_imsMessage.m_ulFromUserID);
	                		if(imsUserInfo == null) {
	                			return true;
	                		}
	                		builder.setMessage("确定从最近联系人列表中删除好友("+imsUserInfo.m_szNickName+")?");
	                		builder.setTitle("提示");
	                		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										m_application.m_IMCImpl.DeleteRecentFriend(imsUserInfo.m_ulUserID);
									}
								}).setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												dialog.dismiss();
											}
										});
	                	} else {
	                		// Entries of any other type, such as "sys", get no long-press dialog.
	                		return true;
	                	}
	                } else {
    	                // In the other groups, children are ImsUserInfo friends, and confirming
    	                // calls DeleteFriend rather than a recent-list removal.
    	                final ImsUserInfo imsUserInfo = (ImsUserInfo) m_adapterFriend.getChild(groupPosition, childPosition);
    	                if(imsUserInfo == null) {
    	                	return true;
    	                }
    	                
    	    			builder.setMessage("确定删除该好友("+imsUserInfo.m_szNickName+ ")?");
    	    			builder.setTitle("提示");
    	    			
    	    			builder.setPositiveButton("确认",
    	    					new DialogInterface.OnClickListener() {
    	    						public void onClick(DialogInterface dialog,int which) {
    	    							m_application.m_IMCImpl.DeleteFriend(imsUserInfo.m_ulUserID);
    	    						}
    	    					}).setNegativeButton("取消",
    	    							new DialogInterface.OnClickListener() {
    	    								public void onClick(DialogInterface dialog,int which) {
    	    									dialog.dismiss();
    	    								}
    	    							});
	                }
	    			
	    			// Applies to all three dialogs, so only the confirm or cancel button closes
	    			// them.
	    			builder.setCancelable(false);
	    			builder.create().show();                 
	            }
				// Every long press is reported as handled, including headers of groups 1 and 2
				// where nothing happens.
				return true;
			}
		});
		
		// arg2 is the group index and arg3 the child index within it.
		m_listFriend.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView arg0, View arg1, int arg2,
							int arg3, long arg4) {
						
						// Group 0 entries open by type: "group" opens GroupChatActivity with the
						// group id, but only if the manager has its GroupInfo; "sys" opens
						// SysNotifyActivity; "user" opens UserChatActivity for the peer chosen as
						// in the long-press handler. Other types do nothing.
						if(arg2 == 0) {
							ImsMessageItem imsMessageItem = (ImsMessageItem)m_adapterFriend.getChild(arg2, arg3);
							if(imsMessageItem == null) {
								return true;
							}
							
							if(imsMessageItem.m_szType.equals("group")) {
								long ulGroupID = imsMessageItem.m_imsGroupMessageItem.m_ulGroupID;
								ImsGroupInfo imsGroupInfo = m_application.m_GroupMgrImpl.GetGroupInfo(ulGroupID);
								if(imsGroupInfo == null) {
									return true;
								}

								Intent intent = new Intent(ContactActivity.this,GroupChatActivity.class);
								intent.putExtra("groupid", imsMessageItem.m_imsGroupMessageItem.m_ulGroupID);
								startActivity(intent);
								ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
										R.anim.out_to_left);
							} else if(imsMessageItem.m_szType.equals("sys")) {
								startActivity(new Intent(ContactActivity.this,SysNotifyActivity.class));	
								ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
										R.anim.out_to_left);
							} else if(imsMessageItem.m_szType.equals("user")) {
								ImsUserInfo imsUserInfo = m_application.m_IMCImpl.GetUserInfo(
										(imsMessageItem.m_imsMessage.m_ulFromUserID == m_application.GetLocalUserID())?
										imsMessageItem.m_imsMessage.m_ulToUserID : imsMessageItem.m_imsMessage.m_ulFromUserID);
										
								if(imsUserInfo == null) {
									return true;
								}
								Intent intent = new Intent(ContactActivity.this,UserChatActivity.class);
								Bundle bundle = new Bundle();
								// The peer's ImsUserInfo is passed as a Parcelable under the same
								// bundle key that the friend branch below uses.
								bundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
								intent.putExtras(bundle);
								startActivity(intent);
								ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						} else {
							// In the other groups a tap on a friend opens UserChatActivity with
							// that friend; a null child is ignored.
							ImsUserInfo imsUserInfo = (ImsUserInfo)m_adapterFriend.getChild(arg2, arg3);
							if(imsUserInfo != null) {
								Intent intent = new Intent(ContactActivity.this,UserChatActivity.class);
								Bundle bundle = new Bundle();
								bundle.putParcelable("cn.ctpenghe.ImsUserInfo",	imsUserInfo);
								intent.putExtras(bundle);
								startActivity(intent);
								ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						}
						
						// Every child click is consumed, whether or not an activity was started.
						return true;
					}
				});
		
		// Because this listener is attached here, the add text is wired only after a logged-in
		// resume, the same point at which it becomes visible.
		m_textAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,AddContactActivity.class));
				ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		
		m_linearSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this,SearchFriendActivity.class));
				ContactActivity.this.getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}
	
	/**
	 * Only calls GetMessageCount on the group manager; this activity reads no result from it.
	 */
	private void NotifyGroupMessageCount() {
		m_application.m_GroupMgrImpl.GetMessageCount();
	}


	/**
	 * Routes first on the namespace, then on the command; pairs that match nothing are ignored.
	 * Some commands share a handler: DELETE_RECENT_FRIEND uses OnDeleteFriend, and FETCH_BULLETIN,
	 * BULLETIN_ITEM and GROUP_MEMBER_ITEM use OnSetUserInfo. DELETE_GROUP goes to
	 * OnDeleteUserGroup under XNS_IM but to OnDeleteGroup under XNS_GROUP.
	 */
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_IM")) {
			if(szCmd.equals("SET_USERINFO")) {
				OnSetUserInfo(InCmdPacket);
			} else if(szCmd.equals("UPDATE_USER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			}  else if(szCmd.equals("USER_ITEM")) {
				OnUserItem(InCmdPacket);
			} else if(szCmd.equals("SET_THEME")) {
				OnSetTheme(InCmdPacket);
			} else if(szCmd.equals("MESSAGE")||
					szCmd.equals("FETCH_LEAVEWORD")) {
				OnMessage(InCmdPacket);
			} else if(szCmd.equals("GROUP_ITEM")) {
				OnGroupItem(InCmdPacket);
			} else if(szCmd.equals("DELETE_GROUP")) {
				OnDeleteUserGroup(InCmdPacket);
			} else if(szCmd.equals("UPDATE_FRIEND_GROUP")) {
				OnUpdateFriendGroup(InCmdPacket);
			} else if(szCmd.equals("DELETE_FRIEND")) {
				OnDeleteFriend(InCmdPacket);
			} else if(szCmd.equals("DELETE_RECENT_FRIEND")) {
				OnDeleteFriend(InCmdPacket);
			} else if(szCmd.equals("FETCH_BULLETIN")) {
				OnSetUserInfo(InCmdPacket);
			}
		} else if(szXNS.equals("XNS_GROUP")) {
			if(szCmd.equals("GROUP_MSG")||
					szCmd.equals("GET_LEAVE_WORD")) {
				OnGroupMessage(InCmdPacket);
			} else if(szCmd.equals("BULLETIN_ITEM")||
					szCmd.equals("GROUP_MEMBER_ITEM")) {
				OnSetUserInfo(InCmdPacket);
			} else if(szCmd.equals("DELETE_RECENT_GROUP")) {
				// A deleted recent group is handled by OnDeleteRecentFriend, which like most
				// handlers just redraws the list.
				OnDeleteRecentFriend(InCmdPacket);
			} else if(szCmd.equals("DELETE_GROUP")) {
				OnDeleteGroup(InCmdPacket);
			} else if(szCmd.equals("DELETE_GROUP_MEMBER")) {
				OnDeleteGroupMember(InCmdPacket);
			} else if(szCmd.equals("EXIT_GROUP")) {
				OnExitGroup(InCmdPacket);
			}
		}
	}
	
	/**
	 * None of the handlers reads the packet; each one redraws the list from whatever data the
	 * adapter now reads.
	 */
	private void OnSetUserInfo(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnUpdateUserStatus(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnUserItem(CmdPacket InCmdPacket) {		
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnSetTheme(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnMessage(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}
	
	/**
	 * Group-related handlers also refresh the group message count before redrawing.
	 */
	private void OnGroupItem(CmdPacket InCmdPacket) {
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteUserGroup(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}

	private void OnUpdateFriendGroup(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}

	private void OnDeleteFriend(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}

	private void OnDeleteRecentFriend(CmdPacket InCmdPacket) {
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteGroup(CmdPacket InCmdPacket) {
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	private void OnDeleteGroupMember(CmdPacket InCmdPacket) {
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}

	private void OnExitGroup(CmdPacket InCmdPacket) {
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
	
	/**
	 * Group messages and fetched leave-words share this handler, so both refresh the count and
	 * then redraw the list.
	 */
	private void OnGroupMessage(CmdPacket InCmdPacket) {
		NotifyGroupMessageCount();
		m_adapterFriend.notifyDataSetChanged();
	}
}
