/*
 * Lets the user pick message recipients on two swipeable pages: contacts grouped in an expandable
 * list, and a department tree flattened into a plain list. The chosen people live in two
 * collections that every toggle updates together: an ordered ID list and an ID-to-nickname map.
 * GetRefresh redraws both lists from them. The Next button turns the selection into a JSON array
 * of userid/username objects and starts SendNoticeActivity, passing through the title, intro and
 * URL this screen received. The activity also listens for server packets, so that department items
 * arriving later trigger member fetches and rebuild the department page.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.UserHeaderView;
import cn.valvolia.data.ImsDepartItem;
import cn.valvolia.data.ImsDepartMember;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.data.ImsUserItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a packet listener in onCreate and removed in onDestroy, so OnC2SReceivedPacket is
 * only called while the activity exists.
 */
public class SelectMemberActivity extends BaseActivity implements
		IPacketNotify {
	/**
	 * Static handle that is set only when the user confirms sending.
	 */
	public static SelectMemberActivity m_instance = null;

	private ViewPager m_ViewPager;
	private PagerAdapter m_pagerAdaper;
	private ArrayList<View> m_arrayViews;

	/**
	 * Conversations whose item type is "user"; these fill the children of contact group 0.
	 */
	private List<ImsMessage> m_listImsMessages;
	/**
	 * Selected user IDs in the order they were picked; its size is the recipient count shown in
	 * the confirm dialog.
	 */
	private ArrayList<Long> m_listSelectMemberID;
	/**
	 * Nickname for each selected ID. Every add and remove on the ID list is paired with one here,
	 * so both always hold the same keys.
	 */
	private HashMap<Long, String> m_mapSelectMemberName;

	private View m_viewContact;
	private ExpandableListView m_listFriend;
	private MyFriendAdapter m_adapterFriend;

	private View m_viewDepart;
	private ListView m_listDepart;
	private MyDepartAdapter m_adapterDepart;

	private Button m_btnBack;
	private Button m_btnNext;
	private TextView m_textHeaderTitle;
	private TextView m_textAllCancel;

	private MyApplication m_application;

	/**
	 * These default to empty strings so the intent extras passed on to SendNoticeActivity are set
	 * even when the caller supplied nothing.
	 */
	private String m_szMsgTitle = "";
	private String m_szMsgIntro = "";
	private String m_szUrl = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_member);

		// The intro is read only when a title is present; otherwise both title and intro keep
		// their empty defaults.
		if (getIntent().getStringExtra("msgtitle") != null) {
			m_szMsgTitle = getIntent().getStringExtra("msgtitle");
			m_szMsgIntro = getIntent().getStringExtra("msgintro");
		}

		if (getIntent().getStringExtra("url") != null) {
			m_szUrl = getIntent().getStringExtra("url");
		}

		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textAllCancel = (TextView) this.findViewById(R.id.text_right);
		m_ViewPager = (ViewPager) this.findViewById(R.id.viewpager);
		m_btnBack = (Button) this.findViewById(R.id.button_back);
		m_btnNext = (Button) this.findViewById(R.id.button_next);

		m_textHeaderTitle.setText("选择收件人");
		m_textAllCancel.setVisibility(View.VISIBLE);
		m_textAllCancel.setText("清空");
		m_btnNext.setVisibility(View.VISIBLE);

		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);

		m_listImsMessages = new ArrayList<ImsMessage>();
		m_listSelectMemberID = new ArrayList<Long>();
		m_mapSelectMemberName = new HashMap<Long, String>();

		// Builds the list of recent conversation partners. Items of any other type are skipped.
		List<ImsMessageItem> listImsMessageItems = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem item : listImsMessageItems) {
			if (!item.m_szType.equals("user"))
				continue;
			m_listImsMessages.add(item.m_imsMessage);
		}

		m_viewContact = getLayoutInflater().inflate(
				R.layout.view_notice_contact, null);
		m_listFriend = (ExpandableListView) m_viewContact
				.findViewById(R.id.list_friend);
		// Both adapters read the shared selection fields of this activity directly, so they must
		// be created after those collections exist.
		m_adapterFriend = new MyFriendAdapter(m_application, this);
		m_listFriend.setAdapter(m_adapterFriend);
		m_listFriend.setGroupIndicator(null);
		m_listFriend.setDivider(null);

		m_viewDepart = getLayoutInflater().inflate(R.layout.view_notice_depart,
				null);
		m_listDepart = (ListView) m_viewDepart.findViewById(R.id.list_depart);
		m_adapterDepart = new MyDepartAdapter(m_application, this);
		m_listDepart.setAdapter(m_adapterDepart);

		m_textAllCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the click does nothing; otherwise a confirm dialog clears
				// both selection collections and redraws the lists.
				if (m_listSelectMemberID.size() != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SelectMemberActivity.this);
					builder.setMessage("清空已选收件人？");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									m_listSelectMemberID.clear();
									m_mapSelectMemberName.clear();
									GetRefresh();
								}
							});

					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});

		m_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The duration 0 is Toast.LENGTH_SHORT.
				if (m_listSelectMemberID.size() == 0) {
					Toast.makeText(SelectMemberActivity.this, "请选择要发送的收件人",
							0).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SelectMemberActivity.this);
					builder.setTitle("选择收件人");
					builder.setMessage("共发送给"
							+ m_listSelectMemberID.size() + "位收件人？");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The static handle is set just before the next activity
									// starts.
									m_instance = SelectMemberActivity.this;
									JSONArray jsonArray = new JSONArray();
									// Each selected ID becomes {"userid": id, "username":
									// nickname}, in selection order. A JSONException drops only
									// that person; the others are still added.
									if (m_listSelectMemberID != null) {
										for (Long ulUserID : m_listSelectMemberID) {
											try {
												JSONObject person = new JSONObject();
												person.put("userid", ulUserID);
												person.put("username",
														m_mapSelectMemberName
																.get(ulUserID));
												jsonArray.put(person);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}

									Intent intent = new Intent(
											SelectMemberActivity.this,
											SendNoticeActivity.class);
									intent.putExtra("member", jsonArray.toString());
									intent.putExtra("msgtitle", m_szMsgTitle);
									intent.putExtra("msgintro", m_szMsgIntro);
									intent.putExtra("url", m_szUrl);
									startActivity(intent);
									overridePendingTransition(
											R.anim.in_from_right,
											R.anim.out_to_left);
								}
							});

					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});

		// Tapping a contact toggles that person in or out of the selection and then redraws both
		// pages, so the same person's check mark also updates on the department page.
		m_listFriend
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View view, int groupPosition, int childPosition,
							long id) {
						ImsUserInfo imsUserInfo = (ImsUserInfo) m_adapterFriend
								.getChild(groupPosition, childPosition);
						if (imsUserInfo != null) {
							long ulUserID = imsUserInfo.m_ulUserID;
							String szUserName = imsUserInfo.m_szNickName;
							if (m_listSelectMemberID.contains(ulUserID)) {
								// Long.valueOf makes the call resolve to List.remove(Object), so
								// the entry is removed by value and not by index.
								m_listSelectMemberID
										.remove(Long.valueOf(ulUserID));
								m_mapSelectMemberName.remove(Long
										.valueOf(ulUserID));
							} else {
								m_listSelectMemberID
										.add(Long.valueOf(ulUserID));
								m_mapSelectMemberName.put(ulUserID, szUserName);
							}
						}
						// Redraws even when getChild returned null. Returning true consumes the
						// click, so the list does not also handle it.
						GetRefresh();
						return true;
					}
				});

		m_listDepart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions index the adapter's flattened list. A row there is either a department
				// (tapping it expands or collapses it) or a member (tapping it toggles selection).
				Object obj = m_adapterDepart.GetDepartItem(position);
				if (obj instanceof ImsDepartItem) {
					ImsDepartItem imsDepartItem = (ImsDepartItem) obj;
					// Flipping m_bExpand only marks the department. The adapter's overridden
					// notifyDataSetChanged rebuilds the flattened list, which is what inserts or
					// drops the department's members and sub-departments.
					if (imsDepartItem.m_bExpand == false) {
						imsDepartItem.m_bExpand = true;
						m_adapterDepart.notifyDataSetChanged();
					} else {
						imsDepartItem.m_bExpand = false;
						m_adapterDepart.notifyDataSetChanged();
					}
				} else if (obj instanceof ImsDepartMember) {
					ImsDepartMember imsDepartMember = (ImsDepartMember) obj;
					if (imsDepartMember != null) {
						long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
						String szUserName = imsDepartMember.m_ImsUserInfo.m_szNickName;
						if (m_listSelectMemberID.contains(ulUserID)) {
							m_listSelectMemberID.remove(Long.valueOf(ulUserID));
							m_mapSelectMemberName.remove(Long.valueOf(ulUserID));
						} else {
							m_listSelectMemberID.add(Long.valueOf(ulUserID));
							m_mapSelectMemberName.put(ulUserID, szUserName);
						}
					}
					GetRefresh();
				}
			}
		});

		// Back and the hardware back key finish with the same slide-out animation.
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		// Page 0 is the contacts view and page 1 is the department view; MyPagerAdapter serves
		// these two fixed views.
		m_arrayViews = new ArrayList<View>();
		m_arrayViews.add(m_viewContact);
		m_arrayViews.add(m_viewDepart);
		m_pagerAdaper = new MyPagerAdapter();
		m_ViewPager.setAdapter(m_pagerAdaper);

		// The "type" extra defaults to true, which opens the contacts page; false opens the
		// department page. The jump happens without animation.
		if (getIntent().getBooleanExtra("type", true) == true) {
			m_ViewPager.setCurrentItem(0, false);
		} else {
			m_ViewPager.setCurrentItem(1, false);
		}

		// Starts loading the department tree if its root has not been filled yet.
		GetDepartRoot();
	}

	protected void onResume() {
		super.onResume();

		// Redraws on every return to the screen so that check marks match the current selection.
		GetRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops packet callbacks once the activity is gone.
		m_application.RemovePacketNotifyListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// This is the same page choice as in onCreate, but it scrolls with animation because the
		// activity is already visible.
		if (intent.getBooleanExtra("type", true) == true) {
			m_ViewPager.setCurrentItem(0, true);
		} else {
			m_ViewPager.setCurrentItem(1, true);
		}
		super.onNewIntent(intent);
	}

	/**
	 * Both adapters are refreshed. For the department adapter this also re-flattens the tree,
	 * because its notifyDataSetChanged is overridden.
	 */
	protected void GetRefresh() {
		if (m_adapterFriend != null) {
			m_adapterFriend.notifyDataSetChanged();
		}
		if (m_adapterDepart != null) {
			m_adapterDepart.notifyDataSetChanged();
		}
	}

	/**
	 * Only the first department item is treated as the root. It is fetched only if it has parent
	 * ID 0 and no child departments or members loaded yet. In every other case, including a null
	 * or empty list, nothing happens.
	 */
	protected void GetDepartRoot() {
		List<ImsDepartItem> listOfItems = m_application.m_DepartMgrImpl
				.GetImsDepartItem();
		if (listOfItems != null) {
			if (!listOfItems.isEmpty()) {
				ImsDepartItem rootItem = listOfItems.get(0);
				if (null != rootItem) {
					if ((rootItem.m_ulParentID == 0)
							&& (rootItem.m_listChildDepart.size() == 0)
							&& (rootItem.m_listChildMember.size() == 0)) {
						// Asks for the root's sub-departments and its members. The answers arrive
						// later through OnC2SReceivedPacket.
						m_application.m_DepartMgrImpl
								.FetchDepartItem(rootItem.m_ulDepartID);
						m_application.m_DepartMgrImpl
								.FetchDepartMemberItem(rootItem.m_ulDepartID);
						return;
					}
				}
			}
		}
	}

	/**
	 * Only DEPART_ITEM commands in the XNS_DEPART namespace are handled; all other packets are
	 * ignored here.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_DEPART")) {
			if (szCmd.equals("DEPART_ITEM")) {
				OnDepartItem(InCmdPacket);
			}
		}
	}

	/**
	 * Each department item that arrives causes a member fetch for that department ID, then the
	 * department page is rebuilt so the new entry can appear.
	 */
	private void OnDepartItem(CmdPacket InCmdPacket) {
		m_application.m_DepartMgrImpl.FetchDepartMemberItem(InCmdPacket
				.GetAttribUL("departid"));
		m_adapterDepart.notifyDataSetChanged();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Key code 4 is KeyEvent.KEYCODE_BACK. Returning true stops the default back handling, so
		// only this animation plays.
		if ((keyCode == 4)) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * Group 0 uses the name of the first user group, but its children are the recent conversation
	 * partners. Every other group lists the users of that user group.
	 */
	public class MyFriendAdapter extends BaseExpandableListAdapter {
		/**
		 * Rebound on each getGroupView call, so it only refers to the row drawn last.
		 */
		public FriendGroupHolder groupHolder;
		private MyApplication m_application;
		private SelectMemberActivity m_context;

		public MyFriendAdapter(
				MyApplication application,
				SelectMemberActivity context) {
			m_application = application;
			m_context = context;
		}

		public Object getGroup(int groupPosition) {
			ImsGroupItem groupItem = m_application.GetUserGroupItem().get(groupPosition);
			return groupItem;
		}

		public int getGroupCount() {
			return m_application.GetUserGroupItem().size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Draws a group header with an expand arrow and a select-all box. The box state and the
		 * tag on the select layout are derived from how many of the group's children are currently
		 * selected.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			groupHolder = null;
			if (convertView == null) {
				groupHolder = new FriendGroupHolder();
				convertView = m_context.getLayoutInflater().inflate(
						R.layout.select_group_list, null);
				groupHolder.m_textIcon = (TextView) convertView
						.findViewById(R.id.text_icon);
				groupHolder.m_textName = (TextView) convertView
						.findViewById(R.id.text_name);
				groupHolder.m_layoutSelect = (LinearLayout) convertView
						.findViewById(R.id.layout_select);
				groupHolder.m_cbAllSelect = (CheckBox) convertView
						.findViewById(R.id.cb_select);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (FriendGroupHolder) convertView.getTag();
			}

			// Bounds must be set explicitly because setCompoundDrawables does not size the
			// drawable itself.
			Drawable drawable;
			if (isExpanded) {
				drawable = m_application.getResources().getDrawable(
						R.drawable.arrow_group_expand);
			} else {
				drawable = m_application.getResources().getDrawable(
						R.drawable.arrow_group);
			}
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			groupHolder.m_textIcon.setCompoundDrawables(drawable, null, null,
					null);

			ImsGroupItem imsGroupItem = m_application.GetUserGroupItem().get(
					groupPosition);
			groupHolder.m_textName.setText(imsGroupItem.m_szGroupName);

			// Tag 1: a click selects the whole group, tag 2: a click deselects it
			groupHolder.m_cbAllSelect.setChecked(false);
			groupHolder.m_layoutSelect.setTag(1);

			// Counts the group's children that are selected. Children whose info is null add to
			// the total but never to the count, so such a group never shows as fully selected.
			int nCounter = 0;
			for (int i = 0; i < getChildrenCount(groupPosition); i++) {
				ImsUserInfo imsUserInfo = (ImsUserInfo) getChild(groupPosition,
						i);
				if (imsUserInfo != null) {
					long ulUserID = imsUserInfo.m_ulUserID;
					if (SelectMemberActivity.this.m_listSelectMemberID
							.contains(ulUserID)) {
						nCounter++;
					}
				}
			}
			// Only a non-empty, fully selected group turns on the box and tag 2. Example: 3
			// children with 2 selected gives 2 ≠ 3, so the tag stays 1 and a click selects the
			// third one. An empty group keeps tag 1, and its click loops zero times.
			if (nCounter != 0) {
				if (nCounter == getChildrenCount(groupPosition)) {
					groupHolder.m_cbAllSelect.setChecked(true);
					groupHolder.m_layoutSelect.setTag(2);
				}
			}

			// The listener captures groupPosition. It reads the tag at click time, so it acts on
			// the state from the last draw.
			groupHolder.m_layoutSelect
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Select-all adds only IDs that are missing, which keeps the list free
							// of duplicates. The else branch removes every selected child of this
							// group.
							if ((Integer) v.getTag() == 1) {
								for (int j = 0; j < getChildrenCount(groupPosition); j++) {
									ImsUserInfo imsUser = (ImsUserInfo) getChild(
											groupPosition, j);
									if (imsUser != null) {
										long ulUserID = imsUser.m_ulUserID;
										String szUserName = imsUser.m_szNickName;
										if (!m_listSelectMemberID
												.contains(ulUserID)) {
											m_listSelectMemberID.add(ulUserID);
											m_mapSelectMemberName.put(ulUserID,
													szUserName);
										}
									}
								}
							} else {
								for (int j = 0; j < getChildrenCount(groupPosition); j++) {
									ImsUserInfo imsUser = (ImsUserInfo) getChild(
											groupPosition, j);
									if (imsUser != null) {
										long ulUserID = imsUser.m_ulUserID;
										if (m_listSelectMemberID
												.contains(ulUserID)) {
											m_listSelectMemberID
													.remove(Long
															.valueOf(ulUserID));
											m_mapSelectMemberName
													.remove(Long
															.valueOf(ulUserID));
										}
									}
								}
							}
							GetRefresh();
						}
					});
			return convertView;
		}

		/**
		 * Group 0 counts recent conversations. Other groups count the users stored under the
		 * group's m_ulGroupID.
		 */
		public int getChildrenCount(int groupPosition) {
			int nSize = 0;
			if (groupPosition != 0) {
				ImsGroupItem imsGroupItem = m_application.GetUserGroupItem()
						.get(groupPosition);

				List<ImsUserItem> listOfItems = m_application
						.GetUserItem(imsGroupItem.m_ulGroupID);
				nSize = listOfItems.size();
			} else {
				nSize = m_listImsMessages.size();
			}
			return nSize;
		}

		/**
		 * Returns the user info for a child row, or null.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			ImsUserInfo m_ImsUserInfo = null;
			if (groupPosition != 0) {
				ImsGroupItem imsGroupItem = m_application.GetUserGroupItem()
						.get(groupPosition);
				ImsUserItem imsUserItem = m_application.GetUserItem(
						imsGroupItem.m_ulGroupID).get(childPosition);
				m_ImsUserInfo = imsUserItem.m_ImsUserInfo;
			} else {
				ImsMessage imsMessage = m_listImsMessages.get(childPosition);
				if (imsMessage != null) {
					// A conversation shows the other party. Example: if the local user is 10 and a
					// message goes from 10 to 25, the row shows user 25; a message from 25 to 10
					// also shows user 25.
					if (m_application.GetLocalUserID() == imsMessage.m_ulFromUserID) {
						m_ImsUserInfo = m_application
								.GetUserInfo(imsMessage.m_ulToUserID);
					} else {
						m_ImsUserInfo = m_application
								.GetUserInfo(imsMessage.m_ulFromUserID);
					}
				}
			}
			return m_ImsUserInfo;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses recycled rows through the holder. If the child info is null, the recycled row
		 * keeps whatever it showed before.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			FriendUserHolder holder = null;
			if (convertView == null) {
				holder = new FriendUserHolder();
				convertView = m_context.getLayoutInflater().inflate(
						R.layout.invite_group_user_list, null);
				holder.m_cbSelect = (CheckBox) convertView
						.findViewById(R.id.cb_select);
				holder.m_viewHeader = (UserHeaderView) convertView
						.findViewById(R.id.view_header);
				holder.m_textNickName = (TextView) convertView
						.findViewById(R.id.text_nickname);
				convertView.setTag(holder);
			} else {
				holder = (FriendUserHolder) convertView.getTag();
			}
			ImsUserInfo imsUserInfo = (ImsUserInfo) getChild(groupPosition,
					childPosition);
			if (imsUserInfo != null) {
				holder.m_cbSelect
						.setButtonDrawable(R.drawable.btn_check_item_bg);
				// The check mark is taken from the shared selection each time, so recycled rows
				// never carry a stale state.
				if (m_listSelectMemberID.contains(imsUserInfo.m_ulUserID)) {
					holder.m_cbSelect.setChecked(true);
				} else {
					holder.m_cbSelect.setChecked(false);
				}
				holder.m_viewHeader.setBackgroundColor(m_context.getResources()
						.getColor(R.color.white));
				holder.m_viewHeader.setHeader(imsUserInfo.m_ulUserHeader);
				holder.m_textNickName.setText(imsUserInfo.m_szNickName);
			}
			return convertView;
		}

		/**
		 * IDs are plain positions, so they are not stable across data changes.
		 */
		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private final class FriendUserHolder {
			public CheckBox m_cbSelect;
			public UserHeaderView m_viewHeader;
			public TextView m_textNickName;
		}

		private final class FriendGroupHolder {
			public TextView m_textIcon;
			public TextView m_textName;
			public LinearLayout m_layoutSelect;
			public CheckBox m_cbAllSelect;
		}
	}

	/**
	 * Shows the department tree as one flat list. Rows are either ImsDepartItem or ImsDepartMember
	 * objects, rebuilt from scratch on every notifyDataSetChanged.
	 */
	public class MyDepartAdapter extends BaseAdapter {
		private MyApplication m_application;
		private SelectMemberActivity m_context;
		/**
		 * A pre-order flattening of the expanded part of the tree. Each department is followed by
		 * its members when expanded, then by its sub-departments.
		 */
		private List<Object> m_listObject;
		/**
		 * Overwritten by every department row that is drawn. Click handlers use the clicked view
		 * instead of this field.
		 */
		private CheckBox m_cbAllSelect;

		public MyDepartAdapter(
				MyApplication application,
				SelectMemberActivity context) {
			m_application = application;
			m_context = context;
			m_listObject = new ArrayList<Object>();
		}

		/**
		 * This is the accessor the click handler uses, because getItem returns null.
		 */
		public Object GetDepartItem(int nPos) {
			return m_listObject.get(nPos);
		}

		public int getCount() {
			return m_listObject.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh row is inflated on every call and convertView is ignored, because the two row
		 * types use different layouts.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Object obj = m_listObject.get(position);
			View view = null;
			if (obj instanceof ImsDepartItem) {
				final ImsDepartItem imsDepartItem = (ImsDepartItem) obj;
				view = m_context.getLayoutInflater().inflate(
						R.layout.select_group_list, null);
				TextView textIcon = (TextView) view.findViewById(R.id.text_icon);
				TextView textName = (TextView) view.findViewById(R.id.text_name);
				m_cbAllSelect = (CheckBox) view.findViewById(R.id.cb_select);

				textName.setText(imsDepartItem.m_szDepartName);
				Drawable drawable;
				if (imsDepartItem.m_bExpand == true) {
					drawable = m_application.getResources().getDrawable(
							R.drawable.arrow_group_expand);
				} else {
					drawable = m_application.getResources().getDrawable(
							R.drawable.arrow_group);
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), 
						drawable.getMinimumHeight());
				textIcon.setCompoundDrawables(drawable, null, null, null);

				// Each department row is 45dp high, and its arrow is indented 20dp per level.
				// Example: a level-2 department gets a 40dp left margin.
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						CMTool.dip2px(m_context, 45));
				layout.leftMargin = (int) (imsDepartItem.m_ulLevel * CMTool
						.dip2px(m_context, 20));
				textIcon.setLayoutParams(layout);

				// The selected state, not the checked state, records whether the department is
				// fully chosen. The click handler reads the selected state.
				m_cbAllSelect.setSelected(false);
				{
					// At level 0, the count covers the department's own members plus the members
					// of its direct sub-departments, one level down only. Only members with user
					// info count. Example: 2 own members plus 3 in sub-departments gives 5; all 5
					// selected marks the row.
					if (imsDepartItem.m_ulLevel == 0) {
						int nAllDepartMemberCounter = 0;
						int nDepartMemberCounter = 0;
						List<ImsDepartItem> imsDepartList = imsDepartItem.m_listChildDepart;
						for (ImsDepartItem imsDepart : imsDepartList) {
							List<ImsDepartMember> imsDepartMemberList = imsDepart.m_listChildMember;
							for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
								if (imsDepartMember.m_ImsUserInfo != null) {
									nAllDepartMemberCounter++;
									long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
									if (m_listSelectMemberID.contains(ulUserID)) {
										nDepartMemberCounter++;
									}
								}
							}
						}

						List<ImsDepartMember> imsDepartMemberList = imsDepartItem.m_listChildMember;
						for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
							if (imsDepartMember.m_ImsUserInfo != null) {
								nAllDepartMemberCounter++;
								long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
								if (m_listSelectMemberID.contains(ulUserID)) {
									nDepartMemberCounter++;
								}
							}
						}

						if (nAllDepartMemberCounter != 0) {
							if (nAllDepartMemberCounter == nDepartMemberCounter) {
								m_cbAllSelect.setSelected(true);
							}
						}
					} else {
						// For deeper levels only the department's own members count. The total
						// here is the full list size, so a member with null info keeps the row
						// from being marked.
						int iMemberCounter = 0;
						List<ImsDepartMember> imsDepartMemberList = imsDepartItem.m_listChildMember;
						for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
							if (imsDepartMember.m_ImsUserInfo != null) {
								long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
								if (m_listSelectMemberID.contains(ulUserID)) {
									iMemberCounter++;
								}
							}
						}

						if (iMemberCounter != 0) {
							if (imsDepartMemberList.size() == iMemberCounter) {
								m_cbAllSelect.setSelected(true);
							}
						}
					}
				}

				// The click follows the state rendered for this row. If the row is marked as fully
				// selected, it removes that set of members; otherwise it adds any of them that are
				// missing. Level 0 again covers its own members plus those of its direct
				// sub-departments.
				m_cbAllSelect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							if (imsDepartItem.m_ulLevel == 0) {
								List<ImsDepartItem> imsDepartList = imsDepartItem.m_listChildDepart;
								for (ImsDepartItem imsDepart : imsDepartList) {
									List<ImsDepartMember> imsDepartMemberList = imsDepart.m_listChildMember;
									for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
										if (imsDepartMember.m_ImsUserInfo != null) {
											long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
											if (m_listSelectMemberID
													.contains(ulUserID)) {
												m_listSelectMemberID.remove(
														Long.valueOf(ulUserID));
												m_mapSelectMemberName.remove(
														Long.valueOf(ulUserID));
											}
										}
									}
								}

								List<ImsDepartMember> imsDepartMemberList = imsDepartItem.m_listChildMember;
								for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
									if (imsDepartMember.m_ImsUserInfo != null) {
										long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
										if (m_listSelectMemberID.contains(ulUserID)) {
											m_listSelectMemberID.remove(
													Long.valueOf(ulUserID));
											m_mapSelectMemberName.remove(
													Long.valueOf(ulUserID));
										}
									}
								}
							} else {
								List<ImsDepartMember> imsDepartMemberList = imsDepartItem.m_listChildMember;
								for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
									if (imsDepartMember.m_ImsUserInfo != null) {
										long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
										if (m_listSelectMemberID.contains(ulUserID)) {
											m_listSelectMemberID.remove(
													Long.valueOf(ulUserID));
											m_mapSelectMemberName.remove(
													Long.valueOf(ulUserID));
										}
									}
								}
							}
						} else {
							if (imsDepartItem.m_ulLevel == 0) {
								List<ImsDepartItem> imsDepartList = imsDepartItem.m_listChildDepart;
								for (ImsDepartItem imsDepart : imsDepartList) {
									List<ImsDepartMember> imsDepartMemberList = imsDepart.m_listChildMember;
									for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
										if (imsDepartMember.m_ImsUserInfo != null) {
											long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
											String szUserName = imsDepartMember.m_ImsUserInfo.m_szNickName;
											if (!m_listSelectMemberID
													.contains(ulUserID)) {
												m_listSelectMemberID
														.add(Long.valueOf(ulUserID));
												m_mapSelectMemberName.put(
														ulUserID, szUserName);
											}
										}
									}
								}

								List<ImsDepartMember> imsDepartMemberList = imsDepartItem.m_listChildMember;
								for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
									if (imsDepartMember.m_ImsUserInfo != null) {
										long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
										String szUserName = imsDepartMember.m_ImsUserInfo.m_szNickName;
										if (!m_listSelectMemberID
												.contains(ulUserID)) {
											m_listSelectMemberID
													.add(Long.valueOf(ulUserID));
											m_mapSelectMemberName.put(ulUserID,
													szUserName);
										}
									}
								}
							} else {
								List<ImsDepartMember> imsDepartMemberList = imsDepartItem.m_listChildMember;
								for (ImsDepartMember imsDepartMember : imsDepartMemberList) {
									if (imsDepartMember.m_ImsUserInfo != null) {
										long ulUserID = imsDepartMember.m_ImsUserInfo.m_ulUserID;
										String szUserName = imsDepartMember.m_ImsUserInfo.m_szNickName;
										if (!m_listSelectMemberID
												.contains(ulUserID)) {
											m_listSelectMemberID
													.add(Long.valueOf(ulUserID));
											m_mapSelectMemberName.put(ulUserID,
													szUserName);
										}
									}
								}
							}
						}
						// The redraw re-flattens the tree and re-derives every row's selected
						// state, including the one just clicked.
						GetRefresh();
					}
				});
			} else {
				// Member rows are not recycled and have no click listener of their own; selection
				// is toggled by the list's item click handler in onCreate.
				ImsDepartMember imsDepartMember = (ImsDepartMember) obj;
				view = m_context.getLayoutInflater().inflate(
						R.layout.invite_group_user_list, null);
				CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
				UserHeaderView viewHeader = (UserHeaderView) view
						.findViewById(R.id.view_header);
				TextView textNickName = (TextView) view
						.findViewById(R.id.text_nickname);
				if (m_listSelectMemberID.contains(imsDepartMember.m_ImsUserInfo.m_ulUserID)) {
					cbSelect.setChecked(true);
				} else {
					cbSelect.setChecked(false);
				}
				viewHeader.setHeader(imsDepartMember.m_ImsUserInfo.m_ulUserHeader);
				textNickName.setText(imsDepartMember.m_ImsUserInfo.m_szNickName);
			}
			return view;
		}

		/**
		 * Rebuilds the flat list from the application's department items before notifying. Every
		 * refresh therefore reflects the current expand flags and fetched data.
		 */
		public void notifyDataSetChanged() {
			m_listObject.clear();
			makeListObject(m_application.GetImsDepartItem());
			super.notifyDataSetChanged();
		}

		/**
		 * Recursion follows m_listChildDepart only below expanded departments. Example: an
		 * expanded root with members A and B and a collapsed child D yields [root, A, B, D].
		 */
		private void makeListObject(List<ImsDepartItem> listDepartItems) {
			for (ImsDepartItem imsDepartItem : listDepartItems) {
				m_listObject.add(imsDepartItem);
				if (imsDepartItem.m_bExpand == true) {
					m_listObject.addAll(imsDepartItem.m_listChildMember);
					makeListObject(imsDepartItem.m_listChildDepart);
				}
			}
		}
	}

	/**
	 * Serves the two pre-inflated page views. They are added and removed, never recreated, so
	 * their list state survives swiping.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity comparison identifies a
			// page.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return m_arrayViews.size();
		}

		/**
		 * Removes the page's view from the pager when the pager discards that position.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(m_arrayViews.get(position));
		}

		/**
		 * Attaches the stored view for this position and returns it as the page key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(m_arrayViews.get(position));
			return m_arrayViews.get(position);
		}
	}
}
