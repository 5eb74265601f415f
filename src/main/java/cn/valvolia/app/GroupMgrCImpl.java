/*
 * Holds the client's group state and drives every group operation over the application's packet
 * channel. The state is a list of joined groups, member lists keyed by the group ID as a decimal
 * string, and image download sessions keyed by file name. Outgoing methods build a command packet
 * and pass it to MyApplication.SendCmdPacket. Incoming packets enter through OnC2SReceivedPacket,
 * which dispatches on the command name to private handlers. These handlers update the local lists,
 * persist group messages through DBMgr, and edit the recent-message list owned by
 * m_application.m_IMCImpl. InitAppData must run before any group or member packet is handled,
 * because those handlers use the lists without checking them for null.
 */
package cn.valvolia.app;

import cn.valvolia.contact.GroupBmpDownloadSession;
import cn.valvolia.contact.GroupMemberItemComparator;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupMemberItem;
import cn.valvolia.data.ImsGroupMessage;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsMessageItemComparator;
import cn.valvolia.data.ImsSysNotify;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupMgrCImpl {

	private MyApplication m_application;
	/**
	 * Created lazily by RequestBmpDownload or GetBmpDownloadSessionList. It stays null until one
	 * of them runs, and InitAppData does not touch it.
	 */
	private List<GroupBmpDownloadSession> m_listBmpSessions;
	private List<ImsGroupInfo> m_listGroupItems;
	/**
	 * Keys are String.valueOf(groupID), for example "1024". Every lookup, insert and remove in
	 * this class converts the numeric ID the same way, so a differently formatted key would never
	 * match.
	 */
	private Map<String, List<ImsGroupMemberItem>> m_listGroupMemberItems;
	/**
	 * Set by the first GET_LEAVE_WORD reply and never cleared in this class, so only one
	 * leave-word notification is shown per instance.
	 */
	private boolean m_bIsGroupLeaveWordNotified = false;

	public GroupMgrCImpl(MyApplication application) {
		m_application = application;
	}

	public void InitAppData() {
		// Replaces both collections with empty ones, discarding any groups and members loaded
		// earlier.
		m_listGroupItems = new ArrayList<ImsGroupInfo>();
		m_listGroupMemberItems = new HashMap<String, List<ImsGroupMemberItem>>();
	}

	/**
	 * @Title: SendCmdPacket
	 * @Description: 发送数据,由应用程序使用
	 * @param
	 *            outPacket
	 * @return void
	 * @throws
	 */
	public void SendCmdPacket(CmdPacket outPacket) {
		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * @Title: GetApplication
	 * @Description: 应用程序上下文信息
	 * @param @return
	 * @return MyApplication
	 * @throws
	 */
	public MyApplication GetApplication() {
		return m_application;
	}

	/**
	 * Linear scan returning the first group with a matching ID. It returns null both before
	 * InitAppData and when no group matches.
	 */
	public ImsGroupInfo GetGroupInfo(long ulGroupID) {
		if (m_listGroupItems != null) {
			for (ImsGroupInfo imsGroupInfo : m_listGroupItems) {
				if (imsGroupInfo.m_ulGroupID == ulGroupID) {
					return imsGroupInfo;
				}
			}
		}

		return null;
	}

	public List<ImsGroupInfo> GetGroupItem() {
		return m_listGroupItems;
	}

	public ImsGroupMemberItem GetGroupMemberItem(long ulGroupID, long ulUserID) {
		if (m_listGroupMemberItems != null) {
			// Converts the numeric ID to the string key used when members are stored, then scans
			// that group's list for the user ID.
			List<ImsGroupMemberItem> listGroupMemberItems = m_listGroupMemberItems
					.get(String.valueOf(ulGroupID));
			if (listGroupMemberItems != null) {
				for (ImsGroupMemberItem memberItem : listGroupMemberItems) {
					if (memberItem.m_imsUserInfo.m_ulUserID == ulUserID) {
						return memberItem;
					}
				}
			}
		}

		return null;
	}

	public List<ImsGroupMemberItem> GetGroupMemberList(String szGroupID) {
		if (m_listGroupMemberItems != null) {
			// The caller must pass the same decimal form used as the key; a padded or otherwise
			// formatted ID finds nothing and yields null.
			return m_listGroupMemberItems.get(szGroupID);
		}

		return null;
	}

	public ImsMessageItem GetGroupMessage(long ulGroupID) {
		// Returns the first recent-list entry of type "group" for this group. The list belongs to
		// m_IMCImpl, so the result is the live entry shown elsewhere.
		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_szType.equals("group")) {
				if (messageItem.m_imsGroupMessageItem.m_ulGroupID == ulGroupID) {
					return messageItem;
				}
			}
		}

		return null;
	}

	/**
	 * @Title: GetMessageCount
	 * @Description: 得到群消息的数目
	 * @param @return
	 * @return int
	 * @throws
	 */
	public int GetMessageCount() {
		int nTotal = 0;

		// Sums the per-entry counts of "group" entries only, so "sys" and other entries are
		// excluded. For example, two groups holding 3 and 2 give 5.
		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		if (listMessageItem != null) {
			for (ImsMessageItem messageItem : listMessageItem) {
				if (messageItem.m_szType.equals("group")) {
					nTotal += messageItem.m_nMessageCount;
				}
			}
		}

		return nTotal;
	}

	public void SendGroupMessage(ImsGroupMessage imsMessage) {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_GROUP",
				"GROUP_MSG", 0L, 0L);

		// Push copies the message's sender ID into the packet's from UID, overriding the 0 passed
		// to the constructor.
		PushImsGroupMessageToCmdPakcet(imsMessage, OutCmdPacket);
		m_application.SendCmdPacket(OutCmdPacket);

		// Order is send, persist, then update the recent list. Because the sender is normally the
		// local user, AddImsMessageItem does not raise the unread count for it.
		DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), imsMessage);
		AddImsMessageItem(imsMessage);
	}

	public void FetchGroupLeaveWord() {
		// Each GET_LEAVE_WORD reply handled by OnGroupLeaveWord calls this again. Stored leave
		// words are therefore pulled one per round trip until replies stop arriving.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_GROUP",
				"GET_LEAVE_WORD", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());
		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * @Title: FetchHistoryWord
	 * @Description: 获取历史消息
	 * @param @param ulUserID
	 * @param @param szKey
	 * @param @param nStartRow
	 * @param @param nRowCount
	 * @return void
	 * @throws
	 */
	public void FetchHistoryWord(long ulUserID, String szKey, int nStartRow,
			int nRowCount) {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_GROUP",
				"FETCH_HISTORYWORD", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		// The "groupid" attribute carries the ulUserID argument. The int row values are widened to
		// long by PutAttribUL.
		OutCmdPacket.PutAttribUL("groupid", ulUserID);
		// A null key is sent as an empty string so the attribute is always present.
		OutCmdPacket.PutAttrib("key", (szKey == null) ? ""
				: szKey);
		OutCmdPacket.PutAttribUL("startrow", nStartRow);
		OutCmdPacket.PutAttribUL("rowcount", nRowCount);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * @Title: FetchGroupRank
	 * @Description: 获取群排行
	 * @param @param ulStartRow
	 * @param @param ulRowCount
	 * @return void
	 * @throws
	 */
	public void FetchGroupRank(long ulStartRow, long ulRowCount) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"FETCH_GROUP_RANK", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("startrow", ulStartRow);
		outPacket.PutAttribUL("rowcount", ulRowCount);

		m_application.SendCmdPacket(outPacket);
	}

	public void AcceptJoinGroup(ImsSysNotify sysNotify) {
		// Replies to the notification's sender, naming the group the notification refers to.
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP",
				"ACCEPT_JOIN_GROUP", m_application.GetLocalUserID(),
				sysNotify.m_ulFromUID);

		outCmdPacket.PutAttribUL("groupid", sysNotify.m_ulGroupID);
		m_application.SendCmdPacket(outCmdPacket);

		// Afterwards the notification is dropped from the system list, together with the first
		// recent entry that holds this exact object. The match is by reference, not by field
		// values.
		m_application.m_IMCImpl.GetSysNotifyList().remove(sysNotify);

		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_imsSysNotify == sysNotify) {
				m_application.m_IMCImpl.GetImsMessageItem().remove(messageItem);
				// Breaking right after the remove ends the for-each loop before it advances over
				// the modified list.
				break;
			}
		}
	}

	public void RejectJoinGroup(ImsSysNotify sysNotify) {
		// Same flow as AcceptJoinGroup with the reject command: reply to the sender, then drop the
		// notification and its recent entry.
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP",
				"REJECT_JOIN_GROUP", m_application.GetLocalUserID(),
				sysNotify.m_ulFromUID);

		outCmdPacket.PutAttribUL("groupid", sysNotify.m_ulGroupID);
		m_application.SendCmdPacket(outCmdPacket);

		m_application.m_IMCImpl.GetSysNotifyList().remove(sysNotify);

		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_imsSysNotify == sysNotify) {
				m_application.m_IMCImpl.GetImsMessageItem().remove(messageItem);
				break;
			}
		}
	}

	public void JoinGroup(long ulGroupID, long ulCreatorID) {
		// Addressed to the group creator, whose ID the caller supplies; the server is not asked to
		// look it up.
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"APPLY_JOIN_GROUP", m_application.GetLocalUserID(),
				ulCreatorID);

		outPacket.PutAttribUL("groupid", ulGroupID);
		// The request text is built from the local user's nickname.
		outPacket.PutAttrib(
				"msg",
				String.format("我是%s，申请加入。",
						m_application.GetLocalUserInfo().m_szNickName));

		m_application.SendCmdPacket(outPacket);
	}

	public void SearchGroup(String szGroupName, int nStartRow, int nRowCount) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"SEARCH_GROUP", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttrib("groupname", szGroupName);
		outPacket.PutAttribUL("startrow", nStartRow);
		outPacket.PutAttribUL("rowcount", nRowCount);

		m_application.SendCmdPacket(outPacket);
	}

	public void DeleteGroup(long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"DELETE_GROUP", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("groupid", ulGroupID);

		m_application.SendCmdPacket(outPacket);
	}

	public void DeleteRecentGroup(long ulGroupID) {
		// Only asks the server. The recent entry is removed when the DELETE_RECENT_GROUP reply
		// reaches OnDeleteRecentGroup.
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"DELETE_RECENT_GROUP", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("groupid", ulGroupID);

		m_application.SendCmdPacket(outPacket);
	}

	public void DeleteHistoryWord(String szUID) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"DELETE_HISTORYWORD", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttrib("uid", szUID);

		m_application.SendCmdPacket(outPacket);
	}

	public void DeleteAllHistoryWord(long ulGroupID) {
		// Unlike the other commands here, this one is sent in the XNS_IM namespace.
		CmdPacket outPacket = new CmdPacket("XNS_IM",
				"DELETE_ALL_HISTORYWORD", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("groupid", ulGroupID);
		m_application.SendCmdPacket(outPacket);
	}

	public void FetchGroupInfo(long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"FETCH_GROUP_BASEINFO", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("groupid", ulGroupID);
		m_application.SendCmdPacket(outPacket);
	}

	public void ExitGroup(long ulGroupID) {
		// Local state changes only when an EXIT_GROUP packet from the local user arrives in
		// OnExitGroup.
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"EXIT_GROUP", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("groupid", ulGroupID);
		m_application.SendCmdPacket(outPacket);
	}

	public void AcceptInviteGroup(ImsSysNotify sysNotify) {
		// Same pattern as AcceptJoinGroup: reply to the inviter, then remove the notification and
		// the recent entry holding it.
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP",
				"ACCEPT_INVITE_GROUP",
				m_application.GetLocalUserID(), sysNotify.m_ulFromUID);

		outCmdPacket.PutAttribUL("groupid", sysNotify.m_ulGroupID);
		m_application.SendCmdPacket(outCmdPacket);

		m_application.m_IMCImpl.GetSysNotifyList().remove(sysNotify);

		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_imsSysNotify == sysNotify) {
				m_application.m_IMCImpl.GetImsMessageItem().remove(messageItem);
				break;
			}
		}
	}

	public void RejectInviteGroup(ImsSysNotify sysNotify) {
		// Mirrors AcceptInviteGroup with the reject command.
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP",
				"REJECT_INVITE_GROUP",
				m_application.GetLocalUserID(), sysNotify.m_ulFromUID);

		outCmdPacket.PutAttribUL("groupid", sysNotify.m_ulGroupID);
		m_application.SendCmdPacket(outCmdPacket);

		m_application.m_IMCImpl.GetSysNotifyList().remove(sysNotify);

		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_imsSysNotify == sysNotify) {
				m_application.m_IMCImpl.GetImsMessageItem().remove(messageItem);
				break;
			}
		}
	}

	public void DeleteGroupMember(long ulGroupID, long ulMemberID) {
		// The local member list changes only when the server echoes DELETE_GROUP_MEMBER to
		// OnDeleteGroupMember.
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"DELETE_GROUP_MEMBER", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		outPacket.PutAttribUL("groupid", ulGroupID);
		outPacket.PutAttribUL("memberid", ulMemberID);
		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * @Title: SetMemberType
	 * @Description: 设置群成员权限
	 * @param @param ulGroupID
	 * @param @param ulMemberID
	 * @param @param szType
	 * @return void
	 * @throws
	 */
	public void SetMemberType(long ulGroupID, long ulMemberID, String szType) {
		// The local member type is updated only when the SET_MEMBER_TYPE echo reaches
		// OnSetMemberType, not here.
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"SET_MEMBER_TYPE", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());
		outPacket.PutAttribUL("groupid", ulGroupID);
		outPacket.PutAttribUL("memberid", ulMemberID);
		outPacket.PutAttrib("membertype", szType);
		m_application.SendCmdPacket(outPacket);

	}

	/**
	 * @Title: GetMemberType
	 * @Description: 获取成员在指定群中的权限
	 * @param @param ulGroupID
	 * @param @param ulMemberID
	 * @param @return
	 * @return String
	 * @throws
	 */
	public String GetMemberType(long ulGroupID, long ulMemberID) {
		// Returns null when the group's members are not loaded or the member is absent, so null
		// does not mean "no rights".
		ImsGroupMemberItem memberItem = GetGroupMemberItem(ulGroupID,
				ulMemberID);
		if (memberItem != null) {
			return memberItem.m_szMemberType;
		}

		return null;
	}

	public void RequestBmpDownload(String szFileName) {
		// Created here if absent so the add below has a list to use.
		if (m_listBmpSessions == null) {
			m_listBmpSessions = new ArrayList<GroupBmpDownloadSession>();
		}

		GroupBmpDownloadSession session = GetBmpDownloadSession(szFileName);
		// A session with the same file name is resumed instead of duplicated, so each file name
		// has at most one session from this path.
		if (session != null) {
			session.Resume();
		} else {
			GroupBmpDownloadSession session1 = new GroupBmpDownloadSession(
					this, szFileName);
			// The session is registered before Start so that MESSAGE_BMP chunks arriving right
			// away can be found by GetBmpDownloadSession.
			m_listBmpSessions.add(session1);
			session1.Start();
		}
	}

	public GroupBmpDownloadSession GetBmpDownloadSession(String szFileName) {
		if (m_listBmpSessions != null) {
			for (GroupBmpDownloadSession session : m_listBmpSessions) {
				// Exact, case-sensitive match. The name must match the one OnDownloadBmpData
				// rebuilds from packet fields.
				if (session.m_szFileName.equals(szFileName)) {
					return session;
				}
			}
		}

		return null;
	}

	public List<GroupBmpDownloadSession> GetBmpDownloadSessionList() {
		if (m_listBmpSessions == null) {
			m_listBmpSessions = new ArrayList<GroupBmpDownloadSession>();
		}

		return m_listBmpSessions;
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only the XNS_GROUP namespace is handled here. Unknown command names are ignored without
		// any reply.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_GROUP")) {
			if (szCmd.equals("GROUP_ITEM")) {
				OnGroupItem(InCmdPacket);
			} else if (szCmd.equals("GROUP_MEMBER_ITEM")) {
				OnGroupMemberItem(InCmdPacket);
			} else if (szCmd.equals("GROUP_MSG")) {
				OnGroupMessage(InCmdPacket);
			} else if (szCmd.equals("GET_LEAVE_WORD")) {
				OnGroupLeaveWord(InCmdPacket);
			} else if (szCmd.equals("HAS_BULLETIN")) {
				OnHasBulletin(InCmdPacket);
			} else if (szCmd.equals("BULLETIN_ITEM")) {
				OnFetchBulletin(InCmdPacket);
			} else if (szCmd.equals("DELETE_GROUP_MEMBER")) {
				OnDeleteGroupMember(InCmdPacket);
			} else if (szCmd.equals("MESSAGE_BMP")) {
				OnDownloadBmpData(InCmdPacket);
			} else if (szCmd.equals("UPDATE_MEMBER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			} else if (szCmd.equals("EXIT_GROUP")) {
				OnExitGroup(InCmdPacket);
			} else if (szCmd.equals("DELETE_GROUP")) {
				OnDeleteGroup(InCmdPacket);
			} else if (szCmd.equals("DELETE_RECENT_GROUP")) {
				OnDeleteRecentGroup(InCmdPacket);
			} else if (szCmd.equals("SET_MEMBER_TYPE")) {
				OnSetMemberType(InCmdPacket);
			}
		}
	}

	private void OnGroupItem(CmdPacket InCmdPacket) {
		// Upsert: an existing group object is refilled in place, so references held elsewhere see
		// the new values. Only unknown IDs get a new object appended.
		long ulGroupID = InCmdPacket.GetAttribUL("groupid");
		ImsGroupInfo imsGroupInfo = null;
		for (ImsGroupInfo groupInfo : m_listGroupItems) {
			if (ulGroupID == groupInfo.m_ulGroupID) {
				imsGroupInfo = groupInfo;
				break;
			}
		}

		if (imsGroupInfo == null) {
			imsGroupInfo = new ImsGroupInfo();
			m_listGroupItems.add(imsGroupInfo);
		}

		PopCmdPacketToImsGroupInfo(InCmdPacket, imsGroupInfo);
	}

	private void OnGroupMemberItem(CmdPacket InCmdPacket) {
		long ulGroupID = InCmdPacket.GetAttribUL("groupid");
		long ulUserID = InCmdPacket.GetAttribUL("userid");

		String szGroupID = String.valueOf(ulGroupID);
		List<ImsGroupMemberItem> listGroupMemberItems = m_listGroupMemberItems
				.get(szGroupID);
		// A group's list is created the first time any of its members arrives.
		if (listGroupMemberItems == null) {
			listGroupMemberItems = new ArrayList<ImsGroupMemberItem>();
			m_listGroupMemberItems.put(szGroupID, listGroupMemberItems);
		}

		ImsGroupMemberItem memberItem = null;
		for (ImsGroupMemberItem groupMemberItem : listGroupMemberItems) {
			if (ulUserID == groupMemberItem.m_imsUserInfo.m_ulUserID) {
				memberItem = groupMemberItem;
				break;
			}
		}

		// Upsert by user ID within the group, like OnGroupItem for groups.
		if (memberItem == null) {
			memberItem = new ImsGroupMemberItem();
			listGroupMemberItems.add(memberItem);
		}

		PopCmdPacketToImsGroupMemberItem(InCmdPacket, memberItem);

		// Only the local user's own member record can create a recent-list entry for the group.
		if (ulUserID == m_application.GetLocalUserID()) {
			// A chat time of 0 means no entry is built or changed.
			if (memberItem.m_ulMemberChatTime > 0) {
				ImsMessageItem imsItem = new ImsMessageItem();
				// Loads the latest stored message for the group, at most one row. If none exists,
				// it falls back to an empty message that carries only the group ID.
				List<ImsGroupMessage> list = DBMgr
						.GetGroupMsg(m_application.GetLocalUserID(),
								ulGroupID, 1);
				if (list != null && list.size() > 0) {
					imsItem.m_imsGroupMessageItem = list.get(0);
				} else {
					imsItem.m_imsGroupMessageItem = new ImsGroupMessage();
					imsItem.m_imsGroupMessageItem.m_ulGroupID = ulGroupID;
				}

				// The entry's time is overwritten with the member chat time even when the message
				// came from the database. For example, with a stored time of 500 and a chat time
				// of 900, the entry sorts as 900.
				imsItem.m_imsGroupMessageItem.m_ulTime = memberItem.m_ulMemberChatTime;
				imsItem.m_szType = "group";

				List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
						.GetImsMessageItem();
				// Removes the group's previous entry so the rebuilt one replaces it instead of
				// adding a second.
				for (ImsMessageItem messageItem : listMessageItem) {
					if (messageItem.m_szType.equals("group")
							&& messageItem.m_imsGroupMessageItem.m_ulGroupID == ulGroupID) {
						listMessageItem.remove(messageItem);
						break;
					}
				}

				listMessageItem.add(imsItem);

				ImsMessageItemComparator comparator = new ImsMessageItemComparator();
				// Position in the recent list is decided solely by ImsMessageItemComparator after
				// the add.
				Collections.sort(listMessageItem, comparator);
			}
		}
	}

	private void AddImsMessageItem(ImsGroupMessage imsGroupMessage) {
		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		if (listMessageItem == null) {
			return;
		}

		if (imsGroupMessage == null) {
			return;
		}

		ImsMessageItem imsItem = null;
		int nIndex = 0;
		// Finds this group's entry while counting its index. A match is swapped to the front; for
		// example, [sys, A, B] with a message for B becomes [B, A, sys].
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_szType.equals("group")) {
				if (messageItem.m_imsGroupMessageItem.m_ulGroupID == imsGroupMessage.m_ulGroupID) {
					imsItem = messageItem;

					if (nIndex != 0) {
						Collections.swap(listMessageItem, nIndex, 0);
					}

					break;
				}
			}

			nIndex++;
		}

		// No entry yet: a new one is inserted at index 0.
		if (imsItem == null) {
			imsItem = new ImsMessageItem();
			listMessageItem.add(0, imsItem);
		}

		// Messages sent by the local user update the entry's content without raising its unread
		// count.
		if (imsGroupMessage.m_ulFromUserID != m_application.GetLocalUserID()) {
			imsItem.m_nMessageCount++;
		}

		imsItem.m_imsGroupMessageItem = imsGroupMessage;
		imsItem.m_szType = "group";

		// 添加的时候需要进行排序
		ImsMessageItemComparator comparator = new ImsMessageItemComparator();
		// The sort runs after the swap or insert, so the comparator alone fixes the final order.
		Collections.sort(listMessageItem, comparator);
	}

	private void OnGroupMessage(CmdPacket InCmdPacket) {
		ImsGroupMessage imsMessage = new ImsGroupMessage();
		// Recent list first, then the database. The notification appears only for groups already
		// in m_listGroupItems.
		PopCmdPakcetToImsGroupMessage(InCmdPacket, imsMessage);
		AddImsMessageItem(imsMessage);

		DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), imsMessage);

		ImsGroupInfo imsGroupInfo = GetGroupInfo(imsMessage.m_ulGroupID);
		if (imsGroupInfo != null) {
			// Message text passes through CMTool.EmotionToChianReplace before it is shown in the
			// notification.
			m_application.NotifyChat(
					imsGroupInfo.m_szGroupName,
					CMTool.EmotionToChianReplace(imsMessage.m_szMessage),
					"group", imsMessage.m_ulGroupID);
		}
	}

	/**
	 * @Title: OnGroupLeaveWord
	 * @Description: 群留言处理
	 * @param @param InCmdPacket
	 * @return void
	 * @throws
	 */
	private void OnGroupLeaveWord(CmdPacket InCmdPacket) {
		// Handled like a live group message, except that the notification is limited to the first
		// leave word and another fetch follows each one.
		ImsGroupMessage imsMessage = new ImsGroupMessage();
		PopCmdPakcetToImsGroupMessage(InCmdPacket, imsMessage);
		AddImsMessageItem(imsMessage);

		DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), imsMessage);

		if (!m_bIsGroupLeaveWordNotified) {
			ImsGroupInfo imsGroupInfo = GetGroupInfo(imsMessage.m_ulGroupID);
			if (imsGroupInfo != null) {
				m_application.NotifyChat(
						imsGroupInfo.m_szGroupName,
						CMTool.EmotionToChianReplace(imsMessage.m_szMessage),
						"group", imsMessage.m_ulGroupID);
			}

			// Set even when the group was unknown and nothing was shown, so later leave words stay
			// silent either way.
			m_bIsGroupLeaveWordNotified = true;
		}

		// 发送一个命令后台帮助获取所有的群留言
		FetchGroupLeaveWord();
	}

	private void OnHasBulletin(CmdPacket inCmdPacket) {
		// 群公告
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP",
				"FETCH_BULLETIN", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());
		// The incoming packet's content is not read; it only triggers the bulletin fetch.
		m_application.SendCmdPacket(outCmdPacket);
	}

	private void OnFetchBulletin(CmdPacket inCmdPacket) {
		// Vibrates for every bulletin item before parsing it.
		m_application.VibrateNotice();
		ImsSysNotify noitify = new ImsSysNotify();
		PopCmdPacketToImsSysNotify(noitify, inCmdPacket);
		// The newest notification goes to index 0 of the system list.
		m_application.m_IMCImpl.GetSysNotifyList().add(0, noitify);

		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		ImsMessageItem imsSysItem = null;
		// The single "sys" entry is taken out and reinserted at the front, so it moves to the top
		// with its count raised by one per bulletin.
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_szType.equals("sys")) {
				imsSysItem = messageItem;
				listMessageItem.remove(messageItem);
				break;
			}
		}

		if (imsSysItem == null) {
			imsSysItem = new ImsMessageItem();
		}

		imsSysItem.m_imsSysNotify = noitify;
		imsSysItem.m_nMessageCount++;
		imsSysItem.m_szType = "sys";

		// Unlike AddImsMessageItem, no sort follows, so the "sys" entry stays at index 0 until
		// something else re-sorts.
		listMessageItem.add(0, imsSysItem);

		// 获取后续的消息
		FetchBulletin();
	}

	public void FetchBulletin() {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_GROUP",
				"FETCH_BULLETIN", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());

		m_application.SendCmdPacket(OutCmdPacket);
	}

	private void OnDeleteGroupMember(CmdPacket inCmdPacket) {
		// Unlike OnExitGroup, the affected member comes from the "memberid" attribute, not from
		// the packet sender.
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		long ulMemberID = inCmdPacket.GetAttribUL("memberid");

		// When the local user is the one removed, the whole group is dropped: the group, its
		// member map entry, and its recent entry. Otherwise only that member leaves the group's
		// list.
		if (m_application.GetLocalUserID() == ulMemberID) {
			for (ImsGroupInfo groupInfo : m_listGroupItems) {
				if (ulGroupID == groupInfo.m_ulGroupID) {
					m_listGroupItems.remove(groupInfo);
					break;
				}
			}

			m_listGroupMemberItems.remove(String.valueOf(ulGroupID));

			// 将消息列表中的群信息删除
			List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
					.GetImsMessageItem();
			for (ImsMessageItem messageItem : listMessageItem) {
				if (messageItem.m_szType.equals("group")) {
					if (messageItem.m_imsGroupMessageItem.m_ulGroupID == ulGroupID) {
						listMessageItem.remove(messageItem);
						break;
					}
				}
			}
		} else {
			List<ImsGroupMemberItem> listItem = m_listGroupMemberItems
					.get(String.valueOf(ulGroupID));
			if (listItem != null) {
				for (ImsGroupMemberItem memberItem : listItem) {
					if (ulMemberID == memberItem.m_imsUserInfo.m_ulUserID) {
						listItem.remove(memberItem);
						break;
					}
				}
			}
		}
	}

	private void OnDeleteGroup(CmdPacket inCmdPacket) {
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");

		// Runs whoever deleted the group, clearing the same three places as a local removal.
		for (ImsGroupInfo groupInfo : m_listGroupItems) {
			if (ulGroupID == groupInfo.m_ulGroupID) {
				m_listGroupItems.remove(groupInfo);
				break;
			}
		}

		m_listGroupMemberItems.remove(String.valueOf(ulGroupID));

		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_szType.equals("group")) {
				if (messageItem.m_imsGroupMessageItem.m_ulGroupID == ulGroupID) {
					listMessageItem.remove(messageItem);
					break;
				}
			}
		}
	}

	/**
	 * @Title: OnDeleteRecentGroup
	 * @Description: 从消息列表中删除最近群
	 * @param @param inCmdPacket
	 * @return void
	 * @throws
	 */
	private void OnDeleteRecentGroup(CmdPacket inCmdPacket) {
		// Touches only the recent-message list; the group and its members stay loaded.
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
				.GetImsMessageItem();
		for (ImsMessageItem messageItem : listMessageItem) {
			if (messageItem.m_szType.equals("group")) {
				if (messageItem.m_imsGroupMessageItem.m_ulGroupID == ulGroupID) {
					listMessageItem.remove(messageItem);
					break;
				}
			}
		}
	}

	private void OnExitGroup(CmdPacket inCmdPacket) {
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		// The member is the packet sender. An exit by the local user clears the group locally,
		// while another user's exit removes only that member.
		long ulMemberID = inCmdPacket.GetFromUID();

		if (m_application.GetLocalUserID() == ulMemberID) {
			for (ImsGroupInfo groupInfo : m_listGroupItems) {
				if (ulGroupID == groupInfo.m_ulGroupID) {
					m_listGroupItems.remove(groupInfo);
					break;
				}
			}

			m_listGroupMemberItems.remove(String.valueOf(ulGroupID));

			List<ImsMessageItem> listMessageItem = m_application.m_IMCImpl
					.GetImsMessageItem();
			for (ImsMessageItem messageItem : listMessageItem) {
				if (messageItem.m_szType.equals("group")) {
					if (messageItem.m_imsGroupMessageItem.m_ulGroupID == ulGroupID) {
						listMessageItem.remove(messageItem);
						break;
					}
				}
			}
		} else {
			List<ImsGroupMemberItem> listItem = m_listGroupMemberItems
					.get(String.valueOf(ulGroupID));
			if (listItem != null) {
				for (ImsGroupMemberItem memberItem : listItem) {
					if (ulMemberID == memberItem.m_imsUserInfo.m_ulUserID) {
						listItem.remove(memberItem);
						break;
					}
				}
			}
		}
	}

	private void OnUpdateUserStatus(CmdPacket InCmdPacket) {
		// The user whose status changed is the packet sender.
		long ulUserID = InCmdPacket.GetFromUID();

		Iterator<Map.Entry<String, List<ImsGroupMemberItem>>> iter = m_listGroupMemberItems
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<ImsGroupMemberItem>> entry = iter.next();
			List<ImsGroupMemberItem> itemList = entry.getValue();

			// Each group's list is searched independently. In every group containing the user, the
			// status is updated and that group's list is re-sorted.
			for (ImsGroupMemberItem imsItem : itemList) {
				if (imsItem.m_imsUserInfo.m_ulUserID == ulUserID) {
					// 状态发生改变，修改状态后对其进行排序
					imsItem.m_imsUserInfo.m_usStatus = InCmdPacket
							.GetAttribUS("status");
					// 进行排序，按照成员的状态进行排序
					GroupMemberItemComparator comparator = new GroupMemberItemComparator();
					Collections.sort(itemList, comparator);
					// Stops at the first match in this group; a duplicate entry for the same user
					// would keep its old status.
					break;
				}
			}
		}
	}

	private void OnDownloadBmpData(CmdPacket inCmdPacket) {
		long ulFromID = inCmdPacket.GetFromUID();
		long ulToID = inCmdPacket.GetToUID();
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		long ulTime = inCmdPacket.GetAttribUL("time");
		long ulIndex = inCmdPacket.GetAttribUL("number");

		// The session key is rebuilt from the header and attributes. For example, group 5, from 7,
		// to 9, time 100 and number 2 give "5-7-9-100-2.bmp". Chunks with no matching session are
		// dropped.
		GroupBmpDownloadSession session = GetBmpDownloadSession(String.format(
				"%d-%d-%d-%d-%d.bmp", ulGroupID, ulFromID, ulToID, ulTime,
				ulIndex));
		if (session != null) {
			// The total length is refreshed from every chunk before its data is handed over.
			session.m_ulFileLength = inCmdPacket
					.GetAttribUL("length");

			ByteBuffer bb = inCmdPacket.GetAttribDT();
			if (bb != null) {
				session.RecvData(bb);
			}
		}
	}

	private void OnSetMemberType(CmdPacket InCmdPacket) {
		// Applies the server-confirmed type only if the member is already loaded; otherwise the
		// packet has no effect.
		long ulGroupID = InCmdPacket.GetAttribUL("groupid");
		long ulMemberID = InCmdPacket.GetAttribUL("memberid");
		String szType = InCmdPacket.GetAttrib("membertype");

		// 设置相应的群成员权限
		ImsGroupMemberItem memberItem = GetGroupMemberItem(ulGroupID,
				ulMemberID);
		if (memberItem != null) {
			memberItem.m_szMemberType = szType;
		}
	}

	public void PopCmdPacketToImsGroupInfo(CmdPacket InCmdPacket,
			ImsGroupInfo imsGroupInfo) {
		// Copies each group attribute into the object field by field, overwriting all fourteen
		// fields even when the packet omits some.
		imsGroupInfo.m_ulGroupID = InCmdPacket
				.GetAttribUL("groupid");
		imsGroupInfo.m_szGroupName = InCmdPacket
				.GetAttrib("groupname");
		imsGroupInfo.m_ulCreatorID = InCmdPacket
				.GetAttribUL("groupcreator");
		imsGroupInfo.m_szUserName = InCmdPacket
				.GetAttrib("groupusername");
		imsGroupInfo.m_ulCreateTime = InCmdPacket
				.GetAttribUL("grouptime");
		imsGroupInfo.m_ulGroupType = InCmdPacket
				.GetAttribUL("grouptype");
		imsGroupInfo.m_szBulletin = InCmdPacket
				.GetAttrib("groupbulletin");
		imsGroupInfo.m_szTheme = InCmdPacket
				.GetAttrib("grouptheme");
		imsGroupInfo.m_ucGroupMode = InCmdPacket
				.GetAttribUC("groupmode");
		imsGroupInfo.m_ulGroupFileSpace = InCmdPacket
				.GetAttribUL("groupfilespace");
		imsGroupInfo.m_ulGroupFileUsed = InCmdPacket
				.GetAttribUL("groupfileused");
		imsGroupInfo.m_ulGroupHeader = InCmdPacket
				.GetAttribUL("groupheader");
		imsGroupInfo.m_szGroupProvince = InCmdPacket
				.GetAttrib("groupprovince");
		imsGroupInfo.m_szGroupCity = InCmdPacket
				.GetAttrib("groupcity");
	}

	public void PopCmdPacketToImsGroupMemberItem(CmdPacket InCmdPacket,
			ImsGroupMemberItem memberItem) {
		memberItem.m_ulGroupID = InCmdPacket
				.GetAttribUL("groupid");
		memberItem.m_szMemberType = InCmdPacket
				.GetAttrib("membertype");
		memberItem.m_szMemberName = InCmdPacket
				.GetAttrib("membername");//成员姓名
		memberItem.m_szMemberEmail = InCmdPacket
		.GetAttrib("memberemail");//成员邮箱
		memberItem.m_szMemberMobile = InCmdPacket
		.GetAttrib("membermobile");//成员手机号码
		memberItem.m_szMemberRemark = InCmdPacket
		.GetAttrib("memberremark");//成员个性签名
		memberItem.m_ulMemberChatTime = InCmdPacket
				.GetAttribUL("memberchattime");

		// The embedded user info is filled by the IM component from the same packet. This supplies
		// the user ID that member lookups compare.
		m_application.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket,
				memberItem.m_imsUserInfo);
	}
	/**
	 * @Title: PopCmdPakcetToImsGroupMessage
	 * @Description: 从数据包中解析群消息，语音消息的数据保存到文件
	 * @param @param InCmdPacket
	 * @param @param imsMessage
	 * @return void
	 * @throws
	 */
	public void PopCmdPakcetToImsGroupMessage(CmdPacket InCmdPacket,
			ImsGroupMessage imsMessage) {
		// Fills the message from the packet, taking the sender from the header's from UID rather
		// than from an attribute.
		imsMessage.m_ulGroupID = InCmdPacket
				.GetAttribUL("groupid");
		imsMessage.m_szFromUserName = InCmdPacket
				.GetAttrib("username");
		imsMessage.m_szLinkName = InCmdPacket
				.GetAttrib("linkname");
		imsMessage.m_ulFromUserID = InCmdPacket.GetFromUID();
		// A missing or zero time is replaced by the device's current time in milliseconds.
		imsMessage.m_ulTime = InCmdPacket.GetAttribUL("time") == 0 ? Calendar
				.getInstance().getTimeInMillis() : InCmdPacket
				.GetAttribUL("time");
		imsMessage.m_szMessage = InCmdPacket.GetAttrib("msg");
		imsMessage.m_ulFontSize = InCmdPacket
				.GetAttribUL("fontsize");
		imsMessage.m_ulFontColor = InCmdPacket
				.GetAttribUL("fontcolor");
		imsMessage.m_ulFontFlag = InCmdPacket
				.GetAttribUL("fontflag");
		imsMessage.m_szFontFace = InCmdPacket
				.GetAttrib("fontface");
		imsMessage.m_ulAudioCount = InCmdPacket
				.GetAttribUL("audiocount");
		imsMessage.m_ulBmpCount = InCmdPacket
				.GetAttribUL("bmpcount");
		imsMessage.m_data = InCmdPacket.GetAttribDT();

		imsMessage.m_szUID = InCmdPacket.GetAttrib("uid");

		// 如果是语音消息，需要将数据进行保存
		if (imsMessage.m_ulAudioCount > 0 && imsMessage.m_data != null) {
			// When the message has audio and a data buffer, the buffer is written to a file. File
			// I/O errors are printed and swallowed, so the message object is still returned
			// filled.
			try {
				// Rewinds to position 0 and opens the limit to the full capacity, so the whole
				// backing capacity is written regardless of the incoming position and limit.
				imsMessage.m_data.position(0);
				imsMessage.m_data.limit(imsMessage.m_data.capacity());
				// The file path is RECORD_DIR/g<group>-<sender>-<time>.amr; for example, group 5,
				// sender 7 and time 1000 give g5-7-1000.amr.
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(String.format("%s/g%d-%d-%d.amr",
								CMTool.RECORD_DIR, imsMessage.m_ulGroupID,
								imsMessage.m_ulFromUserID, imsMessage.m_ulTime)));
				byte[] amr = new byte[imsMessage.m_data.capacity()];
				// After this read the buffer's position sits at its capacity, which later readers
				// of m_data must reset.
				imsMessage.m_data.get(amr);
				outputStream.write(amr, 0, amr.length);

				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void PushImsGroupMessageToCmdPakcet(ImsGroupMessage imsMessage,
			CmdPacket OutCmdPacket) {
		// Unlike the parse direction, no "uid" attribute is written. The sender travels as the
		// packet's from UID.
		OutCmdPacket.SetFromUID(imsMessage.m_ulFromUserID);
		OutCmdPacket.PutAttribUL("groupid", imsMessage.m_ulGroupID);
		OutCmdPacket.PutAttrib("username",
				imsMessage.m_szFromUserName);
		OutCmdPacket.PutAttrib("linkname", imsMessage.m_szLinkName);
		OutCmdPacket.PutAttribUL("time", imsMessage.m_ulTime);
		OutCmdPacket.PutAttrib("msg", imsMessage.m_szMessage);
		OutCmdPacket.PutAttribUL("fontsize", imsMessage.m_ulFontSize);
		OutCmdPacket.PutAttribUL("fontcolor",
				imsMessage.m_ulFontColor);
		OutCmdPacket.PutAttribUL("fontflag", imsMessage.m_ulFontFlag);
		OutCmdPacket.PutAttrib("fontface", imsMessage.m_szFontFace);
		OutCmdPacket
				.PutAttribUL("audiocount", imsMessage.m_ulAudioCount);
		OutCmdPacket.PutAttribUL("bmpcount", imsMessage.m_ulBmpCount);
		OutCmdPacket.PutAttribDT(imsMessage.m_data);
	}

	public void PopCmdPacketToImsSysNotify(ImsSysNotify imsSysNotify,
			CmdPacket inCmdPacket) {
		// Copies the notification fields, then renumbers some types and builds the display text
		// from the sender's nickname.
		imsSysNotify.m_usType = inCmdPacket.GetAttribUS("type");
		imsSysNotify.m_ulUID = inCmdPacket.GetAttribUL("uid");
		imsSysNotify.m_ulFromUID = inCmdPacket
				.GetAttribUL("fromuid");
		imsSysNotify.m_szFromNickName = inCmdPacket
				.GetAttrib("fromusername");
		imsSysNotify.m_ulToUID = inCmdPacket.GetAttribUL("touid");
		imsSysNotify.m_ulTime = inCmdPacket.GetAttribUL("time");
		imsSysNotify.m_szMsg = inCmdPacket.GetAttrib("msg");
		imsSysNotify.m_ulGroupID = inCmdPacket
				.GetAttribUL("groupid");

		// Type 2 is rewritten to 6 and type 3 to 7, each with its accepted or rejected
		// join-request text. String.valueOf renders a missing nickname as "null" instead of
		// throwing.
		if (imsSysNotify.m_usType == 2) {
			imsSysNotify.m_usType = 6;
			imsSysNotify.m_szNotifyText = new StringBuilder(
					String.valueOf(imsSysNotify.m_szFromNickName)).append("接受了您的入群请求")
					.toString();
		} else if (imsSysNotify.m_usType == 3) {
			imsSysNotify.m_usType = 7;
			imsSysNotify.m_szNotifyText = new StringBuilder(
					String.valueOf(imsSysNotify.m_szFromNickName)).append("拒绝了您的入群请求")
					.toString();
		} else if (imsSysNotify.m_usType == 4) {
			// For type 4 the text names the group, and is set only when that group is already
			// loaded; otherwise it is left untouched here.
			ImsGroupInfo imsGroupInfo = GetGroupInfo(imsSysNotify.m_ulGroupID);
			if (imsGroupInfo != null) {
				imsSysNotify.m_szNotifyText = String.format("%s申请加入群%s",
						imsSysNotify.m_szFromNickName, imsGroupInfo.m_szGroupName);
			}
		} else if (imsSysNotify.m_usType == 5) {
			// For type 5 the "msg" attribute fills the group-name slot of the invitation text.
			imsSysNotify.m_szNotifyText = String.format("%s邀请您加入群%s",
					imsSysNotify.m_szFromNickName, imsSysNotify.m_szMsg);
		} else {
			// Every other type gets empty text.
			imsSysNotify.m_szNotifyText = "";
		}

	}

	/**
	 * @Title: setGroupPersonalInfo
	 * @Description: 设置个人在当前群的信息
	 * @param @param memberItem
	 * @return void
	 * @throws
	 */
	public void setGroupPersonalInfo(ImsGroupMemberItem memberItem) {
		// Sends the member details entered by the local user; the map entry is not updated by this
		// call.
		CmdPacket outPacket = new CmdPacket("XNS_GROUP",
				"SET_MEMBER_INFO", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());
		outPacket.PutAttribUL("groupid", memberItem.m_ulGroupID);
		// The member ID is always the local user, whatever user the passed item describes; only
		// its group ID and text fields are read.
		outPacket.PutAttribUL("memberid",
				m_application.GetLocalUserID());//成员id
		outPacket.PutAttrib("membername",
				memberItem.m_szMemberName);//成员姓名
		outPacket.PutAttrib("memberemail",
				memberItem.m_szMemberEmail);//成员邮箱
		outPacket.PutAttrib("membermobile",
				memberItem.m_szMemberMobile);//成员手机号码
		outPacket.PutAttrib("memberremark",
				memberItem.m_szMemberRemark);//成员个人签名

		
		m_application.SendCmdPacket(outPacket);
	}

}
